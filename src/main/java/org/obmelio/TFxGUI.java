/*
 * Builds the application's Swing window and ties its editors, menus and helpers together. The
 * constructor collects fixed-width font families, restores bookmarks and library maps from
 * Preferences, and builds the Console, Data, Template, Snippets and IP Calc tabs. It then loads a
 * JavaScript engine, builds the menus and sends System.out and System.err into the console.
 * Opening a .dt file reads it as UTF-8, decrypts a <base64> body with a password when one is
 * present, and splits the text with the renderer's patterns into data, Group By names, snippets
 * and template; saving writes the same tags back, encrypted while a password is set. Snippet
 * documents and the options map stay in step through the DocumentListener callbacks, generating
 * output builds a TemplateData from them, and IP Calc queries run on a CalcWorker.
 */
package org.obmelio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter.DefaultHighlightPainter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.Highlighter.HighlightPainter;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Utilities;

/**
 * The main window: the Console, Data, Template, Snippets and IP Calc tabs, one tab per generated
 * output, and the menus that keep a DataTemplate (.dt) file and generate its output.
 */
public final class TFxGUI implements DocumentListener {

	JFrame frame;
	// No icon ships with the program; every user checks for null.
	URL iconUrl = null;
	/**
	 * The look and feel's label font, read once in the constructor.
	 */
	Font baseFont;
	/**
	 * Supplies the patterns that split .dt files and find unresolved names, plus the JavaScript
	 * prelude and resource path loaded into the IP Calc engine.
	 */
	TemplateRenderer renderer = new TemplateRenderer();

	/**
	 * Tabs are added in the order Console 0, Data 1, Template 2, Snippets 3, IP Calc 4; the Edit
	 * menu's Undo and Redo rely on indices 1 to 3.
	 */
	JTabbedPane mainTabs;
	// One past the index of the IP Calc tab.
	int calcTabIndex;

	/**
	 * sharedArea is one editor whose document showSnippet swaps per snippet; outputArea is the
	 * read-only IP Calc result area.
	 */
	JTextArea dataArea, templateArea, sharedArea, consoleArea, outputArea, inputArea;
	/**
	 * Each is registered as its document's undoable edit listener; loadTemplate discards both
	 * histories after loading.
	 */
	MergingUndoManager dataUndoManager, templateUndoManager;
	/**
	 * Keyed by snippet name, in step with snippetDocuments; pasteText picks the one for the
	 * selected snippet.
	 */
	HashMap<String, MergingUndoManager> snippetUndoManagers = new HashMap<>();
	JComboBox<String> snippetSelector;
	// The snippets, name to text; names starting with '~' are options read elsewhere.
	TreeMap<String, String> options = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Lists the header names of the data's first line; its selection is the Group By saved and
	 * passed to generation.
	 */
	ValueCountList valueList;
	/**
	 * Shows how many Group By names are selected.
	 */
	JLabel countLabel;

	/**
	 * True while the user keeps the console scrolled up; appendConsoleText then leaves the caret
	 * where it is.
	 */
	boolean consoleScrollLock = false;
	JCheckBoxMenuItem clearConsoleItem;
	int highlightStart = 0;
	HighlightPainter headerPainter = new DefaultHighlightPainter(new Color(0xC8DCF0));
	HighlightPainter highlightPainter = new DefaultHighlightPainter(new Color(0xC8DCF0));
	HighlightPainter networkPainter = new DefaultHighlightPainter(new Color(0xD2F0C8));
	/**
	 * Set by generateOutput to the tab that was selected when generation started.
	 */
	int previousTabIndex = 0;
	boolean hadError = false;
	int outputCount = 1;

	JComboBox<String> queryCombo;
	JCheckBox useServerCheck, searchDomainsCheck;
	JTextField serverField, searchDomainsField;
	JPanel contentPane;
	/**
	 * Stays null when the JavaScript engine could not be set up in the constructor.
	 */
	Invocable scriptEngine;
	/**
	 * Joined with line breaks by Copy Results; a LinkedHashSet keeps insertion order and drops
	 * duplicates.
	 */
	LinkedHashSet<String> resultSet = new LinkedHashSet<>();
	/**
	 * Joined with line breaks by Copy Ranges and Copy Output Lines.
	 */
	ArrayList<String> allRanges = new ArrayList<>(), allOutputLines = new ArrayList<>();

	/**
	 * Editable areas get the white background, read-only areas the off-white one.
	 */
	Color inputBackground = Color.WHITE, outputBackground = new Color(0xF4F4F0);
	/**
	 * Both fonts start as the same object; the Font dialog sets both to the chosen font.
	 */
	Font inputFont = new Font(Font.MONOSPACED, Font.PLAIN, 12), outputFont = inputFont;
	/**
	 * Filled in the constructor with the families that pass the fixed-width test.
	 */
	ArrayList<String> fontNames = new ArrayList<>();
	/**
	 * The platform's menu shortcut mask, used for every Ctrl or Command accelerator built here.
	 */
	@SuppressWarnings("deprecation")
	int shortcutModifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	/**
	 * Matches text that starts, after optional whitespace, with <!DOCTYPE html or <html, in any
	 * letter case.
	 */
	Pattern htmlPattern = Pattern.compile("\\A\\s*<(?:!DOCTYPE\\s+html|html)", Pattern.CASE_INSENSITIVE);
	/**
	 * lastDirectory seeds the file choosers and is updated after each open and save; templateFile
	 * is null for a new, unsaved template.
	 */
	File lastDirectory = null, templateFile = null;
	/**
	 * Backing store for bookmarks and library maps, one node for this package under the user's
	 * preferences.
	 */
	Preferences preferences = Preferences.userNodeForPackage(TFxGUI.class);
	/**
	 * Bookmark name to absolute path, kept sorted by name, which is the order refreshBookmarks
	 * lists them in.
	 */
	TreeMap<String, String> bookmarks;
	/**
	 * Restored from the jslibs_ext and jslibs_int preference keys; empty maps when absent or
	 * unreadable.
	 */
	LinkedHashMap savedExternalLibs, savedInternalLibs;
	// The compiled libraries by name, built by TemplateWorker and reset by JsLibrariesDialog.
	LinkedHashMap<String, CompiledScript> compiledCache = null;

	/**
	 * Amber fill for the word or line targeted in copy mode.
	 */
	private static final HighlightPainter copyPainter = new DefaultHighlightPainter(new Color(0xFFE08A));
	/**
	 * Pink fill for <<NAME>> placeholders left unresolved.
	 */
	private HighlightPainter namePainter = new DefaultHighlightPainter(new Color(0xFFC8C8));
	/**
	 * One document per snippet name, swapped into sharedArea by showSnippet.
	 */
	private HashMap<String, Document> snippetDocuments = new HashMap<>();
	/**
	 * Shown, read-only, in the snippet editor while no snippet is selected.
	 */
	private Document noSnippetDocument = newDocument("Snippet");
	/**
	 * Created on first use and then reused, with only its target changed.
	 */
	private FindReplaceDialog findDialog = null;
	/**
	 * Saved by setFrameCursor and put back by restoreCursor; a second setFrameCursor before
	 * restoreCursor overwrites the saved cursor.
	 */
	private Cursor previousCursor = null;
	/**
	 * The most recently started IP Calc worker, which Escape cancels.
	 */
	private CalcWorker calcWorker = null;
	// The password and key size later saves are encrypted with; null while not encrypted.
	private String password = null;
	/**
	 * AES key size in bits for the next encrypted save; 0 while not encrypted.
	 */
	private int keyBits = 0;
	/**
	 * Its first item is Add Bookmark; refreshBookmarks keeps that item and rebuilds everything
	 * after it.
	 */
	private JMenu bookmarksMenu;
	private JMenuItem addBookmarkItem, decryptItem;

	/**
	 * Matches any non-empty string made of the letters of "aggregate" in that order, each
	 * optional, such as "a", "agg" or "aggregate", optionally followed by whitespace and 0, 1 or
	 * 2; the lookahead rules out the empty string.
	 */
	private static final String AGGREGATE_QUERY = "(?i)(?=.{1})a?g?g?r?e?g?a?t?e?(?:\\s+[0-2])?";
	/**
	 * Printed into the IP Calc output for a help or usage query.
	 */
	private static final String USAGE = "Usage:\n"
			+ "  <address>[/<bits>|/<netmask>| <netmask>]   address, network, hosts and neighbours\n"
			+ "  <network> /<bits>                          every /bits subnet of the network\n"
			+ "  <network> <count>/<bits>                   count /bits subnets, the rest as large as fits\n"
			+ "  <first address> - <last address>           the CIDRs covering the range\n"
			+ "  aggregate [0|1|2]                          aggregate a list: 0 no gaps, 1 show gaps, 2 fill gaps\n"
			+ "  <n>x<n>x...<hosts|/bits> [<address>]       subnet layout, with the ranges from the address\n"
			+ "  nslookup <name|address|network> [/regex/]  DNS look-up, reverse for addresses and networks\n"
			+ "  nslookup <type> <name>                     DNS look-up of a record type (a, mx, txt, * ...)\n"
			+ "  help | usage                               this text\n";

	/**
	 * The window is built on the event dispatch thread, as Swing requires.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(TFxGUI::new);
	}

	/**
	 * Order matters: buildMenus must run before refreshBookmarks, setTemplateFile and
	 * setEncryption, which use the menu items it creates.
	 */
	TFxGUI() {
		baseFont = UIManager.getFont("Label.font");
		// Used only to obtain FontMetrics for the fixed-width test below.
		JLabel measure = new JLabel();
		// Fixed-width families with plain letters and digits: a symbol font has none of them, or
		// draws symbols of differing widths in their place.
		String sample = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
			Font font = new Font(family, Font.PLAIN, 12);
			FontMetrics metrics = measure.getFontMetrics(font);
			// canDisplayUpTo returns -1 only when every sample character has a glyph; each width
			// is then compared with that of 'W', so a proportional family whose 'i' is narrower
			// than its 'W' is left out.
			if (font.canDisplayUpTo(sample) == -1 && sample.chars().allMatch(c -> metrics.charWidth(c) == metrics.charWidth('W'))) fontNames.add(family);
		}
		// The casts are unchecked; on a missing or unreadable key loadPreference hands back the
		// empty fallback map.
		bookmarks = (TreeMap<String, String>) loadPreference("bookmarks", new TreeMap<String, String>());
		savedExternalLibs = (LinkedHashMap) loadPreference("jslibs_ext", new LinkedHashMap());
		savedInternalLibs = (LinkedHashMap) loadPreference("jslibs_int", new LinkedHashMap());

		frame = new JFrame("ObmeLio");
		// Closing the window ends the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		contentPane = (JPanel) frame.getContentPane();
		mainTabs = new JTabbedPane();
		contentPane.add(mainTabs, BorderLayout.CENTER);

		// A null target makes the console read-only with the output font and background.
		consoleArea = newArea("Console", null);
		JScrollPane consoleScroll = new JScrollPane(consoleArea);
		JScrollBar consoleBar = consoleScroll.getVerticalScrollBar();
		// The console follows new text unless the user keeps it scrolled up.
		consoleBar.addAdjustmentListener(event -> {
			// Only drags (value adjusting) update the lock: with value 500, visible 300 and
			// maximum 1000 the bar is above the bottom and the lock is set, while at value 700 the
			// sum reaches 1000 and the lock clears.
			if (event.getValueIsAdjusting()) consoleScrollLock = consoleBar.getValue() + consoleBar.getVisibleAmount() < consoleBar.getMaximum();
		});
		// Wheel scrolling does not mark the value as adjusting, so it is checked here with the
		// same test.
		consoleScroll.addMouseWheelListener(event -> consoleScrollLock = consoleBar.getValue() + consoleBar.getVisibleAmount() < consoleBar.getMaximum());
		mainTabs.addTab("Console", consoleScroll);

		dataArea = newArea("Data", "Data");
		dataArea.getDocument().addUndoableEditListener(dataUndoManager = new MergingUndoManager(this));
		// Makes every edit of the data re-read the header line into the Group By list.
		dataArea.getDocument().addDocumentListener(this);
		valueList = new ValueCountList(this);
		countLabel = new JLabel("0");
		JScrollPane listScroll = new JScrollPane(valueList);
		// Width fixed at 160 pixels; the zero height lets BorderLayout stretch the list.
		listScroll.setPreferredSize(new Dimension(160, 0));
		JPanel countPanel = new JPanel(new BorderLayout());
		countPanel.add(new JLabel("Selected: "), BorderLayout.WEST);
		countPanel.add(countLabel, BorderLayout.CENTER);
		JPanel groupPanel = new JPanel(new BorderLayout(0, 3));
		groupPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		groupPanel.add(new JLabel("Group By:"), BorderLayout.NORTH);
		groupPanel.add(listScroll, BorderLayout.CENTER);
		groupPanel.add(countPanel, BorderLayout.SOUTH);
		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.add(new JScrollPane(dataArea), BorderLayout.CENTER);
		dataPanel.add(groupPanel, BorderLayout.EAST);
		mainTabs.addTab("Data", dataPanel);

		// The template has its own undo history but no document listener, so its edits trigger no
		// refresh.
		templateArea = newArea("Template", "Template");
		templateArea.getDocument().addUndoableEditListener(templateUndoManager = new MergingUndoManager(this));
		mainTabs.addTab("Template", new JScrollPane(templateArea));

		// Id "Snippet" with target "Snippets": the document id drives the find and context-menu
		// logic, the target picks the EditAction history.
		sharedArea = newArea("Snippet", "Snippets");
		snippetSelector = new JComboBox<>();
		// Each selection change swaps the chosen snippet's document into the editor.
		snippetSelector.addActionListener(event -> showSnippet());
		JButton addButton = new JButton("+"), removeButton = new JButton("-");
		addButton.setToolTipText("Add Snippet");
		addButton.addActionListener(event -> {
			// A null result is taken as a cancelled dialog.
			String name = new InputDialog(this, "Snippet Name:", 1).result;
			if (name == null) return;
			// options compares names ignoring case, so an existing "Foo" also blocks adding "foo".
			if (options.containsKey(name)) {
				JOptionPane.showMessageDialog(frame, formatMessage("Snippet '" + name + "' already exists."), "Error", JOptionPane.ERROR_MESSAGE);
			} else if (name.matches("(?s).*\\s.*")) {
				// The .dt file's snippet tag (renderer.snippetPattern) reads names without whitespace.
				JOptionPane.showMessageDialog(frame, formatMessage("Snippet name '" + name + "' must not contain whitespace."), "Error", JOptionPane.ERROR_MESSAGE);
			} else {
				// addSnippet also selects the new snippet, showing it in the editor.
				addSnippet(name, "");
			}
		});
		removeButton.setToolTipText("Remove Snippet");
		// removeSnippet returns at once when nothing is selected.
		removeButton.addActionListener(event -> removeSnippet((String) snippetSelector.getSelectedItem()));
		JPanel snippetBar = new JPanel(new BorderLayout(3, 0));
		snippetBar.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		snippetBar.add(new JLabel("Snippet:"), BorderLayout.WEST);
		snippetBar.add(snippetSelector, BorderLayout.CENTER);
		JPanel snippetButtons = new JPanel(new BorderLayout());
		snippetButtons.add(addButton, BorderLayout.WEST);
		snippetButtons.add(removeButton, BorderLayout.EAST);
		snippetBar.add(snippetButtons, BorderLayout.EAST);
		JPanel snippetPanel = new JPanel(new BorderLayout());
		snippetPanel.add(snippetBar, BorderLayout.NORTH);
		snippetPanel.add(new JScrollPane(sharedArea), BorderLayout.CENTER);
		mainTabs.addTab("Snippets", snippetPanel);
		// With no snippets yet this installs the read-only placeholder document.
		showSnippet();

		// Id "Calc" gives this area's context menu the Copy Results, Copy Ranges and Copy Output
		// Lines items.
		outputArea = newArea("Calc", null);
		queryCombo = new JComboBox<>();
		queryCombo.setEditable(true);
		// Pressing Enter in the query editor runs the query.
		queryCombo.getEditor().addActionListener(event -> runQuery());
		useServerCheck = new JCheckBox("DNS Server");
		serverField = new JTextField(14);
		serverField.setEnabled(false);
		// Each field is enabled only while its checkbox is ticked.
		useServerCheck.addActionListener(event -> serverField.setEnabled(useServerCheck.isSelected()));
		searchDomainsCheck = new JCheckBox("Search Domains");
		searchDomainsField = new JTextField(14);
		searchDomainsField.setEnabled(false);
		searchDomainsCheck.addActionListener(event -> searchDomainsField.setEnabled(searchDomainsCheck.isSelected()));
		JPanel settingsPanel = new JPanel();
		settingsPanel.add(useServerCheck);
		settingsPanel.add(serverField);
		settingsPanel.add(searchDomainsCheck);
		settingsPanel.add(searchDomainsField);
		JPanel queryPanel = new JPanel(new BorderLayout(3, 0));
		queryPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));
		queryPanel.add(new JLabel("Query:"), BorderLayout.WEST);
		queryPanel.add(queryCombo, BorderLayout.CENTER);
		queryPanel.add(settingsPanel, BorderLayout.EAST);
		JPanel calcPanel = new JPanel(new BorderLayout());
		calcPanel.add(queryPanel, BorderLayout.NORTH);
		calcPanel.add(new JScrollPane(outputArea), BorderLayout.CENTER);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work anywhere in the focused window, not only when
		// the panel itself has focus.
		calcPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
		// cancel(true) on the running worker may interrupt its thread; with no worker started
		// nothing happens.
		calcPanel.getActionMap().put("ESCAPE", new ListenerAction(this, event -> {
			if (calcWorker != null) calcWorker.cancel(true);
		}));
		mainTabs.addTab("IP Calc", calcPanel);
		// The tab count right after adding, 5 here, one past the IP Calc index 4.
		calcTabIndex = mainTabs.getTabCount();
		// The HTML label shows the IP Calc tab title in bold.
		mainTabs.setTabComponentAt(calcTabIndex - 1, new JLabel("<html><body><b>IP Calc</b></body></html>"));

		try {
			// getEngineByName returns null when no JavaScript engine is installed; the eval below
			// then throws and the catch leaves scriptEngine null.
			ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
			// The prelude is evaluated before the first resource script, which is read as UTF-8
			// from the classpath.
			engine.eval(renderer.jsPrelude);
			engine.eval(new InputStreamReader(TFxGUI.class.getResourceAsStream(renderer.jsResources[0]), StandardCharsets.UTF_8));
			scriptEngine = (Invocable) engine;
		} catch (Exception e) {
			e.printStackTrace();
		}

		buildMenus();
		refreshBookmarks();
		setTemplateFile(null);
		// Starts unencrypted, which also disables the Decrypt item.
		setEncryption(null, 0);

		try {
			// Auto-flushing UTF-8 stream; from here on output and error text, stack traces
			// included, appear in the console tab.
			PrintStream console = new PrintStream(new ConsoleOutputStream(this), true, "UTF-8");
			System.setOut(console);
			System.setErr(console);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Opens at 1000 by 700 pixels, centred on the screen.
		frame.setSize(1000, 700);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private void buildMenus() {
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = menuBar.add(new JMenu("File"));
		addMenuItem(menu, "New", KeyEvent.VK_N, event -> newTemplate());
		// A cancelled chooser leaves lastDirectory and the loaded template unchanged.
		addMenuItem(menu, "Open...", KeyEvent.VK_O, event -> {
			JFileChooser chooser = new JFileChooser(lastDirectory);
			chooser.setFileFilter(new DataTemplateFilter(this));
			chooser.setDialogTitle("Open DataTemplate");
			if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				lastDirectory = chooser.getCurrentDirectory();
				openFile(chooser.getSelectedFile());
			}
		});
		// Save asks for a name only when no file has been set yet.
		addMenuItem(menu, "Save", KeyEvent.VK_S, event -> saveTemplate(false));
		addMenuItem(menu, "Save As...", 0, event -> saveTemplate(true));
		menu.addSeparator();
		// Only stores the password and key size; the file is written encrypted at the next save.
		addMenuItem(menu, "Encrypt...", 0, event -> {
			PasswordDialog dialog = new PasswordDialog(this, true);
			if (dialog.password != null) setEncryption(dialog.password, dialog.keyBits);
		});
		decryptItem = addMenuItem(menu, "Decrypt...", 0, event -> {
			PasswordDialog dialog = new PasswordDialog(this, false);
			if (dialog.password == null) return;
			// The current password must be entered again; a match drops encryption so the next
			// save is plain text.
			if (dialog.password.equals(password)) {
				setEncryption(null, 0);
			} else {
				JOptionPane.showMessageDialog(frame, formatMessage("Incorrect password."), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		menu.addSeparator();
		addMenuItem(menu, "Exit", 0, event -> System.exit(0));

		bookmarksMenu = menuBar.add(new JMenu("Bookmarks"));
		// Reads templateFile, which setTemplateFile keeps non-null whenever this item is enabled.
		addBookmarkItem = addMenuItem(bookmarksMenu, "Add Bookmark...", 0, event -> new BookmarkDialog(this, templateFile.getName(), templateFile.getAbsolutePath()));

		menu = menuBar.add(new JMenu("Edit"));
		// Undo and Redo act only on tabs 1 to 3, mapped by tab - 1 into the array, so tab 2 gives
		// "Template"; other tabs ignore them.
		for (String action : new String[] { "Undo", "Redo" }) {
			addMenuItem(menu, action, action.equals("Undo") ? KeyEvent.VK_Z : KeyEvent.VK_Y, event -> {
				int tab = mainTabs.getSelectedIndex();
				if (tab >= 1 && tab <= 3) new EditAction(this, action, new String[] { "Data", "Template", "Snippets" }[tab - 1]).actionPerformed(event);
			});
		}
		// Targets the first text area found in the selected tab, such as outputArea on IP Calc,
		// since its query field is not a JTextArea.
		addMenuItem(menu, "Find...", KeyEvent.VK_F, event -> showFindDialog(textAreas((Container) mainTabs.getSelectedComponent()).get(0)));

		menu = menuBar.add(new JMenu("Generate"));
		// F5 with no modifier, set after the fact because addMenuItem only adds shortcut-modifier
		// accelerators.
		addMenuItem(menu, "Generate Output...", 0, event -> generateOutput()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

		menu = menuBar.add(new JMenu("Options"));
		addMenuItem(menu, "Font...", 0, event -> {
			FontDialog dialog = new FontDialog(this);
			if (dialog.selectedFont != null) {
				inputFont = outputFont = new Font(dialog.selectedFont, Font.PLAIN, dialog.selectedSize);
				// The chosen font goes to every text area in the window, read-only ones included.
				for (JTextArea area : textAreas(contentPane)) area.setFont(inputFont);
			}
		});
		addMenuItem(menu, "JavaScript Libraries...", 0, event -> new JsLibrariesDialog(this));
		// JMenu.add returns a plain JMenuItem, hence the cast back.
		clearConsoleItem = (JCheckBoxMenuItem) menu.add(new JCheckBoxMenuItem("Clear Console on Generate"));

		menu = menuBar.add(new JMenu("Help"));
		addMenuItem(menu, "About", 0, event -> new AboutDialog(this));
		frame.setJMenuBar(menuBar);
	}

	/**
	 * A key of 0 means no accelerator; the item is returned so callers can keep it or change it.
	 */
	private JMenuItem addMenuItem(JMenu menu, String text, int key, ActionListener listener) {
		JMenuItem item = menu.add(new JMenuItem(text));
		if (key != 0) item.setAccelerator(KeyStroke.getKeyStroke(key, shortcutModifier));
		item.addActionListener(listener);
		return item;
	}

	/**
	 * A text area whose document carries the id, start and end properties that FindReplaceDialog
	 * reads. An editor (target not null) takes its undo, redo and paste from EditAction; a
	 * read-only area has the output background.
	 */
	private JTextArea newArea(String id, String target) {
		// Each area gets its own fresh document carrying the find properties.
		JTextArea area = new JTextArea(newDocument(id));
		area.setFont(target == null ? outputFont : inputFont);
		area.setBackground(target == null ? outputBackground : inputBackground);
		area.setMargin(new Insets(5, 5, 5, 5));
		area.setEditable(target != null);
		// Find is bound on every area, read-only ones included.
		area.getActionMap().put("Find", new EditAction(this, "Find", target));
		area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutModifier), "Find");
		if (target != null) {
			// Replaces Swing's default paste so pastes go through EditAction.
			area.getActionMap().put("paste-from-clipboard", new EditAction(this, "Paste", target));
			area.getActionMap().put("Undo", new EditAction(this, "Undo", target));
			area.getActionMap().put("Redo", new EditAction(this, "Redo", target));
			area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutModifier), "Undo");
			area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcutModifier), "Redo");
		}
		area.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				if (SwingUtilities.isRightMouseButton(event)) {
					// The menu is built anew on each right click, so it reflects the area's
					// current editability and document.
					createContextMenu(TFxGUI.this, area, new CaretAction(TFxGUI.this, area, event.getPoint())).show(area, event.getX(), event.getY());
				}
			}
		});
		return area;
	}

	/**
	 * start and end begin at 0; FindReplaceDialog reads them later.
	 */
	private static Document newDocument(String id) {
		Document document = new PlainDocument();
		document.putProperty("id", id);
		document.putProperty("start", 0);
		document.putProperty("end", 0);
		return document;
	}

	/** Every text area inside the container, in component order. */
	private static List<JTextArea> textAreas(Container container) {
		ArrayList<JTextArea> areas = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (component instanceof JTextArea) areas.add((JTextArea) component);
			else if (component instanceof Container) areas.addAll(textAreas((Container) component));
		}
		return areas;
	}

	/**
	 * Base64 text decoded, then Java-deserialized; any failure prints the trace and returns the
	 * fallback.
	 */
	private Object loadPreference(String key, Object fallback) {
		String encoded = preferences.get(key, null);
		if (encoded == null) return fallback;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)))) {
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return fallback;
		}
	}

	/** Stores the object Java-serialized as Base64: 0 saved, -1 too long for Preferences, -2 failed. */
	int savePreference(String key, Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			String encoded = Base64.getEncoder().encodeToString(bytes.toByteArray());
			// MAX_VALUE_LENGTH is 8192 characters and Base64 yields 4 characters per 3 bytes, so
			// 6144 serialized bytes give exactly 8192 and fit, while 6145 give 8196 and return -1.
			if (encoded.length() > Preferences.MAX_VALUE_LENGTH) return -1;
			preferences.put(key, encoded);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
	}

	// ---- Console

	static void appendConsoleText(TFxGUI gui, String text) {
		Runnable append = () -> {
			gui.consoleArea.append(text);
			if (!gui.consoleScrollLock) gui.consoleArea.setCaretPosition(gui.consoleArea.getDocument().getLength());
		};
		if (SwingUtilities.isEventDispatchThread()) append.run();
		else SwingUtilities.invokeLater(append);
	}

	// ---- Static helpers

	static void setMinimumButtonWidth(JButton button, int width) {
		Dimension size = button.getPreferredSize();
		if (size.width < width) {
			size.width = width;
			button.setPreferredSize(size);
		}
	}

	/** Breaks a message into lines of at most 80 characters at spaces; longer words stay whole. */
	static String formatMessage(String message) {
		StringBuilder text = new StringBuilder();
		for (String line : message.split("\n", -1)) {
			// The regex takes up to 80 characters that end at spaces or at the line end; a longer
			// word cannot match from its start, so its first characters stay unmatched and it
			// comes out whole. Empty lines keep their line break.
			text.append(line.isEmpty() ? "\n" : line.replaceAll("(.{1,80})(?: +|$)", "$1\n"));
		}
		// Drops the line break added after the last line; an empty message comes back empty.
		return text.substring(0, text.length() - 1);
	}

	/** Digit grouping: "18446744073709551616" gives "18,446,744,073,709,551,616". */
	static String formatCount(String number) {
		// BigInteger throws NumberFormatException when the string is not a whole number; Locale.US
		// fixes the comma separator.
		return String.format(Locale.US, "%,d", new BigInteger(number));
	}

	void setFrameCursor(int type) {
		previousCursor = frame.getCursor();
		frame.setCursor(Cursor.getPredefinedCursor(type));
	}

	void restoreCursor() {
		frame.setCursor(previousCursor);
	}

	// ---- DataTemplate files

	private void setTemplateFile(File file) {
		templateFile = file;
		frame.setTitle(file == null ? "ObmeLio" : "ObmeLio - " + file.getName());
		addBookmarkItem.setEnabled(file != null);
	}

	/**
	 * The Decrypt item is enabled only while a password is set.
	 */
	private void setEncryption(String newPassword, int newKeyBits) {
		password = newPassword;
		keyBits = newKeyBits;
		decryptItem.setEnabled(password != null);
	}

	/**
	 * Loads empty content, then clears encryption and the file so the next save asks for a name.
	 */
	private void newTemplate() {
		loadTemplate("", new ArrayList<>(), new LinkedHashMap<>(), "");
		setEncryption(null, 0);
		setTemplateFile(null);
	}

	/** Replaces the data, Group By, snippets and template, and starts the undo histories anew. */
	private void loadTemplate(String data, List<String> groupBy, Map<String, String> snippets, String template) {
		dataArea.setText(data);
		templateArea.setText(template);
		// Iterates over a copy because removeSnippet removes from snippetDocuments.
		for (String name : new ArrayList<>(snippetDocuments.keySet())) removeSnippet(name);
		for (Map.Entry<String, String> snippet : snippets.entrySet()) addSnippet(snippet.getKey(), snippet.getValue());
		// addSnippet selects each snippet as it is added, leaving the last one shown; this goes
		// back to the first.
		if (!snippets.isEmpty()) snippetSelector.setSelectedIndex(0);
		// Runs after the data text is set so the header line is read from the new data, with the
		// given names selected.
		refreshGroupBy(groupBy);
		// Discarding after the setText calls keeps the load itself off the undo histories.
		dataUndoManager.discardAllEdits();
		templateUndoManager.discardAllEdits();
		dataArea.setCaretPosition(0);
		templateArea.setCaretPosition(0);
	}

	void openFile(File file) {
		String text, filePassword = null;
		int fileBits = 0;
		try {
			// The whole file is read and decoded as UTF-8 before any parsing.
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, formatMessage("Failed to open file - " + e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Group 1 of the renderer's Base64 pattern holds the encrypted body.
		Matcher matcher = renderer.base64Pattern.matcher(text);
		if (matcher.find()) {
			PasswordDialog dialog = new PasswordDialog(this, false);
			if (dialog.password == null) return;
			try {
				byte[] raw = Base64.getDecoder().decode(matcher.group(1));
				text = decrypt(raw, dialog.password);
				filePassword = dialog.password;
				// The first byte stores the key length in bytes, so 32 gives 256 bits and later
				// saves keep that key size.
				fileBits = raw[0] * 8;
			} catch (Exception e) {
				JOptionPane.showMessageDialog(frame, formatMessage("Failed to decrypt the DataTemplate - the password is wrong or the file is damaged."), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// The data and template blocks end with the line break before their closing tag.
		String data = (matcher = renderer.dataBlockPattern.matcher(text)).find() ? matcher.group(1).replaceFirst("\\r?\\n$", "") : "";
		// Names split at commas with surrounding whitespace, so "Host , Port" gives Host and Port;
		// no tag gives an empty list.
		List<String> groupBy = (matcher = renderer.groupByPattern.matcher(text)).find() ? Arrays.asList(matcher.group(1).split("\\s*,\\s*")) : new ArrayList<>();
		LinkedHashMap<String, String> snippets = new LinkedHashMap<>();
		// Snippets keep file order; a name given twice keeps its first position with the last
		// text.
		for (matcher = renderer.snippetPattern.matcher(text); matcher.find();) snippets.put(matcher.group(1), matcher.group(2));
		String template = (matcher = renderer.templatePattern.matcher(text)).find() ? matcher.group(1).replaceFirst("\\r?\\n$", "") : "";
		loadTemplate(data, groupBy, snippets, template);
		setEncryption(filePassword, fileBits);
		// The file's folder becomes the starting folder for the next dialog.
		lastDirectory = file.getAbsoluteFile().getParentFile();
		setTemplateFile(file);
	}

	private void saveTemplate(boolean askName) {
		File file = templateFile;
		if (askName || file == null) {
			DtSaveFileChooser chooser = new DtSaveFileChooser(this, lastDirectory);
			chooser.setFileFilter(new DataTemplateFilter(this));
			chooser.setDialogTitle("Save DataTemplate");
			if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
			lastDirectory = chooser.getCurrentDirectory();
			file = chooser.getSelectedFile();
		}
		// One line break goes after the data before the closing tag, which openFile strips, so
		// text survives a save and reopen unchanged.
		StringBuilder text = new StringBuilder("<templatefx:data>\n").append(dataArea.getText()).append("\n</templatefx:data>\n");
		List<String> groupBy = valueList.getSelectedValuesList();
		// The group_by tag is written only when names are selected.
		if (!groupBy.isEmpty()) text.append("<templatefx:group_by=").append(String.join(",", groupBy)).append("/>\n");
		// Snippets are written in options order, alphabetical ignoring case.
		for (Map.Entry<String, String> snippet : options.entrySet()) {
			text.append("<templatefx:snippet=").append(snippet.getKey()).append(">\n").append(snippet.getValue()).append("\n</templatefx:snippet>\n");
		}
		text.append("<templatefx:template>\n").append(templateArea.getText()).append("\n</templatefx:template>\n");
		try {
			// When encrypted, the whole tagged text is replaced by one <base64> element holding
			// the encrypt output.
			String content = password == null ? text.toString() : "<base64>" + Base64.getEncoder().encodeToString(encrypt(text.toString(), password, keyBits)) + "</base64>\n";
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
			// The current file changes only after a successful write.
			setTemplateFile(file);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, formatMessage("Failed to save the DataTemplate - " + e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** keyBits/8 as one byte, 16-byte salt, 16-byte IV, then the AES/CBC/PKCS5Padding text. */
	static byte[] encrypt(String text, String password, int keyBits) throws GeneralSecurityException {
		// A fresh random salt and IV on each save make the same text encrypt differently each
		// time.
		byte[] salt = new byte[16], iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt, keyBits), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// 33 is the header: 1 length byte, 16 salt bytes and 16 IV bytes; keyBits 256 stores the
		// byte 32.
		return ByteBuffer.allocate(33 + body.length).put((byte) (keyBits / 8)).put(salt).put(iv).put(body).array();
	}

	/** Throws when the password is wrong: the padding or the UTF-8 text does not come out right. */
	static String decrypt(byte[] raw, String password) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Salt is bytes 1 to 16, the IV bytes 17 to 32, and the key size comes from byte 0.
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, Arrays.copyOfRange(raw, 1, 17), raw[0] * 8), new IvParameterSpec(raw, 17, 16));
		// newDecoder reports malformed input by throwing instead of replacing it, so bytes from a
		// wrong key that slip past the padding check still fail.
		return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(cipher.doFinal(raw, 33, raw.length - 33))).toString();
	}

	private static SecretKeySpec deriveKey(String password, byte[] salt, int keyBits) throws GeneralSecurityException {
		// PBKDF2 with HMAC-SHA256 and 65536 iterations; the same password and salt always give the
		// same key.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, keyBits);
		return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
	}

	// ---- Bookmarks

	/** 0 when saved, -1 when too long for Preferences, -2 on any other failure. */
	int saveBookmarks() {
		// Stores the whole bookmark map under one preference key.
		return savePreference("bookmarks", bookmarks);
	}

	void refreshBookmarks() {
		while (bookmarksMenu.getItemCount() > 1) bookmarksMenu.remove(1);
		// The separator appears only when there is at least one bookmark.
		if (!bookmarks.isEmpty()) bookmarksMenu.addSeparator();
		for (Map.Entry<String, String> bookmark : bookmarks.entrySet()) {
			JMenuItem item = bookmarksMenu.add(new JMenuItem(bookmark.getKey()));
			item.setToolTipText(bookmark.getValue());
			item.addActionListener(event -> {
				File file = new File(bookmark.getValue());
				// The path is checked at click time, since the file may have moved since
				// bookmarking.
				if (file.isFile()) {
					openFile(file);
				} else {
					JOptionPane.showMessageDialog(frame, formatMessage("The DataTemplate '" + file + "' doesn't exist."), "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	// ---- Snippets and Group By

	private void addSnippet(String name, String text) {
		Document document = newDocument("Snippet");
		document.putProperty("name", name);
		try {
			// The text goes in before the listeners are attached, so it is neither an undo step
			// nor a change event; options gets it directly below.
			document.insertString(0, text, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		MergingUndoManager manager = new MergingUndoManager(this);
		document.addUndoableEditListener(manager);
		document.addDocumentListener(this);
		snippetDocuments.put(name, document);
		snippetUndoManagers.put(name, manager);
		options.put(name, text);
		snippetSelector.addItem(name);
		// Selecting the new name fires the selector's listener, which shows the new document.
		snippetSelector.setSelectedItem(name);
	}

	private void removeSnippet(String name) {
		if (name == null) return;
		snippetDocuments.remove(name);
		snippetUndoManagers.remove(name);
		options.remove(name);
		snippetSelector.removeItem(name);
	}

	/** Swaps the selected snippet's document into the snippet editor. */
	private void showSnippet() {
		String name = (String) snippetSelector.getSelectedItem();
		// Editable only when a real snippet is shown, never the placeholder.
		sharedArea.setDocument(name == null ? noSnippetDocument : snippetDocuments.get(name));
		sharedArea.setEditable(name != null);
	}

	/** Lists the header names of the data's first line, keeping the given names selected. */
	private void refreshGroupBy(List<?> selected) {
		// Takes the first non-empty line of the trimmed data.
		String first = dataArea.getText().trim().split("[\\r\\n]+", 2)[0];
		// Counts tabs and commas by length difference, so "a,b\tc" gives one of each.
		int tabs = first.length() - first.replace("\t", "").length(), commas = first.length() - first.replace(",", "").length();
		ArrayList<String> names = new ArrayList<>();
		// More tabs than commas splits on tabs, otherwise on commas, so a tie splits on commas; a
		// line with neither is a single name.
		for (String cell : (tabs == 0 && commas == 0) ? new String[] { first } : first.split(commas < tabs ? "\t" : ",")) {
			// Strips a trailing "**" or an "=" with everything after it, so "Port=80" gives "Port"
			// and "Host**" gives "Host".
			String name = cell.trim().replaceAll("\\*\\*$|\\s*=.*$", "");
			if (!name.isEmpty()) names.add(name);
		}
		valueList.setListData(names.toArray());
		// Reselects names ignoring case; a name listed twice has both rows selected.
		for (Object name : selected) {
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equalsIgnoreCase(name.toString())) valueList.addSelectionInterval(i, i);
			}
		}
		countLabel.setText(String.valueOf(valueList.getSelectedValuesList().size()));
	}

	@Override
	public final void insertUpdate(DocumentEvent event) {
		// Insertions and removals both go through changedUpdate.
		changedUpdate(event);
	}

	@Override
	public final void removeUpdate(DocumentEvent event) {
		changedUpdate(event);
	}

	/** The data document refreshes the Group By list; a snippet document updates options. */
	@Override
	public final void changedUpdate(DocumentEvent event) {
		Document document = event.getDocument();
		if (document == dataArea.getDocument()) {
			refreshGroupBy(valueList.getSelectedValuesList());
		} else {
			try {
				// Any other document is a snippet document; its whole text is copied into options
				// under its name on each edit.
				options.put((String) document.getProperty("name"), document.getText(0, document.getLength()));
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}

	// ---- Generate Output

	private void generateOutput() {
		previousTabIndex = mainTabs.getSelectedIndex();
		TemplateData data = new TemplateData(renderer);
		// Every snippet, the options included, becomes a template variable.
		data.variables.putAll(options);
		data.templateText = templateArea.getText();
		List<String> groupBy = valueList.getSelectedValuesList();
		// Group By names are uppercased, so "host" becomes "HOST".
		if (!groupBy.isEmpty()) data.headers = groupBy.stream().map(String::toUpperCase).toArray(String[]::new);
		try {
			// Parse errors are shown and stop generation before the output dialog opens.
			data.parseInput(dataArea.getText());
		} catch (TemplateException e) {
			JOptionPane.showMessageDialog(frame, formatMessage(e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		new GenerateOutputDialog(this, data);
	}

	/** Highlights each <<NAME>> left unresolved from the offset on. */
	void applyHighlighting(JTextArea area, int from, boolean clear) {
		Highlighter highlighter = area.getHighlighter();
		if (clear) highlighter.removeAllHighlights();
		Matcher matcher = renderer.angleVariablePattern.matcher(area.getText());
		// find(start) resets the matcher and searches from the offset; each next search begins at
		// the previous match end.
		for (int start = from; matcher.find(start); start = matcher.end()) {
			try {
				highlighter.addHighlight(matcher.start(), matcher.end(), namePainter);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
	}

	// ---- IP Calc

	private void runQuery() {
		String query = String.valueOf(queryCombo.getEditor().getItem()).trim();
		if (query.isEmpty()) return;
		// Keeps each query's output on a line of its own.
		if (!outputArea.getText().isEmpty() && !outputArea.getText().endsWith("\n")) outputArea.append("\n");
		if (query.matches("(?i)help|usage")) {
			outputArea.append(USAGE + "\n");
			// The help text is printed at once and the editor cleared; no worker runs.
			queryCombo.getEditor().setItem("");
			return;
		}
		String input = null;
		if (query.matches(AGGREGATE_QUERY)) {
			input = new InputDialog(this, "Addresses, networks and ranges (one a line):", 0).result;
			// Cancelling the list dialog drops the aggregate query.
			if (input == null) return;
		}
		// The query controls, the output area and the cursor are locked while the worker runs.
		queryCombo.setEnabled(false);
		useServerCheck.setEnabled(false);
		serverField.setEnabled(false);
		searchDomainsCheck.setEnabled(false);
		searchDomainsField.setEnabled(false);
		outputArea.setEnabled(false);
		contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		boolean lookup = !query.matches("(?i)[0-9a-f:\\. /]+") && query.matches("(?i)(?=.{1})n?s?l?o?o?k?u?p?\\s+\\S+.+");
		outputArea.append((lookup ? "Resolving" : "Calculating") + " (<ESC> to cancel)...\n");
		calcWorker = new CalcWorker(this, query, input);
		// The worker runs off the event thread, keeping the window responsive and Escape working.
		calcWorker.execute();
	}

	// ---- Editing

	void showFindDialog(JTextComponent component) {
		// The dialog is created once; later calls only retarget it and show it again.
		if (findDialog == null) {
			findDialog = new FindReplaceDialog(this, component);
		} else {
			findDialog.setTarget(component);
			findDialog.setVisible(true);
		}
	}

	/** Inserts the clipboard's text with "\n" line ends, as one undo step. */
	void pasteText(JTextArea area) {
		String text;
		try {
			// A clipboard without text, or any failure reading it, pastes nothing.
			text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return;
		}
		// Only Data, Template and the selected snippet have a history here; other areas paste
		// without one.
		MergingUndoManager manager = area == dataArea ? dataUndoManager : area == templateArea ? templateUndoManager : area == sharedArea ? snippetUndoManagers.get(snippetSelector.getSelectedItem()) : null;
		if (manager != null) manager.setKeepOpen(true, true);
		// Replacing CRLF and lone CR with LF turns "a\r\nb\rc" into "a\nb\nc".
		area.replaceSelection(text.replaceAll("\\r\\n?", "\n"));
		if (manager != null) manager.setKeepOpen(false, true);
	}

	/** Puts the text, and the same text HTML-escaped inside <pre>, on the clipboard. */
	private static void copyText(TFxGUI gui, String text) {
		if (text == null || text.isEmpty()) return;
		// The ampersand is escaped first so the entities added after it are not escaped twice.
		String html = "<pre>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "</pre>";
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new TextTransferable(gui, text, html), null);
	}

	static JPopupMenu createContextMenu(TFxGUI gui, JTextArea area, CaretAction caretAction) {
		JPopupMenu menu = new JPopupMenu();
		Object id = area.getDocument().getProperty("id");
		if (area.isEditable()) {
			menu.add("Undo").addActionListener(caretAction);
			menu.add("Redo").addActionListener(caretAction);
			menu.addSeparator();
			menu.add("Cut").addActionListener(caretAction);
		}
		menu.add("Copy").addActionListener(caretAction);
		if (area.isEditable()) menu.add("Paste").addActionListener(caretAction);
		menu.addSeparator();
		menu.add("Select All").addActionListener(caretAction);
		menu.add("Find...").addActionListener(caretAction);
		// Output documents carry a copy_mode property, and the item for the current mode is shown
		// checked.
		if ("Output".equals(id)) {
			menu.addSeparator();
			// copy_mode must be set on every Output document, or toString throws here.
			int mode = Integer.parseInt(area.getDocument().getProperty("copy_mode").toString());
			String[] modes = { "Copy Mode Off", "Copy Mode Word", "Copy Mode Line" };
			for (int i = 0; i < modes.length; i++) {
				menu.add(new JCheckBoxMenuItem(modes[i], mode == i)).addActionListener(caretAction);
			}
		} else if ("Calc".equals(id)) {
			menu.addSeparator();
			menu.add("Copy Results").addActionListener(caretAction);
			menu.add("Copy Ranges").addActionListener(caretAction);
			menu.add("Copy Output Lines").addActionListener(caretAction);
		}
		return menu;
	}

	/** Does a context menu item at the offset, which takes the caret unless it lies in the selection. */
	void performTextAction(ActionEvent event, JTextArea area, int offset) {
		// A click outside the selection moves the caret there; inside it keeps the selection; a
		// negative offset moves nothing.
		if (offset >= 0 && (offset < area.getSelectionStart() || offset > area.getSelectionEnd())) area.setCaretPosition(offset);
		String command = event.getActionCommand();
		Object id = area.getDocument().getProperty("id");
		if (command.equals("Undo") || command.equals("Redo")) {
			// Snippet documents use the "Snippets" history; others use their id, so Data stays
			// Data.
			new EditAction(this, command, "Snippet".equals(id) ? "Snippets" : String.valueOf(id)).actionPerformed(event);
		} else if (command.equals("Cut")) {
			copyText(this, area.getSelectedText());
			area.replaceSelection("");
		} else if (command.equals("Copy")) {
			copyText(this, area.getSelectedText());
		} else if (command.equals("Paste")) {
			pasteText(area);
		} else if (command.equals("Select All")) {
			area.selectAll();
		} else if (command.equals("Find...")) {
			showFindDialog(area);
		} else if (command.startsWith("Copy Mode ")) {
			// The text after "Copy Mode " gives 0, 1 or 2 for Off, Word or Line; the old mark is
			// then cleared.
			area.getDocument().putProperty("copy_mode", Arrays.asList("Off", "Word", "Line").indexOf(command.substring(10)));
			markRange(area, null);
		} else if (command.equals("Copy Results")) {
			copyText(this, String.join("\n", resultSet));
		} else if (command.equals("Copy Ranges")) {
			copyText(this, String.join("\n", allRanges));
		} else if (command.equals("Copy Output Lines")) {
			copyText(this, String.join("\n", allOutputLines));
		}
	}

	/** The word (mode 1) or the line without its line break (mode 2) at the offset, or null. */
	private static int[] copyRange(JTextArea area, int offset, int mode) {
		try {
			// Mode 1 takes the word bounds; any other mode takes the line.
			if (mode == 1) return new int[] { Utilities.getWordStart(area, offset), Utilities.getWordEnd(area, offset) };
			int line = area.getLineOfOffset(offset), start = area.getLineStartOffset(line), end = area.getLineEndOffset(line);
			// The line "abc\n" at 0 gives 0 to 3; a last line without a break keeps its end.
			return new int[] { start, end > start && area.getText(end - 1, 1).equals("\n") ? end - 1 : end };
		} catch (BadLocationException e) {
			return null;
		}
	}

	/** Marks the range in the area, replacing its previous mark; null only removes that. */
	private static void markRange(JTextArea area, int[] range) {
		Highlighter highlighter = area.getHighlighter();
		Object previous = area.getClientProperty("copy_mark");
		// The previous mark's tag is kept as the copy_mark client property, so one mark per area
		// is ever shown.
		if (previous != null) highlighter.removeHighlight(previous);
		Object mark = null;
		try {
			if (range != null) mark = highlighter.addHighlight(range[0], range[1], copyPainter);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		// A failed or null range leaves copy_mark null, so the next call removes nothing.
		area.putClientProperty("copy_mark", mark);
	}

	static void highlightWordAt(JTextArea area, int offset) {
		markRange(area, copyRange(area, offset, 1));
	}

	static void highlightLineAt(JTextArea area, int offset) {
		markRange(area, copyRange(area, offset, 2));
	}

	/** In copy mode 1 or 2, copies the word or line under the pointer and consumes the event. */
	static void handleDoubleClick(MouseEvent event, JTextArea area) {
		int mode = Integer.parseInt(area.getDocument().getProperty("copy_mode").toString());
		if (mode != 1 && mode != 2) return;
		// Converts the click point to a text offset, then to the word or line for the mode.
		int[] range = copyRange(area, area.viewToModel(event.getPoint()), mode);
		if (range != null) copyText(null, area.getText().substring(range[0], range[1]));
		// The event is consumed in copy modes even when no range was found.
		event.consume();
	}
}
