/*
 * Lets a file chooser show only files whose names end in .js, matched case-insensitively, plus
 * directories so the user can still move between folders.
 */
package org.obmelio;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class JsFileFilter extends FileFilter {
	private JsLibrariesDialog dialog;

	JsFileFilter(JsLibrariesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean accept(File file) {
		return file.getName().toLowerCase().endsWith(".js") || file.isDirectory();
	}

	@Override
	public final String getDescription() {
		return "JavaScript Files (*.js)";
	}
}
