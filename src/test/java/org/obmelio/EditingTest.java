/*
 * Checks editing in the main window's text areas: undo grouping, paste, Replace All with regex and
 * selection limits, the context menu's text and HTML copy, and the output's double-click copy
 * modes. key and type run the Swing actions that key bindings name directly on the event thread
 * instead of posting key events, so no focus is needed. Each test starts a new GUI and closes it
 * after; the system clipboard is overwritten along the way.
 */
package org.obmelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.obmelio.GuiHelper.answer;
import static org.obmelio.GuiHelper.clickLater;
import static org.obmelio.GuiHelper.findAll;
import static org.obmelio.GuiHelper.later;
import static org.obmelio.GuiHelper.onEdt;
import static org.obmelio.GuiHelper.waitUntil;
import static org.obmelio.GuiHelper.window;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditingTest {

	@TempDir
	Path folder;
	private TFxGUI gui;
	private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

	@BeforeEach
	void start() throws Exception {
		gui = GuiHelper.start();
	}

	@AfterEach
	void close() throws Exception {
		GuiHelper.close();
	}

	/**
	 * Does what the key does in the component: the action its key bindings name. (Key events
	 * themselves go to the focus owner, which a window without a window manager may not get.)
	 */
	private static void key(JComponent component, int code, int modifiers) throws Exception {
		onEdt(() -> {
			// The component must bind the keystroke in its focused input map; otherwise the lookup
			// gives no action and the call fails.
			Object name = component.getInputMap().get(KeyStroke.getKeyStroke(code, modifiers));
			component.getActionMap().get(name).actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, null));
			return null;
		});
	}

	/** Types the text as the keymap's default action types each character. */
	private static void type(JTextComponent component, String text) throws Exception {
		for (char c : text.toCharArray()) {
			onEdt(() -> {
				// The keymap's default action inserts the action command as typed text, one
				// character per call, just as separate key presses would.
				component.getKeymap().getDefaultAction().actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, String.valueOf(c)));
				return null;
			});
		}
	}

	private static void ctrl(JComponent component, int code) throws Exception {
		key(component, code, InputEvent.CTRL_DOWN_MASK);
	}

	private static String text(JTextArea area) throws Exception {
		return onEdt(area::getText);
	}

	@Test
	void undoAndRedoFollowTheTyping() throws Exception {
		JTextArea area = gui.templateArea;
		type(area, "abc");
		key(area, KeyEvent.VK_BACK_SPACE, 0);
		// Typing "abc" then backspace leaves "ab"; the two undos below show the typing as one step
		// and the deletion as another.
		assertEquals("ab", text(area));
		// A deletion after typing is an undo step of its own; the typing merges into one.
		ctrl(area, KeyEvent.VK_Z);
		assertEquals("abc", text(area));
		ctrl(area, KeyEvent.VK_Z);
		assertEquals("", text(area));
		ctrl(area, KeyEvent.VK_Y);
		assertEquals("abc", text(area));
		// Edits more than a second apart are separate steps.
		Thread.sleep(1100);
		type(area, "d");
		ctrl(area, KeyEvent.VK_Z);
		assertEquals("abc", text(area));

		// Each snippet keeps its own history, and the Edit menu undoes in the selected tab's editor.
		GuiHelper.load(gui, folder, "a,b\n1,2", null, "", "one", "1", "two", "2");
		onEdt(() -> {
			gui.mainTabs.setSelectedIndex(3);
			gui.snippetSelector.setSelectedItem("one");
			return null;
		});
		type(gui.sharedArea, "x");
		onEdt(() -> {
			gui.snippetSelector.setSelectedItem("two");
			return null;
		});
		type(gui.sharedArea, "y");
		// Typing into the shared editor writes straight into options, and "y" lands before "2"
		// because the caret starts at 0.
		assertEquals("y2", gui.options.get("two"));
		clickLater(gui, "Edit", "Undo");
		// Edit > Undo acts on the snippet now shown, so only "two" reverts.
		waitUntil(() -> gui.options.get("two").equals("2"));
		onEdt(() -> {
			gui.snippetSelector.setSelectedItem("one");
			return null;
		});
		ctrl(gui.sharedArea, KeyEvent.VK_Z);
		// "one" keeps its own history: its "x1" undoes to "1" after the other snippet was undone.
		assertEquals("1", text(gui.sharedArea));
	}

	@Test
	void pasteIsOneUndoStep() throws Exception {
		JTextArea area = gui.dataArea;
		type(area, "head");
		onEdt(() -> {
			area.select(0, 2);
			// With "he" selected, the pasted CRLF and CR endings both become \n, so "head" turns
			// into "one\ntwo\nthree" followed by "ad".
			clipboard.setContents(new StringSelection("one\r\ntwo\rthree"), null);
			return null;
		});
		ctrl(area, KeyEvent.VK_V);
		assertEquals("one\ntwo\nthreead", text(area));
		ctrl(area, KeyEvent.VK_Z);
		// One undo restores "head", so removing the selection and inserting the paste form a
		// single step.
		assertEquals("head", text(area));
	}

	private FindReplaceDialog find(String search, String replacement) throws Exception {
		clickLater(gui, "Edit", "Find...");
		FindReplaceDialog dialog = window(FindReplaceDialog.class, "Find and Replace");
		onEdt(() -> {
			((JComboBox<?>) findAll(dialog, JComboBox.class).get(0)).getEditor().setItem(search);
			// The replacement field is the first text field that is not the combo's own editor.
			findAll(dialog, JTextField.class).stream().filter(field -> !(field.getParent() instanceof JComboBox)).findFirst().get().setText(replacement);
			return null;
		});
		replaceAll(dialog);
		return dialog;
	}

	private static void replaceAll(FindReplaceDialog dialog) {
		// Queued, because Replace All answers with a message dialog that the caller then
		// dismisses.
		later(() -> GuiHelper.find(dialog, AbstractButton.class, button -> "Replace All".equals(button.getText())).doClick());
	}

	@Test
	void replaceAllTakesARegexAndIsUndoneInOneStep() throws Exception {
		onEdt(() -> {
			gui.templateArea.setText("host a\nhost b\nHOST c");
			gui.mainTabs.setSelectedIndex(2);
			return null;
		});
		find("h(o)st", "H$1ST");
		// The match ignores case: "HOST c" counts as the third occurrence, but with group 1 = "O"
		// its replacement "HOST" leaves it unchanged.
		assertEquals("Successfully replaced 3 occurrence(s).", answer("Information", "OK"));
		assertEquals("HoST a\nHoST b\nHOST c", text(gui.templateArea));
		ctrl(gui.templateArea, KeyEvent.VK_Z);
		assertEquals("host a\nhost b\nHOST c", text(gui.templateArea));
		find("h(o)st", "$5");
		// A replacement naming a missing group fails as a whole and changes nothing.
		assertEquals("Failed to replace - No group 5", answer("Error", "OK"));
		assertEquals("host a\nhost b\nHOST c", text(gui.templateArea));

		// With Regular Expression off, $ in the replacement is literal, and typing undoes as before.
		FindReplaceDialog replace = window(FindReplaceDialog.class, "Find and Replace");
		onEdt(() -> {
			gui.templateArea.setText("a.b x a.b");
			GuiHelper.find(replace, AbstractButton.class, button -> "Options".equals(button.getText())).doClick();
			((JCheckBoxMenuItem) ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getComponent(0)).doClick();
			return null;
		});
		find("a.b", "US$");
		assertEquals("Successfully replaced 2 occurrence(s).", answer("Information", "OK"));
		// Literally, "a.b" matches only itself and "US$" is inserted as written.
		assertEquals("US$ x US$", text(gui.templateArea));
		ctrl(gui.templateArea, KeyEvent.VK_Z);
		assertEquals("a.b x a.b", text(gui.templateArea));
		type(gui.templateArea, "z");
		ctrl(gui.templateArea, KeyEvent.VK_Z);
		// Undoing the "z" leaves the text as it was after the first undo, so the replace and undo
		// did not merge with later typing.
		assertEquals("a.b x a.b", text(gui.templateArea));

		// A read-only area only finds.
		onEdt(() -> {
			gui.showFindDialog(gui.consoleArea);
			return null;
		});
		FindReplaceDialog dialog = window(FindReplaceDialog.class, "Find");
		// The console area gets a dialog titled "Find" with Replace All disabled.
		assertFalse(onEdt(() -> GuiHelper.find(dialog, AbstractButton.class, button -> "Replace All".equals(button.getText())).isEnabled()));
	}

	@Test
	void replaceAllKeepsToTheSelection() throws Exception {
		onEdt(() -> {
			gui.dataArea.setText("a,a\na,a");
			// The selection "a,a" covers only the first line, so only two of the four a's are
			// replaced.
			gui.dataArea.select(0, 3);
			gui.mainTabs.setSelectedIndex(1);
			return null;
		});
		find("a", "b");
		assertEquals("Successfully replaced 2 occurrence(s).", answer("Information", "OK"));
		assertEquals("b,b\na,a", text(gui.dataArea));

		// ^ matches at line starts only, also in a selection that starts mid-line.
		onEdt(() -> {
			gui.dataArea.setText("ab,ab\nab");
			// In "ab,ab\nab" the selection 3 to 8 is "ab\nab"; offset 3 is mid-line, so ^a matches
			// only at offset 6.
			gui.dataArea.select(3, 8);
			return null;
		});
		FindReplaceDialog dialog = find("^a", "X");
		assertEquals("Successfully replaced 1 occurrence(s).", answer("Information", "OK"));
		assertEquals("ab,ab\nXb", text(gui.dataArea));

		// Text cut or added while the dialog stays open is searched as it is then.
		onEdt(() -> {
			gui.dataArea.setText("a");
			return null;
		});
		replaceAll(dialog);
		// Text changed under an open dialog raises a confirmation first, answered Yes here.
		answer("Confirmation", "Yes");
		assertEquals("Successfully replaced 1 occurrence(s).", answer("Information", "OK"));
		onEdt(() -> {
			gui.dataArea.setText("a\na");
			return null;
		});
		replaceAll(dialog);
		// The second run asks nothing and searches the new text, replacing both a's.
		assertEquals("Successfully replaced 2 occurrence(s).", answer("Information", "OK"));
		assertEquals("X\nX", text(gui.dataArea));
	}

	/** Right-clicks the area at the offset and gives the context menu that opens. */
	private JPopupMenu rightClick(JTextArea area, int offset) throws Exception {
		onEdt(() -> {
			Rectangle at = area.modelToView(offset);
			// A button-3 press flagged as popup trigger, one pixel inside the character's box,
			// opens the context menu.
			area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, at.x + 1, at.y + 1, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		// The shown menu is the one of the layered pane's popup menus that is currently showing.
		return onEdt(() -> findAll(gui.frame.getLayeredPane(), JPopupMenu.class).stream().filter(JPopupMenu::isShowing).findFirst().get());
	}

	private static void choose(JPopupMenu menu, String item) throws Exception {
		onEdt(() -> {
			GuiHelper.find(menu, JMenuItem.class, menuItem -> item.equals(menuItem.getText())).doClick();
			return null;
		});
	}

	@Test
	void contextMenuCopiesTextAndHtml() throws Exception {
		onEdt(() -> {
			gui.mainTabs.setSelectedIndex(1);
			gui.dataArea.setText("site,host\nLON,<a>");
			// "site,host\n" is 10 characters, so 10 to 17 selects "LON,<a>".
			gui.dataArea.select(10, 17);
			return null;
		});
		// Offset 12 lies inside the selection, so the selection survives the right-click.
		JPopupMenu menu = rightClick(gui.dataArea, 12);
		List<String> items = new ArrayList<>();
		for (JMenuItem item : findAll(menu, JMenuItem.class)) items.add(item.getText());
		assertEquals(List.of("Undo", "Redo", "Cut", "Copy", "Paste", "Select All", "Find..."), items);
		choose(menu, "Copy");
		Transferable copied = onEdt(() -> clipboard.getContents(null));
		assertEquals("LON,<a>", copied.getTransferData(DataFlavor.stringFlavor));
		// The HTML flavor wraps the text in pre and escapes the angle brackets.
		assertEquals("<pre>LON,&lt;a&gt;</pre>", copied.getTransferData(new DataFlavor("text/html; class=java.lang.String")));

		// A click outside the selection moves the caret there first.
		choose(rightClick(gui.dataArea, 2), "Cut");
		assertEquals("site,host\nLON,<a>", text(gui.dataArea));
		// The click at 2 cleared the selection, so Cut removed nothing and the caret sits at 2.
		assertEquals(2, (int) onEdt(() -> gui.dataArea.getCaretPosition()));
	}

	@Test
	void copyModesCopyTheWordOrLineDoubleClicked() throws Exception {
		// The output becomes "alpha beta gamma", one line with three words.
		GuiHelper.load(gui, folder, "name\nalpha", null, "<<NAME>> beta gamma", "~NOPROMPT", "");
		JTextArea output = GuiHelper.generate(gui);
		// Slots 0 to 2 hold what each mode copied; slot 3 is overwritten on each pass and ends
		// with the highlight count after the last mode.
		String[] copied = new String[4];
		String[] modes = { "Copy Mode Word", "Copy Mode Line", "Copy Mode Off" };
		for (int i = 0; i < modes.length; i++) {
			choose(rightClick(output, 0), modes[i]);
			onEdt(() -> {
				// The clipboard is reset each time, so a mode that copies nothing leaves "before".
				clipboard.setContents(new StringSelection("before"), null);
				// Offset 8 falls inside "beta", which spans offsets 6 to 9.
				Rectangle at = output.modelToView(8);
				output.dispatchEvent(new MouseEvent(output, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, at.x + 1, at.y + 1, 0, false));
				// A move, then a press with click count 2, makes the double-click that the copy
				// mode reacts to.
				output.dispatchEvent(new MouseEvent(output, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, at.x + 1, at.y + 1, 2, false, MouseEvent.BUTTON1));
				return null;
			});
			copied[i] = (String) onEdt(() -> clipboard.getData(DataFlavor.stringFlavor));
			copied[3] = String.valueOf(onEdt(() -> output.getHighlighter().getHighlights().length));
		}
		// Word copies "beta", Line the whole line, Off nothing, and no highlight remains once
		// copying is off.
		assertEquals(List.of("beta", "alpha beta gamma", "before", "0"), List.of(copied));
	}
}
