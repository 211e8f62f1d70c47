/*
 * Shows a document-modal dialog for picking a font from gui.fontNames and a size from 8 to 14.
 * Because it is modal, the constructor's setVisible(true) blocks until the dialog is disposed,
 * after which the caller can read selectedFont and selectedSize. OK stores both choices before
 * disposing; Cancel, Escape and the close button dispose without storing, so selectedFont stays
 * null.
 */
package org.obmelio;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

final class FontDialog extends JDialog implements ActionListener {
    private JLabel fontLabel;
    private JLabel sizeLabel;
    private JComboBox fontCombo;
    private JComboBox sizeCombo;
    private JButton okButton;
    /**
     * Stays null unless OK was pressed; selectedSize has meaning only when this is set.
     */
    String selectedFont = null;
    int selectedSize;
    private TFxGUI gui;

    FontDialog(TFxGUI gui) {
        super(gui.frame, "Select Font", Dialog.ModalityType.DOCUMENT_MODAL);
        this.gui = gui;
        setMinimumSize(new Dimension(320, 0));
        setResizable(false);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        setLayout(new GridBagLayout());
        this.fontLabel = new JLabel("Font:");
        this.fontCombo = new JComboBox(this.gui.fontNames.toArray(new String[this.gui.fontNames.size()]));
        // The default font; if the name is not in the list, the non-editable combo keeps its first
        // entry selected.
        this.fontCombo.setSelectedItem("Consolas");
        this.fontCombo.setFocusable(false);
        this.sizeLabel = new JLabel("Size:");
        this.sizeCombo = new JComboBox(new Integer[]{ 8, 9, 10, 11, 12, 13, 14 });
        // The literal is boxed to Integer, so it equals the boxed entries and is found.
        this.sizeCombo.setSelectedItem(11);
        this.sizeCombo.setFocusable(false);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(15, 15, 3, 3);
        add(this.fontLabel, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(15, 3, 3, 15);
        add(this.sizeLabel, gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(3, 15, 15, 3);
        add(this.fontCombo, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(3, 3, 15, 15);
        add(this.sizeCombo, gridBagConstraints);
        // The button row sits in row 2 and spans both columns under the combos.
        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 15, 15, 15);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 1;
        add(buttonsPanel, gridBagConstraints);
        this.okButton = new JButton("OK");
        this.okButton.setFocusable(false);
        TFxGUI.setMinimumButtonWidth(this.okButton, 80);
        this.okButton.addActionListener(this);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.insets = new Insets(0, 15, 0, 15);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        buttonsPanel.add(this.okButton, gridBagConstraints);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setFocusable(false);
        TFxGUI.setMinimumButtonWidth(cancelButton, 80);
        cancelButton.addActionListener(this);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.insets = new Insets(0, 15, 0, 15);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;
        buttonsPanel.add(cancelButton, gridBagConstraints);
        pack();
        // Closing through the window frame disposes too, which ends the modal wait with nothing
        // chosen.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", new ListenerAction(gui, event -> {
            dispose();
        }));
        setLocationRelativeTo(gui.frame);
        if (gui.iconUrl != null) {
            setIconImage(new ImageIcon(gui.iconUrl).getImage());
        }
        setVisible(true);
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // OK and Cancel both arrive here; only OK copies the choices, and either one closes the
        // dialog.
        if (event.getSource().equals(this.okButton)) {
            this.selectedFont = (String) this.fontCombo.getSelectedItem();
            // Entries are boxed Integers, so the cast is needed before unboxing.
            this.selectedSize = ((Integer) this.sizeCombo.getSelectedItem()).intValue();
        }

        dispose();
    }
}
