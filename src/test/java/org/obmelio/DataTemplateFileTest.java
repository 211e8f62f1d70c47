/*
 * Drives the running window through GuiHelper to check that a DataTemplate survives a save
 * followed by New and Open, that encryption hides its content and needs the password, that snippet
 * names are checked, and that bookmarks persist across a restart. fillTemplate and
 * assertTemplateIsBack form a pair: what the first enters, the second expects after a reload. Menu
 * clicks that open a modal dialog go through clickLater or later, and the test then finds the
 * window and fills it on the event thread with onEdt.
 */
package org.obmelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obmelio.GuiHelper.answer;
import static org.obmelio.GuiHelper.chooseFile;
import static org.obmelio.GuiHelper.click;
import static org.obmelio.GuiHelper.clickLater;
import static org.obmelio.GuiHelper.find;
import static org.obmelio.GuiHelper.findAll;
import static org.obmelio.GuiHelper.later;
import static org.obmelio.GuiHelper.menuItem;
import static org.obmelio.GuiHelper.onEdt;
import static org.obmelio.GuiHelper.waitUntil;
import static org.obmelio.GuiHelper.window;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataTemplateFileTest {

	/**
	 * Three columns and two rows; site is the column later selected for grouping.
	 */
	private static final String DATA = "site,host,ip\nLON,a,10.0.0.1\nPAR,c,10.0.0.3";
	private static final String TEMPLATE = "<<HOST>> at <<SITE>>\n<?= ip(\"<<IP>>\", 1) ?>";

	@TempDir
	Path folder;
	private TFxGUI gui;

	@BeforeEach
	void start() throws Exception {
		gui = GuiHelper.start();
		// Bookmarks are cleared both in the stored preferences and in memory, so one test's
		// bookmark never shows up in another.
		gui.preferences.remove("bookmarks");
		gui.bookmarks.clear();
	}

	@AfterEach
	void close() throws Exception {
		GuiHelper.close();
	}

	/** Presses the Snippets tab's + button and enters the name. */
	private void enterSnippetName(String name) throws Exception {
		// The click is queued rather than run and awaited, so the test can go on to find the input
		// dialog it opens.
		later(() -> find(gui.frame, AbstractButton.class, button -> "+".equals(button.getText())).doClick());
		InputDialog dialog = window(InputDialog.class, "Input");
		onEdt(() -> {
			find(dialog, JTextField.class, field -> true).setText(name);
			return null;
		});
		click(dialog, "OK");
	}

	/** Adds a snippet through the Snippets tab's + button and types its text. */
	private void addSnippet(String name, String text) throws Exception {
		enterSnippetName(name);
		// Waiting for the new name to be selected makes sure the text goes into that snippet and
		// not the previous one.
		waitUntil(() -> name.equals(gui.snippetSelector.getSelectedItem()));
		onEdt(() -> {
			gui.sharedArea.setText(text);
			return null;
		});
	}

	private void fillTemplate() throws Exception {
		onEdt(() -> {
			gui.dataArea.setText(DATA);
			gui.templateArea.setText(TEMPLATE);
			// Selecting site is what the saved file records as group_by=site and what makes
			// countLabel read 1.
			gui.valueList.setSelectedValue("site", false);
			return null;
		});
		addSnippet("~HEADER", "# header\nline two");
		addSnippet("two_words", "x = %");
	}

	private File saveAs(String name) throws Exception {
		File file = folder.resolve(name).toFile();
		clickLater(gui, "File", "Save As...");
		chooseFile(file);
		// The title showing the file name marks the save as finished.
		waitUntil(() -> gui.frame.getTitle().equals("ObmeLio - " + name));
		return file;
	}

	private void open(File file) throws Exception {
		clickLater(gui, "File", "Open...");
		chooseFile(file);
	}

	private void assertTemplateIsBack() throws Exception {
		// Data text arriving marks the load as finished before the other fields are compared.
		waitUntil(() -> gui.dataArea.getText().equals(DATA));
		assertEquals(TEMPLATE, onEdt(() -> gui.templateArea.getText()));
		assertEquals(Map.of("~HEADER", "# header\nline two", "two_words", "x = %"), Map.copyOf(gui.options));
		assertEquals(List.of("site"), onEdt(() -> gui.valueList.getSelectedValuesList()));
		assertEquals("1", onEdt(() -> gui.countLabel.getText()));
		assertEquals(2, (int) onEdt(() -> gui.snippetSelector.getItemCount()));
		// Loading a file must not leave an undo step in the template editor.
		assertFalse(onEdt(() -> gui.templateUndoManager.canUndo()));
	}

	@Test
	void savedTemplateComesBackAfterNew() throws Exception {
		fillTemplate();
		File file = saveAs("sites.dt");
		// A plain file starts with the data block and then the group_by tag.
		assertTrue(Files.readString(file.toPath()).startsWith("<templatefx:data>\n" + DATA + "\n</templatefx:data>\n<templatefx:group_by=site/>\n"));

		clickLater(gui, "File", "New");
		waitUntil(() -> gui.dataArea.getText().isEmpty() && gui.options.isEmpty() && gui.templateFile == null);
		assertEquals("", onEdt(() -> gui.templateArea.getText()));
		assertEquals("ObmeLio", onEdt(() -> gui.frame.getTitle()));

		open(file);
		assertTemplateIsBack();
		assertEquals(file, gui.templateFile);
	}

	private void enterPassword(boolean encrypt, String password) throws Exception {
		PasswordDialog dialog = window(PasswordDialog.class, (encrypt ? "Encrypt" : "Decrypt") + " DataTemplate");
		onEdt(() -> {
			// Every password field gets the same text, so a confirmation field, if there is one,
			// matches.
			for (JPasswordField field : findAll(dialog, JPasswordField.class)) field.setText(password);
			return null;
		});
		if (encrypt) {
			// AES-256 asks for a confirmation first.
			later(() -> find(dialog, AbstractButton.class, button -> "AES-256".equals(button.getText())).doClick());
			answer("Confirmation", "Yes");
		}
		click(dialog, "OK");
	}

	@Test
	void encryptedTemplateHoldsNoPlainTextAndNeedsItsPassword() throws Exception {
		fillTemplate();
		// Decrypt stays disabled until the template is encrypted.
		assertFalse(onEdt(() -> menuItem(gui, "File", "Decrypt...").isEnabled()));
		clickLater(gui, "File", "Encrypt...");
		enterPassword(true, "s3cret pass");
		waitUntil(() -> menuItem(gui, "File", "Decrypt...").isEnabled());
		File file = saveAs("secret.dt");
		String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
		assertTrue(content.matches("<base64>[A-Za-z0-9+/=]+</base64>\n"), content);
		// The substring drops the 8 characters of "<base64>" and the 10 of "</base64>\n".
		byte[] raw = java.util.Base64.getDecoder().decode(content.substring(8, content.length() - 10));
		assertEquals(32, raw[0]);
		for (String plain : new String[] { "templatefx", "10.0.0.1", "<<HOST>>", "# header" }) assertFalse(content.contains(plain), plain + " in " + content);

		clickLater(gui, "File", "New");
		waitUntil(() -> gui.dataArea.getText().isEmpty());
		open(file);
		enterPassword(false, "wrong");
		// A wrong password loads nothing and leaves no file attached.
		assertTrue(answer("Error", "OK").contains("password"));
		assertEquals("", onEdt(() -> gui.dataArea.getText()));
		assertEquals(null, gui.templateFile);

		open(file);
		enterPassword(false, "s3cret pass");
		assertTemplateIsBack();
		// It stays encrypted; the right password turns that off, a wrong one is refused.
		clickLater(gui, "File", "Decrypt...");
		enterPassword(false, "nope");
		assertEquals("Incorrect password.", answer("Error", "OK"));
		// After a refused password the template is still encrypted, so Decrypt stays enabled.
		assertTrue(onEdt(() -> menuItem(gui, "File", "Decrypt...").isEnabled()));
		clickLater(gui, "File", "Decrypt...");
		enterPassword(false, "s3cret pass");
		waitUntil(() -> !menuItem(gui, "File", "Decrypt...").isEnabled());
		// Save is clicked directly because the file is already known and no chooser opens.
		onEdt(() -> {
			menuItem(gui, "File", "Save").doClick();
			return null;
		});
		assertTrue(Files.readString(file.toPath()).startsWith("<templatefx:data>"));
	}

	@Test
	void snippetNamesAreUniqueIgnoringCaseAndHoldNoSpace() throws Exception {
		addSnippet("~HEADER", "top");
		enterSnippetName("~header");
		// The duplicate check ignores case, so "~header" clashes with "~HEADER".
		assertEquals("Snippet '~header' already exists.", answer("Error", "OK"));
		// The file's snippet tag could not read the name back.
		enterSnippetName("two words");
		assertEquals("Snippet name 'two words' must not contain whitespace.", answer("Error", "OK"));
		assertEquals(Map.of("~HEADER", "top"), Map.copyOf(gui.options));

		// Removing the only snippet leaves the shared editor read-only.
		click(gui.frame, "-");
		assertTrue(gui.options.isEmpty());
		assertFalse(onEdt(() -> gui.sharedArea.isEditable()));
	}

	@Test
	void bookmarkIsListedAfterRestartAndOpensItsFile() throws Exception {
		fillTemplate();
		// A bookmark needs a saved file, so the item is disabled until saveAs.
		assertFalse(onEdt(() -> menuItem(gui, "Bookmarks", "Add Bookmark...").isEnabled()));
		File file = saveAs("sites.dt");
		clickLater(gui, "Bookmarks", "Add Bookmark...");
		BookmarkDialog dialog = window(BookmarkDialog.class, "Bookmark DataTemplate");
		onEdt(() -> {
			findAll(dialog, JTextField.class).get(0).setText("My sites");
			return null;
		});
		click(dialog, "OK");
		waitUntil(() -> gui.bookmarks.containsKey("My sites"));

		// The restart reads bookmarks back from preferences; start() clears them only before each
		// test.
		GuiHelper.close();
		gui = GuiHelper.start();
		// A bookmark maps its name to the file's absolute path.
		assertEquals(new TreeMap<>(Map.of("My sites", file.getAbsolutePath())), gui.bookmarks);
		clickLater(gui, "Bookmarks", "My sites");
		assertTemplateIsBack();

		Files.delete(file.toPath());
		clickLater(gui, "Bookmarks", "My sites");
		assertEquals("The DataTemplate '" + file.getAbsolutePath() + "' doesn't exist.", answer("Error", "OK"));
	}
}
