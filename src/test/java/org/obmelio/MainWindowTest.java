/*
 * Checks the main window: the order of its tabs and menus, its title, and that System.out is shown
 * in the console tab. It also checks the About dialog's version labels, that the Font dialog gives
 * the same font to every text area, and the static helpers that wrap messages and format counts.
 * Each test opens a fresh window and disposes of all windows afterwards.
 */
package org.obmelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obmelio.GuiHelper.click;
import static org.obmelio.GuiHelper.clickLater;
import static org.obmelio.GuiHelper.findAll;
import static org.obmelio.GuiHelper.onEdt;
import static org.obmelio.GuiHelper.waitUntil;
import static org.obmelio.GuiHelper.window;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainWindowTest {

	private TFxGUI gui;

	@BeforeEach
	void start() throws Exception {
		gui = GuiHelper.start();
	}

	@AfterEach
	void close() throws Exception {
		GuiHelper.close();
	}

	@Test
	void opensWithItsTabsMenusAndConsole() throws Exception {
		List<String> tabs = onEdt(() -> {
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < gui.mainTabs.getTabCount(); i++) titles.add(gui.mainTabs.getTitleAt(i));
			return titles;
		});
		assertEquals(List.of("Console", "Data", "Template", "Snippets", "IP Calc"), tabs);
		List<String> menus = onEdt(() -> {
			List<String> texts = new ArrayList<>();
			for (Component menu : gui.frame.getJMenuBar().getComponents()) texts.add(((JMenu) menu).getText());
			return texts;
		});
		assertEquals(List.of("File", "Bookmarks", "Edit", "Generate", "Options", "Help"), menus);
		assertTrue(onEdt(() -> gui.frame.isShowing() && gui.frame.getTitle().equals("ObmeLio")));

		// Text printed to System.out appears in the console area.
		System.out.println("to the console");
		waitUntil(() -> gui.consoleArea.getText().contains("to the console\n"));
	}

	@Test
	void aboutShowsVersionAndBuild() throws Exception {
		clickLater(gui, "Help", "About");
		AboutDialog about = window(AboutDialog.class, "About ObmeLio");
		List<String> texts = onEdt(() -> {
			List<String> labels = new ArrayList<>();
			for (JLabel label : findAll(about, JLabel.class)) labels.add(label.getText());
			about.dispose();
			return labels;
		});
		assertTrue(texts.contains("Version 3.0.2"), texts.toString());
		assertTrue(texts.stream().anyMatch(text -> text.startsWith("[Build 19027 / ")), texts.toString());
	}

	@Test
	void fontGoesToEveryTextArea() throws Exception {
		clickLater(gui, "Options", "Font...");
		FontDialog dialog = window(FontDialog.class, "Select Font");
		// The family stays the one preselected, which must be a fixed-width font with letters.
		onEdt(() -> {
			// The second combo box holds the sizes.
			findAll(dialog, JComboBox.class).get(1).setSelectedItem(14);
			return null;
		});
		click(dialog, "OK");
		waitUntil(() -> gui.templateArea.getFont().getSize() == 14);
		Font font = gui.inputFont;
		// The same Font object is given to the data, shared, console and output areas.
		assertEquals(List.of(font, font, font, font), onEdt(() -> List.of(gui.dataArea.getFont(), gui.sharedArea.getFont(), gui.consoleArea.getFont(), gui.outputArea.getFont())));
		FontMetrics metrics = gui.templateArea.getFontMetrics(font);
		// -1 means the font can show all three characters.
		assertEquals(-1, font.canDisplayUpTo("Wm0"), font.getFamily());
		// An i as wide as an m shows that the font is fixed-width.
		assertEquals(metrics.charWidth('i'), metrics.charWidth('m'), font.getFamily());
	}

	@Test
	void messagesBreakAtSpacesWithinEightyCharacters() {
		String word = "x".repeat(90);
		// "a " repeated 50 times is 100 characters. Forty a's with their spaces make a
		// 79-character first line and the other ten go on the next line. The 90-character word has
		// no space, so it stays on a line of its own, and the empty line is kept.
		String message = TFxGUI.formatMessage("a ".repeat(50) + word + " b\n\nc");
		for (String line : message.split("\n")) assertTrue(line.length() <= 80 || line.equals(word), line);
		assertEquals(("a ".repeat(40).trim() + "\n" + "a ".repeat(10).trim() + "\n" + word + "\nb\n\nc"), message);
		// Digits are grouped in threes with commas.
		assertEquals("18,446,744,073,709,551,616", TFxGUI.formatCount("18446744073709551616"));
	}
}
