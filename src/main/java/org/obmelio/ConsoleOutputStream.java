/*
 * Feeds everything written to this stream into the GUI console through TFxGUI.appendConsoleText,
 * decoding byte blocks as UTF-8.
 */
package org.obmelio;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class ConsoleOutputStream extends OutputStream {
	
	private TFxGUI gui;
	
	ConsoleOutputStream(TFxGUI reference) {
		gui = reference;
	}

    public final void write(int b) {
    	// A single byte becomes the char with the same value, from 0 to 255, without UTF-8
    	// decoding.
    	TFxGUI.appendConsoleText(gui, String.valueOf((char) b));
	}
    
    public final void write(byte[] b, int off, int len) {
    	TFxGUI.appendConsoleText(gui, new String(b, off, len, StandardCharsets.UTF_8));
    }
    
    public final void write(byte[] b) {
    	write(b, 0, b.length);
    }
}
