package org.obmelio;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/* ZipSaveChooser is a custom save file chooser dialog that automatically appends .zip file
extensions if they are missing and displays confirmation messages if overwriting is required.
*/

final class ZipSaveChooser extends JFileChooser {

	private GenerateOutputDialog dialog;
	
	ZipSaveChooser(GenerateOutputDialog reference, File directory) {
		super(directory);
		dialog = reference;
	}

	public final void approveSelection() {
		File selectedFile;
		if (!(selectedFile = getSelectedFile()).getName().contains(".")) {
			selectedFile = new File(getSelectedFile() + ".zip");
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
