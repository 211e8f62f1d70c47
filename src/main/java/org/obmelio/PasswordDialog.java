/*
 * Shows a modal dialog that asks for a password to encrypt or decrypt a DataTemplate, and stores
 * the password and key size in package fields once OK is clicked. In encrypt mode it also shows a
 * strength bar, a confirmation field with a match mark, and an AES-128/AES-256 choice; in decrypt
 * mode it shows only the password field and the buttons. Every edit to either field goes through
 * the three DocumentListener methods into validateInput, which updates the strength estimate and
 * match mark and decides whether OK is enabled. The constructor ends by showing the modal dialog,
 * so callers read password and keyBits after it returns; Cancel, Escape and closing the window
 * dispose the dialog without setting them, leaving password null.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Represents the Password Dialog that is displayed when the user wants to
 * encrypt or decrypt a DataTemplate.
 *
 */
final class PasswordDialog extends JDialog implements ActionListener, ItemListener, DocumentListener {

    private JPasswordField passwordField;
    /**
     * Created only in encrypt mode and null otherwise; validateInput reads it only when encrypt is
     * true.
     */
    private JPasswordField confirmField;

    /**
     * Both radio buttons exist only in encrypt mode; which one is selected decides keyBits when OK
     * is clicked.
     */
    private JRadioButton aes128Button;
    private JRadioButton aes256Button;

    private JLabel passwordLabel;
    private JLabel strengthLabel;
    private JLabel verifyLabel;
    /**
     * Shows a red cross or a blue check depending on whether the two password fields match.
     */
    private JLabel matchLabel;

    /**
     * Range is 0 to 128; larger estimates are capped on the bar while the text still shows the
     * full bit count.
     */
    private JProgressBar strengthBar;

    /**
     * Starts disabled and is enabled only by validateInput, so OK cannot be clicked with
     * unacceptable input.
     */
    private JButton okButton;

    private TFxGUI gui = null;

    // True if we are to encrypt the DataTemplate, false for decryption
    private boolean encrypt = false;

    // The password supplied when OK was clicked
    String password = null;

    // Number of bits encryption to use
    int keyBits = 0;

    /**
     * Builds the layout for the chosen mode, wires the listeners and shows the dialog; because the
     * dialog is modal, this call does not return until the dialog is closed.
     */
    PasswordDialog(TFxGUI gui, boolean encrypt) {
        super(gui.frame, (encrypt ? "Encrypt" : "Decrypt") + " DataTemplate", Dialog.ModalityType.DOCUMENT_MODAL);

        this.gui = gui;
        this.encrypt = encrypt;

        // A zero minimum height leaves the height to pack(), so only the width of 320 is enforced.
        this.setMinimumSize(new Dimension(320, 0));
        this.setResizable(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        this.setLayout(new GridBagLayout());

        this.passwordLabel = new JLabel("Enter Password:");
        this.passwordField = new JPasswordField();
        this.passwordField.putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);
        // The document listener runs validation on every keystroke; the action listener handles
        // Enter in the field.
        this.passwordField.getDocument().addDocumentListener(this);
        this.passwordField.addActionListener(this);

        if (this.encrypt) {
            this.strengthLabel = new JLabel("Strength:");
            // The maximum of 128 matches the green threshold in validateInput.
            this.strengthBar = new JProgressBar(0, 128);
            // The custom UI paints the bar's text in black whatever the bar's colour.
            this.strengthBar.setUI(new StrengthBarUI(this));
            this.strengthBar.setToolTipText("Bits of Entrophy");
            this.strengthBar.setPreferredSize(new Dimension(80, passwordField.getPreferredSize().height));
            this.strengthBar.setStringPainted(true);
            this.strengthBar.setString("0");
            this.strengthBar.setForeground(Color.RED);
            this.strengthBar.setValue(0);

            this.verifyLabel = new JLabel("Verify Password:");
            this.matchLabel = new JLabel("\u2716", SwingConstants.RIGHT);
            this.matchLabel.setForeground(Color.RED);
            this.confirmField = new JPasswordField();
            this.confirmField.putClientProperty("JPasswordField.cutCopyAllowed", Boolean.TRUE);
            this.confirmField.getDocument().addDocumentListener(this);
            this.confirmField.addActionListener(this);

            this.aes128Button = new JRadioButton("AES-128");
            // AES-128 is the default, so keyBits is 128 unless AES-256 is explicitly chosen.
            aes128Button.setSelected(true);
            this.aes128Button.setFocusable(false);
            this.aes256Button = new JRadioButton("AES-256");
            this.aes256Button.setFocusable(false);

            ButtonGroup group = new ButtonGroup();
            group.add(this.aes128Button);
            group.add(this.aes256Button);

            try {
                // If AES-256 is not supported, disable the option in the
                // dialog
                if (Cipher.getMaxAllowedKeyLength("AES") < 256) {
                    this.aes256Button.setEnabled(false);
                    this.aes256Button.setToolTipText("Requires Java Cryptography Extension Unlimited Strength Jurisdiction Policy Files");
                } else {
                    // The confirmation listener is attached only when AES-256 is usable, so the
                    // warning prompt appears only in that case.
                    this.aes256Button.addItemListener(this);
                }
            } catch (Exception e) {
                // If the key-length check throws, AES-256 stays enabled but has no confirmation
                // listener.
                e.printStackTrace();
            }
        }

        // Column 0 holds the labels and fields; in encrypt mode column 1 holds the strength and
        // match indicators.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;

        // In encrypt mode the right inset is small because the strength column sits next to this
        // cell; otherwise it gets the full 15-pixel margin.
        if (this.encrypt) {
            gridBagConstraints.insets = new Insets(15, 15, 3, 3);
        } else {
            gridBagConstraints.insets = new Insets(15, 15, 3, 15);
        }

        this.add(this.passwordLabel, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;

        if (this.encrypt) {
            gridBagConstraints.insets = new Insets(3, 15, 15, 3);
        } else {
            gridBagConstraints.insets = new Insets(3, 15, 15, 15);
        }

        this.add(this.passwordField, gridBagConstraints);

        if (this.encrypt) {
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.weightx = 0;
            gridBagConstraints.weighty = 0;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.anchor = GridBagConstraints.LINE_START;
            gridBagConstraints.insets = new Insets(15, 3, 3, 15);

            this.add(this.strengthLabel, gridBagConstraints);

            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.weightx = 0;
            gridBagConstraints.weighty = 0;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.anchor = GridBagConstraints.LINE_END;
            gridBagConstraints.insets = new Insets(3, 3, 15, 15);

            this.add(this.strengthBar, gridBagConstraints);

            // Row 2 holds a nested panel with the two AES radio buttons, spanning both columns.
            JPanel panel = new JPanel(new GridBagLayout());
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.insets = new Insets(0, 15, 15, 15);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.gridheight = 1;
            this.add(panel, gridBagConstraints);

            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.insets = new Insets(0, 0, 0, 15);
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.weightx = 0;
            gridBagConstraints.weighty = 0;
            gridBagConstraints.gridwidth = 1;
            panel.add(this.aes128Button, gridBagConstraints);

            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.insets = new Insets(0, 15, 0, 0);
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.weightx = 0;
            gridBagConstraints.weighty = 0;
            gridBagConstraints.gridwidth = 1;
            panel.add(this.aes256Button, gridBagConstraints);

            // Rows 3 and 4 hold the verify label with its match mark and then the confirmation
            // field across both columns.
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 0;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.anchor = GridBagConstraints.LINE_START;
            gridBagConstraints.insets = new Insets(0, 15, 3, 3);
            this.add(this.verifyLabel, gridBagConstraints);

            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.weightx = 0;
            gridBagConstraints.weighty = 0;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.anchor = GridBagConstraints.LINE_END;
            gridBagConstraints.insets = new Insets(0, 3, 3, 15);
            this.add(this.matchLabel, gridBagConstraints);

            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 4;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 0;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.LINE_START;
            gridBagConstraints.insets = new Insets(3, 15, 15, 15);

            this.add(this.confirmField, gridBagConstraints);
        }

        // The button panel sits in row 5 in encrypt mode and in row 2 in decrypt mode, directly
        // under the last field.
        JPanel panel = new JPanel(new GridBagLayout());
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 15, 15, 15);

        if (this.encrypt) {
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 5;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.gridheight = 1;
        } else {
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridheight = 1;
        }

        this.add(panel, gridBagConstraints);

        this.okButton = new JButton("OK");
        this.okButton.setFocusable(false);
        TFxGUI.setMinimumButtonWidth(okButton, 80);
        this.okButton.addActionListener(this);

        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.insets = new Insets(0, 15, 0, 15);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        panel.add(this.okButton, gridBagConstraints);

        // Disabled until validateInput accepts the input.
        this.okButton.setEnabled(false);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setFocusable(false);
        TFxGUI.setMinimumButtonWidth(cancelButton, 80);
        // Cancel shares actionPerformed with OK, but because it is not okButton it only disposes
        // the dialog.
        cancelButton.addActionListener(this);

        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.insets = new Insets(0, 15, 0, 15);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        panel.add(cancelButton, gridBagConstraints);

        // Packing before setLocationRelativeTo gives the dialog its final size so it can be
        // centred on the frame.
        this.pack();

        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Set Escape key to close dialog, closing the PasswordDialog has the
        // same behavior as clicking Cancel.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
        // Escape disposes the dialog just as Cancel does, so password stays null.
        this.getRootPane().getActionMap().put("ESCAPE", new ListenerAction(gui, (event) -> {
            this.dispose();
        }));

        this.setLocationRelativeTo(gui.frame);

        if (gui.iconUrl != null) {
            this.setIconImage(new ImageIcon(gui.iconUrl).getImage());
        }

        // The modal dialog blocks here until it is disposed, so all setup must come before this
        // call.
        this.setVisible(true);
    }

    /**
     * Used to determine the number of bits of entrophy the password is using,
     * and to enable the OK button once the input is valid.
     *
     * @param event The DocumentEvent that was fired
     */
    private void validateInput(DocumentEvent event) {
        // The strength is recomputed only for edits to the password field; edits to the
        // confirmation field skip straight to the match check.
        if (event.getDocument().equals(this.passwordField.getDocument())) {
            if (this.encrypt) {
                char[] array = this.passwordField.getPassword();

                // Flags for four character classes: digits, upper-case letters, lower-case
                // letters, and anything else.
                int[] sets = new int[4];

                for (int i = 0; i < array.length; i++) {
                    if (array[i] >= '0' && array[i] <= '9') {
                        sets[0] = 1;
                    } else if (array[i] >= 'A' && array[i] <= 'Z') {
                        sets[1] = 1;
                    } else if (array[i] >= 'a' && array[i] <= 'z') {
                        sets[2] = 1;
                    } else {
                        sets[3] = 1;
                    }
                }

                // The pool size adds up the classes used, at most 10+26+26+33 = 95. For example,
                // "abc123" uses digits and lower case, so c = 36 and bits = floor(log2(36) × 6) =
                // floor(31.02) = 31, shown in red.
                int c = sets[0] * 10 + sets[1] * 26 + sets[2] * 26 + sets[3] * 33;
                // For an empty password c is 0, so the log is negative infinity and multiplying by
                // a length of 0 gives NaN; casting NaN to int yields 0 bits.
                int bits = (int) (Math.floor(Math.log(c) / Math.log(2) * array.length));

                // Twenty characters using all four classes give floor(6.57 × 20) = 131 bits, so
                // the bar is full at 128, turns green and reads 131.
                if (bits >= 128) {
                    this.strengthBar.setValue(128);
                    this.strengthBar.setString(Integer.toString(bits));
                    this.strengthBar.setForeground(Color.GREEN);
                } else if (bits >= 64) {
                    this.strengthBar.setValue(bits);
                    this.strengthBar.setString(Integer.toString(bits));
                    this.strengthBar.setForeground(Color.ORANGE);
                } else {
                    this.strengthBar.setValue(bits);
                    this.strengthBar.setString(Integer.toString(bits));
                    this.strengthBar.setForeground(Color.RED);
                }
            }
        }

        // Decrypt mode needs only a non-empty password. Encrypt mode also needs the two fields to
        // match exactly, and the length check comes first so that two empty fields never count as
        // a match.
        if (this.passwordField.getPassword().length > 0) {
            if (!this.encrypt) {
                this.okButton.setEnabled(true);
                return;
            } else if (Arrays.equals(this.passwordField.getPassword(), this.confirmField.getPassword())) {
                matchLabel.setText("\u2714");
                matchLabel.setForeground(Color.BLUE);

                this.okButton.setEnabled(true);
                return;
            }
        }

        // Any input that falls through to here is not acceptable: the cross is shown and OK is
        // disabled.
        if (this.encrypt) {
            matchLabel.setText("\u2716");
            matchLabel.setForeground(Color.RED);
        }

        this.okButton.setEnabled(false);
    }

    @Override
    public final void itemStateChanged(ItemEvent event) { // Request confirmation when the AES-256 option is selected.
        // Only selection triggers the prompt. Answering no selects AES-128, which deselects
        // AES-256 through the button group; that fires a DESELECTED event, which is ignored, so
        // the prompt does not repeat.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            String message = "The use of AES-256 requires the installation of the Java Cryptography Extension Unlimited Strength Jurisdiction Policy Files, which you have installed. However, by selecting this option it means only people who also have this installed will be able to decrypt the DataTemplate. Are you sure you want to continue using AES-256?";

            if (JOptionPane.showConfirmDialog(this, TFxGUI.formatMessage(message), "Confirmation", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                this.aes128Button.setSelected(true);
            }
        }
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Pressing Enter in either field acts as OK only when OK is enabled; otherwise the dialog
        // stays open.
        if (event.getSource().equals(this.passwordField)) {
            if (this.okButton.isEnabled()) {
                this.okButton.doClick();
            }
        } else if (event.getSource().equals(this.confirmField)) {
            if (this.okButton.isEnabled()) {
                this.okButton.doClick();
            }
        } else {
            // Cancel also reaches this branch, but only the OK button stores the password and key
            // size before the dialog is disposed.
            if (event.getSource().equals(this.okButton)) {
                this.password = new String(this.passwordField.getPassword());

                if (this.encrypt) {
                    this.keyBits = this.aes256Button.isSelected() ? 256 : 128;
                } else {
                    // Decryption does not use a key size from this dialog, so it records 0.
                    this.keyBits = 0;
                }
            }

            this.dispose();
        }
    }

    @Override
    public final void changedUpdate(DocumentEvent event) {
        // Changes, insertions and removals all go to the same validation, so the dialog state
        // follows every edit.
        validateInput(event);
    }

    @Override
    public final void insertUpdate(DocumentEvent event) {
        validateInput(event);
    }

    @Override
    public final void removeUpdate(DocumentEvent event) {
        validateInput(event);
    }
}
