package org.obmelio;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/* DtSaveFileChooser is a custom save file chooser dialog that automatically appends .dt file
extensions if they are missing and displays confirmation messages if overwriting is required.
*/

final class DtSaveFileChooser extends JFileChooser {

	private TFxGUI gui;
	
	DtSaveFileChooser(TFxGUI reference, File directory) {
		super(directory);
		gui = reference;
	}

	public final void approveSelection() {
		File selectedFile;
		if (!(selectedFile = getSelectedFile()).getName().toLowerCase().endsWith(".dt")) {
			selectedFile = new File(getSelectedFile() + ".dt");
		}
		setSelectedFile(selectedFile);
		if (selectedFile.exists()) {
			// Display the confirmation dialog.       
			if (JOptionPane.showConfirmDialog(this, TFxGUI.formatMessage("The file '"+ selectedFile + "' already exists, overwrite?"), "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				super.approveSelection();
			} 
		} else {
    		super.approveSelection();
    	}
	}	
}
