/*
 * Accepts directories and names ending in .zip in any case, so a chooser lists only zip archives
 * yet still allows folder navigation.
 */
package org.obmelio;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ZipFileFilter extends FileFilter {

	private GenerateOutputDialog dialog;

	ZipFileFilter(GenerateOutputDialog reference) {
		dialog = reference;
	}

	public final boolean accept(File file) {
		return (file.getName().toLowerCase().endsWith(".zip") || file.isDirectory());
	}

	public final String getDescription() {
		return "Zip Files (*.zip)";
	}
}
