/*
 * Packages one piece of text as both plain text and HTML for data transfer. The constructor
 * registers each MIME type as a String, a Reader and a UTF-8 InputStream flavor, plus a serialized
 * String flavor. getTransferData chooses the plain or HTML text by the flavor's MIME type, then
 * wraps it in the requested representation class.
 */
package org.obmelio;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

final class TextTransferable implements Transferable {
	private TFxGUI gui;
	private ArrayList<DataFlavor> flavors;
	private String plainText;
	private String htmlText;

	public TextTransferable(TFxGUI gui, String text, String html) {
		this.gui = gui;
		this.flavors = new ArrayList<>();
		this.plainText = text;
		this.htmlText = html;

		try {
			for (String mimeType : new String[]{"text/plain", "text/html"}) {
				this.flavors.add(new DataFlavor(mimeType + "; class=java.lang.String"));
				this.flavors.add(new DataFlavor(mimeType + "; class=java.io.Reader"));
				this.flavors.add(new DataFlavor(mimeType + "; class=java.io.InputStream; charset=utf-8"));
			}

			this.flavors.add(new DataFlavor("application/x-java-serialized-object; class=java.lang.String", "Unicode String"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return this.flavors.toArray(new DataFlavor[this.flavors.size()]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return this.flavors.contains(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		String data = null;
		// The serialized-object flavor serves the plain text. Its representation class is String,
		// so that text is returned directly.
		if (flavor.getMimeType().contains("text/plain") || flavor.getMimeType().contains("application/x-java-serialized-object")) {
			data = this.plainText;
		} else if (flavor.getMimeType().contains("text/html")) {
			data = this.htmlText;
		}

		// A null html argument leaves the HTML flavors listed, but any request for them throws
		// UnsupportedFlavorException.
		if (data != null) {
			if (String.class.equals(flavor.getRepresentationClass())) {
				return data;
			}

			if (Reader.class.equals(flavor.getRepresentationClass())) {
				return new StringReader(data);
			}

			if (InputStream.class.equals(flavor.getRepresentationClass())) {
				// Stream flavors always carry UTF-8 bytes, matching the charset declared when the
				// flavor was built.
				return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
			}
		}

		throw new UnsupportedFlavorException(flavor);
	}
}
