package org.obmelio;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Drives the program from a test thread. Modal dialogs block the call that opens them, so such
 * calls go through later(), and the test answers the dialog once window() has found it.
 */
final class GuiHelper {

	static TFxGUI start() throws Exception {
		return onEdt(TFxGUI::new);
	}

	/** Disposes every window, the main window and any dialog a failed test left open. */
	static void close() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows()) window.dispose();
			return null;
		});
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	static void later(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	static void waitUntil(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) fail("condition not met in time");
			Thread.sleep(50);
		}
	}

	static JMenuItem menuItem(TFxGUI gui, String menuText, String itemText) {
		for (Component menu : gui.frame.getJMenuBar().getComponents()) {
			if (((JMenu) menu).getText().equals(menuText)) {
				for (Component item : ((JMenu) menu).getMenuComponents()) {
					if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(itemText)) return (JMenuItem) item;
				}
			}
		}
		throw new AssertionError("no menu item " + menuText + " > " + itemText);
	}

	/** Clicks a menu item whose action may open a modal dialog. */
	static void clickLater(TFxGUI gui, String menuText, String itemText) {
		later(() -> menuItem(gui, menuText, itemText).doClick());
	}

	/** The showing window of the type, with the title unless that is null. */
	static <T extends Window> T window(Class<T> type, String title) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T found = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (type.isInstance(window) && window.isShowing() && (title == null || title.equals(((Dialog) window).getTitle()))) return type.cast(window);
				}
				return null;
			});
			if (found != null) return found;
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + type.getSimpleName() + " '" + title + "'");
	}

	static <T> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : root.getComponents()) {
			if (type.isInstance(component)) found.add(type.cast(component));
			if (component instanceof Container) found.addAll(findAll((Container) component, type));
		}
		return found;
	}

	static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		for (T component : findAll(root, type)) if (test.test(component)) return component;
		throw new AssertionError("no " + type.getSimpleName() + " found");
	}

	static void click(Container root, String text) throws Exception {
		onEdt(() -> {
			find(root, AbstractButton.class, button -> text.equals(button.getText())).doClick();
			return null;
		});
	}

	/** Waits for the option pane with the title, presses the button and gives its message. */
	static String answer(String title, String button) throws Exception {
		Dialog dialog = window(Dialog.class, title);
		String message = onEdt(() -> String.valueOf(find(dialog, JOptionPane.class, pane -> true).getMessage()));
		click(dialog, button);
		return message;
	}

	/** Waits for a file chooser and approves the file. */
	static void chooseFile(File file) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			JFileChooser chooser = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && !findAll(window, JFileChooser.class).isEmpty()) return findAll(window, JFileChooser.class).get(0);
				}
				return null;
			});
			if (chooser != null) {
				onEdt(() -> {
					chooser.setSelectedFile(file);
					chooser.approveSelection();
					return null;
				});
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file chooser");
	}

	/** Opens a DataTemplate holding the data, Group By, the snippets (name, text, ...) and template. */
	static void load(TFxGUI gui, Path folder, String data, String groupBy, String template, String... snippets) throws Exception {
		StringBuilder text = new StringBuilder("<templatefx:data>\n" + data + "\n</templatefx:data>\n");
		if (groupBy != null) text.append("<templatefx:group_by=" + groupBy + "/>\n");
		for (int i = 0; i < snippets.length; i += 2) text.append("<templatefx:snippet=" + snippets[i] + ">\n" + snippets[i + 1] + "\n</templatefx:snippet>\n");
		text.append("<templatefx:template>\n" + template + "\n</templatefx:template>\n");
		File file = folder.resolve("test.dt").toFile();
		Files.writeString(file.toPath(), text);
		onEdt(() -> {
			gui.openFile(file);
			gui.mainTabs.setSelectedIndex(1);
			return null;
		});
	}

	/** Generates with the ~NOPROMPT snippet, which presses OK, and gives the new tab's output area. */
	static JTextArea generate(TFxGUI gui) throws Exception {
		int tabs = onEdt(() -> gui.mainTabs.getTabCount());
		clickLater(gui, "Generate", "Generate Output...");
		waitUntil(() -> gui.mainTabs.getTabCount() == tabs + 1);
		return onEdt(() -> findAll((Container) gui.mainTabs.getComponentAt(tabs), JTextArea.class).get(0));
	}
}
