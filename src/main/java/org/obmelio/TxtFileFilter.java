/*
 * Accepts directories and names ending in ".txt", ignoring case, so a chooser shows only text
 * files but can still navigate.
 */
package org.obmelio;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class TxtFileFilter extends FileFilter {

	private TFxGUI gui;

	TxtFileFilter(TFxGUI reference) {
		gui = reference;
	}

	public final boolean accept(File file) {
		return (file.getName().toLowerCase().endsWith(".txt") || file.isDirectory());
	}

	public final String getDescription() {
		return "Text Files (*.txt)";
	}
}
