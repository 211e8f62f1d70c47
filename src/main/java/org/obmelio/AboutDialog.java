package org.obmelio;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/* AboutDialog displays the copyright message, version number, and contact information for
this software.
*/ 

final class AboutDialog extends JDialog implements MouseListener {
	
	/**
	 * Stays null if the URI cannot be built, but in that case the link label gets no listener, so
	 * mouseClicked never runs.
	 */
	private URI contactUri = null;
	private TFxGUI gui;
	
	AboutDialog(TFxGUI reference) {
		// DOCUMENT_MODAL blocks input to the owner frame and the other windows of its document
		// until the dialog closes.
		super(reference.frame, "About ObmeLio", JDialog.ModalityType.DOCUMENT_MODAL);
		gui = reference;
		// A height of 0 leaves the height to pack(), while the width never drops below 320.
		this.setMinimumSize(new Dimension(320, 0));
		this.setResizable(false);
	
		// One constraints object is reused for every row. GridBagLayout copies the constraints
		// when each component is added, so changing gridy and insets afterwards does not move
		// earlier rows.
		GridBagConstraints cons = new GridBagConstraints();
		this.setLayout(new GridBagLayout());
		Image img;
		JLabel label;

		// The icon row is added only when an icon URL exists. It keeps the default gridy, so it
		// lands above row 1, scaled to 40x40.
		if (gui.iconUrl != null) {
			img = Toolkit.getDefaultToolkit().createImage(gui.iconUrl).getScaledInstance(40, 40, Image.SCALE_SMOOTH);
			label = new JLabel(new ImageIcon(img));
			cons.insets = new Insets(15, 15, 0, 15);
			this.add(label, cons);
		}		
		label = new JLabel("ObmeLio");
		label.setFont(gui.baseFont.deriveFont(22f));
		cons.insets = new Insets(10, 15, 0, 15);
		// Each later row sets an explicit gridy from 1 to 6, which keeps the order fixed whether
		// or not the icon was added.
		cons.gridy = 1;
		this.add(label, cons);
		label = new JLabel("Dynamic Templating Tool");
		label.setFont(gui.baseFont.deriveFont(18f));
		cons.insets = new Insets(0, 15, 5, 15);
		cons.gridy = 2;
		this.add(label, cons);
		label = new JLabel("Version " + gui.renderer.version);
		label.setFont(gui.baseFont.deriveFont(12f));
		cons.insets = new Insets(10, 15, 0, 15);
		cons.gridy = 3;
		this.add(label, cons);
		
		// JRE Build Version
		String jreVersion = System.getProperty("java.vendor").contains("OpenJDK") ? "OpenJDK" : "JRE";
		// Produces text such as "[Build <build> / OpenJDK <java.version>]", or JRE in place of
		// OpenJDK when the vendor string lacks "OpenJDK".
		label = new JLabel("[Build " + gui.renderer.build + " / " + jreVersion + " " + System.getProperty("java.version") + "]");
		label.setFont(gui.baseFont.deriveFont(11f));
		cons.insets = new Insets(0, 15, 0, 15);
		cons.gridy = 4;
		this.add(label, cons);
		
		// Add the author contact line.
		JPanel panel = new JPanel();
		// LINE_AXIS places the opening text, the link and ">" side by side, so together they take
		// up one grid row.
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		label = new JLabel("by Alex Morgan <");
		label.setFont(gui.baseFont.deriveFont(11f));
		panel.add(label);
		JLabel linkLabel = new JLabel();
		// Set the necessary mailto: URI.
		String mailTo = "mailto:contact@author.example";
		// If the URI fails to parse, the label still shows its text but gets no tooltip, no hand
		// cursor and no click handler.
		try {
			this.contactUri = new URI(mailTo);
			linkLabel.setToolTipText(mailTo);
			linkLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			linkLabel.addMouseListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		linkLabel.setText("contact@author.example");
		linkLabel.setFont(gui.baseFont.deriveFont(11f));
		panel.add(linkLabel);
		label = new JLabel(">");
		label.setFont(gui.baseFont.deriveFont(11f));
		panel.add(label);
		cons.insets = new Insets(10, 15, 0, 15);
		cons.gridy = 5;
		this.add(panel, cons);

		label = new JLabel("Copyright \u00A9 2011-2019. All Rights Reserved.");
		label.setFont(gui.baseFont.deriveFont(11f));
		cons.insets = new Insets(0, 15, 15, 15);
		cons.gridy = 6;
		this.add(label, cons);

		// Packing after every row is added sizes the dialog to its content, within the minimum
		// width.
		this.pack();
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Set the key bindings for the escape key (dispose window/close).
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
   		// The binding is in the WHEN_IN_FOCUSED_WINDOW map, so Escape works whichever child has
   		// focus. The "ESCAPE" key ties this action to the input-map entry above.
   		this.getRootPane().getActionMap().put("ESCAPE", new ListenerAction(gui, (ActionEvent e) -> {
			dispose();
		}));		
		// Runs after pack() because centring over the frame depends on the final size.
		this.setLocationRelativeTo(gui.frame);
		if (gui.iconUrl != null) this.setIconImage(new ImageIcon(gui.iconUrl).getImage());
		// Comes last because setVisible on a modal dialog does not return until the dialog is
		// closed.
		this.setVisible(true);
	}
	
	/**
	 * Opens the default mail client with the contact URI. Failures, such as a platform without
	 * Desktop support, are only printed to stderr.
	 */
	public final void mouseClicked(MouseEvent me) {
		try {
			Desktop.getDesktop().mail(contactUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The remaining MouseListener callbacks are required by the interface and do nothing.
	 */
	public final void mouseExited(MouseEvent me) {
	}

	public final void mouseEntered(MouseEvent me) {
	}

	public final void mouseReleased(MouseEvent me) {
	}
	public final void mousePressed(MouseEvent me) {
	}
}
