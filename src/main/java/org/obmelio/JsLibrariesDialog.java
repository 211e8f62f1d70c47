/*
 * Lets the user review the JavaScript libraries the renderer uses and edit a list of extra library
 * files, each with an enabled flag. Bundled resources from the renderer are listed first as
 * checked, disabled rows, followed by a separator and one row per external file. Adding, toggling
 * or removing rows changes only working copies of the maps saved on gui. OK compares those copies
 * with the saved maps, stores whichever changed, clears the compiled cache and reports any save
 * failure. Cancel, Escape and closing the window dispose the dialog without writing back,
 * discarding the edits.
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

final class JsLibrariesDialog extends JDialog implements ActionListener, WindowListener {
	private TFxGUI gui;
	private JPanel libraryPanel;
	private JScrollPane scrollPane;
	private JButton addButton;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Working copies keyed by path with Boolean enabled values. The insertion order keeps the rows
	 * in the order the libraries were added.
	 */
	private LinkedHashMap internalLibs;
	private LinkedHashMap externalLibs;
	/**
	 * A single separator placed between bundled and external rows. It is in the panel only while
	 * at least one external library exists.
	 */
	private JSeparator separator;
	private int rowCount;

	JsLibrariesDialog(final TFxGUI gui) {
		super(gui.frame, "JavaScript Libraries", Dialog.ModalityType.DOCUMENT_MODAL);
		this.gui = gui;
		// These are copies rather than the saved maps themselves, so cancelling leaves gui's state
		// untouched.
		this.externalLibs = new LinkedHashMap<>(this.gui.savedExternalLibs);
		this.internalLibs = new LinkedHashMap<>(this.gui.savedInternalLibs);
		this.separator = new JSeparator(JSeparator.HORIZONTAL);
		this.rowCount = 0;
		this.setResizable(false);
		this.buildLayout(this);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(this);

		// Close the dialog on Escape.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
		this.getRootPane().getActionMap().put("ESCAPE", new ListenerAction(gui, (event) -> {
			this.dispose();
		}));
		this.setLocationRelativeTo(gui.frame);
		if (gui.iconUrl != null)
			this.setIconImage(new ImageIcon(gui.iconUrl).getImage());
		this.setVisible(true);
	}

	/**
	 * Delegates to gui.savePreference. actionPerformed treats 0 as success, -1 as a lack of space
	 * and any other value as an unexplained failure.
	 */
	private int saveLibraries(LinkedHashMap libraries, String key) {
		return this.gui.savePreference(key, libraries);
	}

	/**
	 * Must run before the path is put into externalLibs, because the emptiness check adds the
	 * separator only for the first external row. When buildLayout calls it, the map is already
	 * non-empty, so the separator added there is not added a second time.
	 */
	private void addLibraryRow(String fullPath, Boolean isChecked) {
		if (this.externalLibs.isEmpty()) {
			this.libraryPanel.add(this.separator);
		}

		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

		// Shows only the file name by stripping everything up to the last slash or backslash. For
		// example, /home/me/libs/chart.js becomes chart.js, while the tooltip keeps the full path.
		JCheckBox rowCheckBox = new JCheckBox(fullPath.replaceAll(".*[/\\\\]", ""));
		rowCheckBox.setToolTipText(fullPath);
		rowCheckBox.setSelected(isChecked);
		rowCheckBox.setFocusable(false);

		// Toggling the box writes the new enabled flag into the working map under the full path.
		rowCheckBox.addActionListener((ActionEvent e) -> {
			externalLibs.put(fullPath, rowCheckBox.isSelected());
		});
		row.add(rowCheckBox);

		JButton rowRemoveButton = new JButton("-");
		rowRemoveButton.setToolTipText("Remove");
		rowRemoveButton.setMargin(new Insets(0, 0, 0, 0));
		rowRemoveButton.setPreferredSize(new Dimension(20, 20));
		rowRemoveButton.setFocusable(false);

		// Removing the last external row also removes the separator. validate and repaint make the
		// panel lay out again after the removal.
		rowRemoveButton.addActionListener((ActionEvent e) -> {
			this.libraryPanel.remove(row);
			this.externalLibs.remove(fullPath);
			if (this.externalLibs.isEmpty()) {
				this.libraryPanel.remove(this.separator);
			}
			this.validate();
			this.repaint();
		});
		row.add(Box.createHorizontalGlue());
		row.add(rowRemoveButton);
		this.libraryPanel.add(row);
	}

	private void buildLayout(JDialog window) {
		GridBagConstraints c = new GridBagConstraints();

		window.setLayout(new GridBagLayout());

		this.libraryPanel = new JPanel();
		this.libraryPanel.setLayout(new BoxLayout(this.libraryPanel, BoxLayout.Y_AXIS));
		this.libraryPanel.setAlignmentY(0.0f);
		this.scrollPane = new JScrollPane(this.libraryPanel);
		// A fixed preferred size with an always-visible vertical scrollbar makes added rows scroll
		// rather than grow the dialog, which is not repacked later.
		this.scrollPane.setPreferredSize(new Dimension(300, 242));
		this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Bundled libraries are always enabled and cannot be removed.
		for (int i = 0; i < gui.renderer.jsResources.length; i++) {
			String baseName = gui.renderer.jsResources[i];

			JPanel internalRow = new JPanel();
			internalRow.setLayout(new BoxLayout(internalRow, BoxLayout.X_AXIS));
			JCheckBox internalRowCheckBox = new JCheckBox(baseName.replaceAll(".*[/\\\\]", ""));
			internalRowCheckBox.setToolTipText(baseName);
			internalRowCheckBox.setFocusable(false);
			internalRow.add(internalRowCheckBox);
			// These boxes are for display only; their state is never read back into internalLibs.
			internalRowCheckBox.setSelected(true);
			internalRowCheckBox.setEnabled(false);
			internalRow.add(Box.createHorizontalGlue());
			this.libraryPanel.add(internalRow);
		}

		// Caps the separator at one pixel tall so the vertical BoxLayout cannot stretch it.
		this.separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));

		if (!this.externalLibs.isEmpty()) {
			this.libraryPanel.add(this.separator);
		}

		// The map is raw, so each entry is cast back to a String path and a Boolean flag.
		for (Map.Entry pair : (Set<Map.Entry>) this.externalLibs.entrySet()) {
			this.addLibraryRow((String) pair.getKey(), (Boolean) pair.getValue());
		}

		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(15, 15, 0, 15);
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		window.add(this.scrollPane, c);

		JPanel bottomPane = new JPanel();
		bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(15, 15, 15, 15);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		window.add(bottomPane, c);

		this.addButton = new JButton("+");
		this.addButton.setToolTipText("Add");
		this.addButton.setFocusable(false);
		this.addButton.setMargin(new Insets(0, 0, 0, 0));
		this.addButton.setPreferredSize(new Dimension(20, 20));
		this.addButton.addActionListener(this);
		bottomPane.add(this.addButton);
		bottomPane.add(Box.createHorizontalGlue());

		this.okButton = new JButton("OK");
		this.okButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(this.okButton, 60);
		this.okButton.addActionListener(this);
		bottomPane.add(this.okButton);

		this.cancelButton = new JButton("Cancel");
		this.cancelButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(this.cancelButton, 60);
		this.cancelButton.addActionListener(this);
		bottomPane.add(this.cancelButton);

		window.pack();
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(this.addButton)) {
			// Opens in the last directory used and records the new one on approval, so the next
			// chooser opens there.
			final JFileChooser jfc = new JFileChooser(gui.lastDirectory);
			jfc.setFileFilter(new JsFileFilter(this));
			jfc.setDialogTitle("Add JavaScript Library");
			int returnValue = jfc.showDialog(this, "Add");
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				gui.lastDirectory = jfc.getCurrentDirectory();
				String fullPath;
				// A path that is already listed is ignored, so each file appears at most once.
				if (!this.externalLibs.containsKey(fullPath = jfc.getSelectedFile().getAbsolutePath())) {
					this.addLibraryRow(fullPath, true);
					this.externalLibs.put(fullPath, true);
					// Validating before scrolling makes the scrollbar maximum include the new row,
					// which then comes into view at the bottom.
					this.validate();

					final JScrollBar vertical = this.scrollPane.getVerticalScrollBar();
					vertical.setValue(vertical.getMaximum());
					this.repaint();
				}
			}

		} else if (e.getSource().equals(this.okButton)) {
			// A map is replaced, written and made to clear gui.compiledCache only when it differs
			// from the saved one, so unchanged maps cause no write.
			if (!this.gui.savedInternalLibs.equals(this.internalLibs)) {
				this.gui.savedInternalLibs = new LinkedHashMap<>(this.internalLibs);
				this.gui.compiledCache = null;
				int result;
				// A failed save is reported but does not stop the dialog from closing; gui already
				// holds the new map in memory.
				if ((result = this.saveLibraries(this.gui.savedInternalLibs, "jslibs_int")) != 0) {
					if (result == -1) {
						JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Failed to save internal JS library preferences - not enough space."), "Error", JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Failed to save internal JS library preferences - not sure why this failed."), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}

			// The external map is checked separately from the internal one, so one OK can save
			// both.
			if (!this.gui.savedExternalLibs.equals(this.externalLibs)) {
				this.gui.savedExternalLibs = new LinkedHashMap<>(this.externalLibs);
				this.gui.compiledCache = null;
				int result;
				if ((result = this.saveLibraries(this.gui.savedExternalLibs, "jslibs_ext")) != 0) {
					if (result == -1) {
						JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Failed to save external JS library preferences - not enough space."), "Error", JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Failed to save external JS library preferences - not sure why this failed."), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}

			this.dispose();

		} else if (e.getSource().equals(this.cancelButton)) {
			this.dispose();
		}
	}

	@Override
	public final void windowActivated(WindowEvent windowEvent) {

	}

	@Override
	public final void windowClosing(WindowEvent windowEvent) {
		this.dispose();
	}

	@Override
	public final void windowDeactivated(WindowEvent windowEvent) {

	}

	@Override
	public final void windowDeiconified(WindowEvent windowEvent) {

	}

	@Override
	public final void windowIconified(WindowEvent windowEvent) {

	}

	@Override
	public final void windowClosed(WindowEvent windowEvent) {

	}

	@Override
	public final void windowOpened(WindowEvent windowEvent) {

	}
}
