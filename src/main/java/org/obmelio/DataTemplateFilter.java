/*
 * Shows directories plus files whose names end in ".dt" in any case, such as "A.DT", so users can
 * navigate between folders.
 */
package org.obmelio;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class DataTemplateFilter extends FileFilter {

	private TFxGUI gui;

	DataTemplateFilter(TFxGUI reference) {
		gui = reference;
	}

	public final boolean accept(File file) {
		return (file.getName().toLowerCase().endsWith(".dt") || file.isDirectory());
	}

	public final String getDescription() {
		return "DataTemplate Files (*.dt)";
	}
}
