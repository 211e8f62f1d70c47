/*
 * Collects a label for a bookmark, shows the current template read-only, and on confirmation
 * stores the label with the GUI's template file path in the shared bookmarks map. The dialog is
 * modal, so the constructor returns only after the dialog is disposed. Enter in either field or
 * the OK button leads to actionPerformed, which saves through the GUI and rolls the map back if
 * saving fails. Cancel, Escape and the window's close control dispose without changing anything.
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
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

final class BookmarkDialog extends JDialog implements ActionListener, WindowListener
{
   private JLabel            nameLabel, templateLabel;
   private JTextField        nameField, templateField;
   private JButton           okButton, cancelButton;
   private TFxGUI            gui;

   BookmarkDialog(final TFxGUI gui, String name, String template)
   {
      // Document modality blocks input to other windows of the owner's document while open, so
      // setVisible(true) at the end waits until the dialog is disposed.
      super(gui.frame, "Bookmark DataTemplate", Dialog.ModalityType.DOCUMENT_MODAL);
      this.gui = gui;
      setMinimumSize(new Dimension(400, 0));
      setResizable(false);
      // One constraints object is reused for every add, so each later component inherits whatever
      // the previous one set unless it is overwritten.
      GridBagConstraints con = new GridBagConstraints();
      setLayout(new GridBagLayout());
      nameLabel = new JLabel("Label:");
      con.anchor = GridBagConstraints.LINE_START;
      con.insets = new Insets(15, 15, 0, 15);
      con.fill = GridBagConstraints.BOTH;
      con.gridy = 0;
      con.weightx = 1;
      con.weighty = 0;
      add(nameLabel, con);
      nameField = new JTextField();
      nameField.addActionListener(this);
      con.insets = new Insets(3, 15, 3, 15);
      con.gridy = 1;
      add(nameField, con);
      templateLabel = new JLabel("DataTemplate:");
      con.insets = new Insets(3, 15, 0, 15);
      con.gridy = 2;
      add(templateLabel, con);
      templateField = new JTextField();
      templateField.addActionListener(this);
      con.insets = new Insets(3, 15, 3, 15);
      con.gridy = 3;
      // Only the label is edited here; the stored value comes from the GUI's template file, not
      // from this field's text.
      templateField.setEditable(false);
      add(templateField, con);
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new GridBagLayout());
      con.anchor = GridBagConstraints.CENTER;
      con.fill = GridBagConstraints.BOTH;
      con.insets = new Insets(15, 15, 15, 15);
      con.gridy = 4;
      add(buttonPanel, con);
      okButton = new JButton("OK");
      // Unfocusable buttons keep focus in the text fields, so Enter still reaches actionPerformed
      // through the field listeners.
      okButton.setFocusable(false);
      TFxGUI.setMinimumButtonWidth(okButton, 80);
      okButton.addActionListener(this);
      con.anchor = GridBagConstraints.CENTER;
      con.insets = new Insets(0, 15, 0, 15);
      con.fill = GridBagConstraints.NONE;
      con.gridx = 0;
      con.gridy = 0;
      // Inside the button panel, OK and Cancel take columns 0 and 1 of row 0, and a weightx of 0
      // keeps them at their preferred widths.
      con.weightx = 0;
      con.weighty = 0;
      con.gridwidth = 1;
      buttonPanel.add(okButton, con);
      cancelButton = new JButton("Cancel");
      cancelButton.setFocusable(false);
      TFxGUI.setMinimumButtonWidth(cancelButton, 80);
      cancelButton.addActionListener(this);
      con.anchor = GridBagConstraints.CENTER;
      con.insets = new Insets(0, 15, 0, 15);
      con.fill = GridBagConstraints.NONE;
      con.gridx = 1;
      con.gridy = 0;
      con.weightx = 0;
      con.weighty = 0;
      con.gridwidth = 1;
      buttonPanel.add(cancelButton, con);
      pack();
      // windowClosing disposes instead, so the close control behaves like Cancel.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(this);
      // Escape anywhere in the dialog disposes it without saving, like Cancel.
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
      getRootPane().getActionMap().put("ESCAPE", new ListenerAction(gui, ace -> {
         dispose();
      }));
      setLocationRelativeTo(gui.frame);
      if (gui.iconUrl != null)
      {
         setIconImage(new ImageIcon(gui.iconUrl).getImage());
      }
      // Caret at 0 keeps the start of a long template visible, and selecting the name lets typing
      // replace the suggested label.
      templateField.setText(template);
      templateField.setCaretPosition(0);
      nameField.setText(name);
      nameField.requestFocusInWindow();
      nameField.selectAll();
      setVisible(true);
   }

   @Override
   public final void actionPerformed(ActionEvent ae)
   {
      // OK and Enter in either text field take this branch; Cancel goes straight to dispose().
      if (!ae.getSource().equals(cancelButton))
      {
         String key;
         // The label text is the map key; for example, a label 'Logs' with an existing 'Logs'
         // entry asks for confirmation before replacing it.
         if ((key = nameField.getText()).length() > 0)
         {
            if (gui.bookmarks.containsKey(key))
            {
               // Answering No or closing the confirmation returns to the name field with its text
               // selected, leaving the map and the dialog unchanged.
               if (JOptionPane.showConfirmDialog(this,
                     TFxGUI.formatMessage("Bookmark '" + key + "' already exists - replace?"),
                     "Confirmation", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
               {
                  nameField.requestFocusInWindow();
                  nameField.selectAll();
                  return;
               }
            }
            // A copy taken before the put lets a failed save restore the previous entries,
            // including the old path of a replaced key.
            TreeMap<String, String> oldBookmarks = new TreeMap<>(gui.bookmarks);
            gui.bookmarks.put(nameField.getText(), gui.templateFile.getAbsolutePath());
            int result;
            // saveBookmarks returns 0 on success, after which refreshBookmarks runs; -1 gives the
            // not-enough-space message and any other value gives the generic one.
            if ((result = gui.saveBookmarks()) == 0)
               gui.refreshBookmarks();
            else
            {
               gui.bookmarks = new TreeMap<>(oldBookmarks);
               if (result == -1)
               {
                  JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Failed to add bookmark - not enough space."), "Error",
                        JOptionPane.ERROR_MESSAGE);
               }
               else
               {
                  JOptionPane.showMessageDialog(this,
                        TFxGUI.formatMessage("Failed to add bookmark - not sure why this failed."), "Error",
                        JOptionPane.ERROR_MESSAGE);
               }
            }
         }
         else
         {
            // an empty label keeps the dialog open
            return;
         }
      }
      // Reached after a successful save, after a failed save once its error is shown, or on
      // Cancel.
      dispose();
   }

   @Override
   public final void windowActivated(WindowEvent arg0)
   {
      // No op
   }

   @Override
   public final void windowClosed(WindowEvent arg0)
   {
      // No op
   }

   @Override
   public final void windowClosing(WindowEvent arg0)
   {
      dispose();
   }

   @Override
   public final void windowDeactivated(WindowEvent arg0)
   {
      // No op
   }

   @Override
   public final void windowDeiconified(WindowEvent arg0)
   {
      // No op
   }

   @Override
   public final void windowIconified(WindowEvent arg0)
   {
      // No op
   }

   @Override
   public final void windowOpened(WindowEvent arg0)
   {
      // No op
   }
}
