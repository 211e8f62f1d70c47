/*
 * Tests template output generation end to end through the GUI. Each test writes a data template
 * with data, an optional group-by column, named snippets and a template, opens it, and starts
 * Generate Output from the menu. It then reads the new output tab's text area, the dialog behind
 * that tab and the console. The ~NOPROMPT snippet lets generation run without a test answering the
 * prompt. Every test gets a fresh main window whose stored external library list is emptied. The
 * five fixed tabs take indexes 0 to 4, so the first output tab lands at index 5.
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
import static org.obmelio.GuiHelper.later;
import static org.obmelio.GuiHelper.onEdt;
import static org.obmelio.GuiHelper.waitUntil;
import static org.obmelio.GuiHelper.window;

import java.awt.Container;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.text.Highlighter.Highlight;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateOutputTest {

	/**
	 * Three rows: hosts a and b in site LON, and c in site PAR.
	 */
	private static final String DATA = "site,host,ip\nLON,a,10.0.0.1\nLON,b,10.0.0.2\nPAR,c,10.0.0.3";

	/**
	 * Each test gets its own folder for test.dt and the files the save tests write.
	 */
	@TempDir
	Path folder;
	private TFxGUI gui;

	@BeforeEach
	void start() throws Exception {
		gui = GuiHelper.start();
		// Clears the libraries that externalLibrariesAreLoadedAndFailuresReported stores, both in
		// preferences and in memory, so the broken library's load error does not reach the console
		// of other tests.
		gui.preferences.remove("jslibs_ext");
		gui.savedExternalLibs.clear();
	}

	@AfterEach
	void close() throws Exception {
		// Disposes the main window and any dialog a failed test left open.
		GuiHelper.close();
	}

	private void load(String groupBy, String template, String... snippets) throws Exception {
		GuiHelper.load(gui, folder, DATA, groupBy, template, snippets);
	}

	private JTextArea generate() throws Exception {
		return GuiHelper.generate(gui);
	}

	@Test
	void rendersEachRowIntoItsGroup() throws Exception {
		load("site", "<IF (obmelio.group_start)>\nfirst of <<SITE>>\n</IF>\nhost <<HOST>> next <?= ip(\"<<IP>>\", 1) ?>\n"
				+ "<FOR x = [1 TO 3]>\nfor {{x}}\n</FOR>\n"
				+ "<? for (var i = 0; i < 2; i++) { println(\"loop \" + i); } add_output_mutation(\"MUTATE\", \"mutated\"); ?>\nMUTATE\n"
				+ "<IF (obmelio.group_end)>\nlast of <<SITE>>\n</IF>",
				"~FILTER", "host != c", "~HEADER", "header of <<HOST>>", "~NOPROMPT", "");
		JTextArea output = generate();
		String text = onEdt(output::getText);
		String row = "host %s next %s\nfor 1\nfor 2\nfor 3\nloop 0\nloop 1\n\nmutated";
		assertEquals("header of a\nfirst of LON\n" + String.format(row, "a", "10.0.0.2") + "\nheader of b\n" + String.format(row, "b", "10.0.0.3") + "\nlast of LON\n", text);
		// The first generation is named Output 1 and its tab is selected.
		assertEquals("Output 1", onEdt(() -> gui.mainTabs.getTitleAt(5)));
		assertEquals(5, (int) onEdt(() -> gui.mainTabs.getSelectedIndex()));
		// The counter is 2 after one generation.
		assertEquals(2, gui.outputCount);
		GenerateOutputDialog dialog = dialog();
		assertEquals("LON", onEdt(() -> dialog.groupCombo.getItemAt(0)));
		assertEquals(1, (int) onEdt(() -> dialog.groupCombo.getItemCount()));
		// The counts are taken after the filter, so the PAR row is not counted.
		assertTrue(onEdt(() -> dialog.infoLabel.getText()).startsWith("2 rows, 1 groups, "));
		assertTrue(onEdt(() -> gui.consoleArea.getText()).startsWith("[Generating \"Output 1\" at "));
	}

	private GenerateOutputDialog dialog() throws Exception {
		// The output tab's Save button has the GenerateOutputDialog as its first action listener,
		// which is how the test reaches the dialog.
		return (GenerateOutputDialog) onEdt(() -> find((Container) gui.mainTabs.getComponentAt(5), JButton.class, button -> "Save".equals(button.getText())).getActionListeners()[0]);
	}

	@Test
	void groupNamesListItemsHeightsAndFilterLinesKeepTheirMeaning() throws Exception {
		// The group column's name contains a backslash. SORT host DESC orders the rows c, b, a, so
		// PAR comes before LON, and group_start is true for c and for b. The unnumbered
		// GROUP=extra block comes before the one marked [2] in the extra group. The FOR list keeps
		// $5 and a\b as written.
		GuiHelper.load(gui, folder, "s\\ite,host\nLON,a\nLON,b\nPAR,c\nPAR,d", "s\\ite",
				"<GROUP=extra>[2]\nend <<HOST>>\n</GROUP>\n<GROUP=extra>\nstart <<HOST>>\n</GROUP>\n"
				+ "<<HOST>> <?= obmelio.group_start ?>\n<FOR p = [$5, a\\b]>\n{{p}}\n</FOR>",
				"~FILTER", "SORT host DESC\nSORT s\\ite\nhost != d", "~NOPROMPT", "");
		generate();
		GenerateOutputDialog dialog = dialog();
		assertEquals("{extra=start c\nstart b\nstart a\nend c\nend b\nend a, PAR=c true\n$5\na\\b, LON=b true\n$5\na\\b\na false\n$5\na\\b}",
				onEdt(() -> String.valueOf(dialog.data.groupOutput)));
		// Only the first SORT line counts; the second one is logged as an error and ignored.
		assertTrue(onEdt(() -> gui.consoleArea.getText()).contains("ERROR: Ignoring multiple sort by criteria 's\\ite' - using previous"));
	}

	@Test
	void sortPutsNumbersInOrderBeforeText() throws Exception {
		// In the German locale the decimal separator is a comma. Here d, b and a still sort as 2,
		// 9.5 and 10.5, c comes next, and the text a sorts before B.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			GuiHelper.load(gui, folder, "host,size\na,10.5\nb,9.5\nc,15-1\nd,2\ne,B\nf,a", null, "<<HOST>>", "~FILTER", "SORT size", "~NOPROMPT", "");
			assertEquals("d\nb\na\nc\nf\ne\n", onEdt(generate()::getText));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void curlGetsThePageAndGivesUpOnAStalledServer() throws Exception {
		// Port 0 on loopback lets the system pick a free port, which is read back when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// /stall sleeps 3000 ms, well past the 500 ms timeout given to curl.
			if (exchange.getRequestURI().getPath().equals("/stall")) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("pong".getBytes());
			exchange.close();
		});
		server.start();
		try {
			String url = "\"http://127.0.0.1:" + server.getAddress().getPort();
			// The first curl call returns the page body pong, and the stalled call renders as 1.
			GuiHelper.load(gui, folder, "host\na", null, "<?= obmelio.http.curl(" + url + "/page\", \"\", false, 500) ?> <?= obmelio.http.curl(" + url + "/stall\", \"\", false, 500) ?>", "~NOPROMPT", "");
			assertEquals("pong 1\n", onEdt(generate()::getText));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void unknownNamesAndScriptErrorsAreReported() throws Exception {
		// Unknown placeholders are left in the output as they are. The script fails only on row 2,
		// so that row's script text stays in the output.
		load(null, "<<HOST>> <<NOSUCH>>\n<? if (obmelio.row == 2) nosuchfunction(); ?>", "~NOPROMPT", "");
		JTextArea output = generate();
		String text = onEdt(output::getText);
		assertTrue(text.startsWith("a <<NOSUCH>>\nb <<NOSUCH>>\n<? if (obmelio.row == 2) nosuchfunction(); ?>\nc <<NOSUCH>>"), text);
		List<String> marked = onEdt(() -> {
			List<String> marks = new ArrayList<>();
			// Collects the text under each highlight in the output area.
			for (Highlight mark : output.getHighlighter().getHighlights()) marks.add(text.substring(mark.getStartOffset(), mark.getEndOffset()));
			return marks;
		});
		assertEquals(List.of("<<NOSUCH>>", "<<NOSUCH>>", "<<NOSUCH>>"), marked);
		String console = onEdt(() -> gui.consoleArea.getText());
		assertTrue(console.contains("\n[Row 2] <? if (obmelio.row == 2) nosuchfunction(); ?>\n[ScriptException <102>]: \"nosuchfunction\" is not defined"), console);
		assertTrue(console.contains("\nWARNING: Unknown name <<NOSUCH>>\n"), console);
		// The failure also sets the window's error flag.
		assertTrue(gui.hadError);
	}

	@Test
	void cancelEndsAnEndlessScript() throws Exception {
		// A script with no end, so generation runs until it is cancelled.
		load(null, "<? while (true) { } ?>", "~NOPROMPT", "");
		clickLater(gui, "Generate", "Generate Output...");
		GenerateOutputDialog dialog = window(GenerateOutputDialog.class, "Generating Output...");
		// Gives the script time to start before Cancel is pressed.
		Thread.sleep(300);
		click(dialog, "Cancel");
		waitUntil(() -> !dialog.isShowing() && gui.consoleArea.getText().contains("[Generation cancelled]"));
		waitUntil(() -> !dialog.data.enabled);
		assertEquals("Cancelled", dialog.data.lastError);
		// A cancelled generation adds no output tab, and the Data tab that load selected is the
		// one showing afterwards.
		assertEquals(5, (int) onEdt(() -> gui.mainTabs.getTabCount()));
		assertEquals(1, (int) onEdt(() -> gui.mainTabs.getSelectedIndex()));
	}

	@Test
	void dataWithoutRowsIsRefused() throws Exception {
		onEdt(() -> {
			// A header row with no data rows.
			gui.dataArea.setText("site,host");
			return null;
		});
		clickLater(gui, "Generate", "Generate Output...");
		assertEquals("The data must have a header row and at least one data row", answer("Error", "OK"));
		assertEquals(5, (int) onEdt(() -> gui.mainTabs.getTabCount()));
	}

	@Test
	void savesCombinesAndCompressesTheGroups() throws Exception {
		// Group LON holds a and b, and group PAR holds c. The output area shows the first group.
		load("site", "<<HOST>>", "~NOPROMPT", "");
		JTextArea output = generate();
		GenerateOutputDialog dialog = dialog();
		assertEquals("a\nb\n", onEdt(output::getText));
		// Saved files use the platform line separator, not the \n of the output area.
		String newline = System.lineSeparator();

		File saved = folder.resolve("saved").toFile();
		later(() -> dialog.saveItem.doClick());
		chooseFile(saved);
		// Saving adds .txt to the chosen name.
		File savedTxt = new File(saved.getPath() + ".txt");
		waitUntil(savedTxt::isFile);
		assertEquals("a" + newline + "b" + newline, Files.readString(savedTxt.toPath()));

		File combined = folder.resolve("combined.txt").toFile();
		later(() -> dialog.combineItem.doClick());
		chooseFile(combined);
		waitUntil(combined::isFile);
		// Both groups are written one after the other, with three empty lines between LON and PAR.
		assertEquals(String.join(newline, "a", "b", "", "", "", "c", ""), Files.readString(combined.toPath()));

		File zip = folder.resolve("groups").toFile();
		later(() -> dialog.compressItem.doClick());
		chooseFile(zip);
		File zipFile = new File(zip.getPath() + ".zip");
		waitUntil(zipFile::isFile);
		try (ZipFile archive = new ZipFile(zipFile)) {
			// One entry per group, named after the group and in group order. PAR.txt holds c with
			// no trailing newline.
			assertEquals(List.of("LON.txt", "PAR.txt"), archive.stream().map(entry -> entry.getName()).toList());
			assertEquals("c", new String(archive.getInputStream(archive.getEntry("PAR.txt")).readAllBytes()));
		}
	}

	@Test
	void externalLibrariesAreLoadedAndFailuresReported() throws Exception {
		Path good = Files.writeString(folder.resolve("good.js"), "function shout(text) { return String(text).toUpperCase() + \"!\"; }");
		// A syntax error, so this library fails when it is loaded.
		Path broken = Files.writeString(folder.resolve("broken.js"), "function (");
		// Each library is added through the dialog's + button and the file chooser, then confirmed
		// with OK.
		for (Path library : List.of(good, broken)) {
			clickLater(gui, "Options", "JavaScript Libraries...");
			JsLibrariesDialog dialog = window(JsLibrariesDialog.class, "JavaScript Libraries");
			later(() -> find(dialog, JButton.class, button -> "+".equals(button.getText())).doClick());
			chooseFile(library.toFile());
			click(dialog, "OK");
		}
		// The added libraries are stored in preferences.
		assertTrue(gui.preferences.get("jslibs_ext", null) != null);
		load(null, "<?= shout(\"<<HOST>>\") ?>", "~NOPROMPT", "");
		JTextArea output = generate();
		// shout comes from good.js, which loaded despite the broken library.
		assertEquals("A!\nB!\nC!\n", onEdt(output::getText));
		String console = onEdt(() -> gui.consoleArea.getText());
		assertTrue(console.contains("ERROR: JavaScript library '" + broken + "' failed to load"), console);
		// Only the failing library is named on the console.
		assertFalse(console.contains("good.js"), console);
	}
}
