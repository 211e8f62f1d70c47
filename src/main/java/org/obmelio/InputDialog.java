/*
 * Shows a modal prompt that collects one piece of text in one of three forms: a multi-line area
 * for mode 0, a single-line field for mode 1 and a masked password field for mode 2. Edits to the
 * component in use fire the document callbacks, which keep OK enabled only while the input is
 * non-empty. OK copies the text into result and disposes the dialog. Cancel, Escape and closing
 * the window dispose it with result left null. The constructor ends by showing the modal dialog,
 * so the caller reads result after the constructor returns.
 */
package org.obmelio;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class InputDialog extends JDialog implements ActionListener, KeyListener, DocumentListener {
	private TFxGUI gui;
	private JLabel label;
	private JButton okButton;
	/**
	 * Stays null unless OK is pressed, so callers can tell a confirmed entry, which is never
	 * empty, from a cancelled one.
	 */
	String result = null;
	private JTextField textField = null;
	private JPasswordField passwordField = null;
	/**
	 * Selects the input component. Values other than 0, 1 and 2 build no input component and
	 * register no document listener, so OK can never be enabled.
	 */
	private int mode = 0;

	InputDialog(final TFxGUI gui, String labelText, int mode) {
		super(gui.frame, "Input", Dialog.ModalityType.DOCUMENT_MODAL);
		this.gui = gui;

		// A minimum height of 0 leaves the height to pack(), while the width never drops below 400
		// pixels.
		setMinimumSize(new Dimension(400, 0));

		this.mode = mode;

		setResizable(true);

		// Create and set up the content pane.
		GridBagConstraints c = new GridBagConstraints();

		setLayout(new GridBagLayout());

		this.label = new JLabel(labelText);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 0.0f;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets(15, 15, 3, 15);
		add(this.label, c);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3, 15, 15, 15);

		if (this.mode == 0) {
			// The text area is stored on the shared gui object rather than on this dialog, and
			// updateOkEnabled and actionPerformed read it back from there.
			gui.inputArea = new JTextArea();
			JScrollPane scrollPane = new JScrollPane(gui.inputArea);
			gui.inputArea.setBackground(gui.inputBackground);
			gui.inputArea.setSelectedTextColor(Color.WHITE);

			gui.inputArea.getDocument().putProperty("id", "Input");
			gui.inputArea.getDocument().addDocumentListener(this);

			// The key listener lets the shortcut modifier plus Enter confirm the dialog, because
			// plain Enter inserts a newline in the area.
			gui.inputArea.addKeyListener(this);

			gui.inputArea.setFont(gui.inputFont);
			gui.inputArea.setMargin(new Insets(5, 5, 5, 5));

			this.label.setLabelFor(gui.inputArea);

			gui.inputArea.setRows(10);
			gui.inputArea.setColumns(1);

			// Replaces the area's paste action with an EditAction for the Input target, so pasting
			// here runs that action instead of the built-in one.
			gui.inputArea.getActionMap().put("paste-from-clipboard", new EditAction(gui, "Paste", "Input"));

			add(scrollPane, c);
		} else if (this.mode == 1) {
			this.textField = new JTextField();
			this.textField.getDocument().addDocumentListener(this);
			// Enter in the single-line field fires an action event, which actionPerformed turns
			// into an OK click when OK is enabled.
			this.textField.addActionListener(this);

			this.label.setLabelFor(this.textField);

			add(this.textField, c);
		} else if (this.mode == 2) {
			this.passwordField = new JPasswordField();
			this.passwordField.getDocument().addDocumentListener(this);
			this.passwordField.addActionListener(this);

			this.label.setLabelFor(this.passwordField);

			// Asks the look and feel to allow cut and copy in the password field.
			this.passwordField.putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);
			add(this.passwordField, c);
		}

		JPanel buttonPane = new JPanel(new GridBagLayout());

		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 15, 15, 15);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		add(buttonPane, c);

		this.okButton = new JButton("OK");
		// Non-focusable buttons leave keyboard focus in the input component, so typing and Enter
		// go to it.
		this.okButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(this.okButton, 80);
		this.okButton.addActionListener(this);

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 15, 0, 15);
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		buttonPane.add(this.okButton, c);

		// Starts disabled because every input component starts empty; a document event enables it
		// after the first character.
		this.okButton.setEnabled(false);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(cancelButton, 80);
		cancelButton.addActionListener(this);

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0, 15, 0, 15);
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		buttonPane.add(cancelButton, c);

		// Show it.
		pack();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Close the dialog on Escape.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
		// Escape disposes without touching result, which has the same outcome as Cancel.
		this.getRootPane().getActionMap().put("ESCAPE", new ListenerAction(gui, (event) -> {
			this.dispose();
		}));
		this.setLocationRelativeTo(gui.frame);
		if (gui.iconUrl != null)
			this.setIconImage(new ImageIcon(gui.iconUrl).getImage());
		// For a modal dialog, setVisible blocks until the dialog is disposed, so all wiring has to
		// be done before this call.
		this.setVisible(true);
	}

	/**
	 * Recomputes OK's state from the current input length. For example, typing one character
	 * enables it and deleting that character disables it again. The password length is read from
	 * its char array.
	 */
	private void updateOkEnabled() {
		if (this.mode == 0) {
			this.okButton.setEnabled(this.gui.inputArea.getText().length() > 0);
		} else if (this.mode == 1) {
			this.okButton.setEnabled(this.textField.getText().length() > 0);
		} else if (this.mode == 2) {
			this.okButton.setEnabled(this.passwordField.getPassword().length > 0);
		}
	}

	@Override
	public final void keyPressed(KeyEvent e) {
		// Only the text area registers this listener. The event is consumed even when OK is
		// disabled, so the area does not also handle the combination as a newline.
		if ((e.getModifiers() & this.gui.shortcutModifier) != 0 && e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (this.okButton.isEnabled())
				okButton.doClick();
			e.consume();
		}
	}

	@Override
	public final void keyReleased(KeyEvent e) {

	}

	@Override
	public final void keyTyped(KeyEvent e) {

	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// OK reads the text from the component that matches the mode before disposing, so result
		// is set by the time the blocking constructor returns.
		if (e.getSource().equals(this.okButton)) {
			if (this.mode == 0) {
				this.result = this.gui.inputArea.getText();
			} else if (this.mode == 1) {
				this.result = this.textField.getText();
			} else if (this.mode == 2) {
				this.result = new String(this.passwordField.getPassword());
			}

			this.dispose();
		} else if (e.getSource().equals(this.textField) || e.getSource().equals(this.passwordField)) {
			if (this.okButton.isEnabled())
				this.okButton.doClick();
		} else {
			// The only other registered source is the Cancel button, which closes the dialog
			// without setting result.
			this.dispose();
		}
	}

	@Override
	public final void changedUpdate(DocumentEvent e) {
		updateOkEnabled();
	}

	@Override
	public final void insertUpdate(DocumentEvent e) {
		updateOkEnabled();
	}

	@Override
	public final void removeUpdate(DocumentEvent e) {
		updateOkEnabled();
	}
}
