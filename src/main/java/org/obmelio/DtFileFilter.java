/*
 * Accepts directories and names ending in ".dt", ignoring case, so a chooser lists only those
 * files while still allowing navigation.
 */
package org.obmelio;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class DtFileFilter extends FileFilter {

	private TFxGUI gui;

	DtFileFilter(TFxGUI reference) {
		gui = reference;
	}

	public final boolean accept(File file) {
		return (file.getName().toLowerCase().endsWith(".dt") || file.isDirectory());
	}

	public final String getDescription() {
		return "DataTemplate Files (*.dt)";
	}
}
