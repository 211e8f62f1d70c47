/*
 * Runs one output generation: a document-modal dialog asks for a label, then swaps the label field
 * for a progress bar while a TemplateWorker renders the data in the background. Pressing OK writes
 * a highlighted header into the main console, filters rows through the renderer on the event
 * thread, and starts the worker only if that returns rows. Worker progress reaches the bar through
 * a property listener. buildOutputPanel builds a read-only result viewer whose group combo loads
 * text from data.groupOutput and whose save menu writes one group, all groups combined, or a zip.
 * The Cancel button, Escape and the close box each call worker.cancel(true).
 */
package org.obmelio;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.Highlighter;

final class GenerateOutputDialog extends JDialog implements ActionListener, FocusListener, ItemListener, MouseListener, MouseMotionListener, WindowListener
{
	/**
	 * Rows returned by gui.renderer.filterRows; null means nothing matched or filtering threw, and
	 * then the worker is never started.
	 */
	String results[][];
	ExecutorService executor = null;
	JPanel controlPanel;
	JTextArea outputArea;
	JScrollPane outputScroll;
	JComboBox groupCombo;
	JButton browserButton, saveButton;
	JPopupMenu saveMenu;
	JMenuItem saveItem, combineItem, compressItem;
	JLabel nameLabel, infoLabel;
	JTextField nameField;
	private JProgressBar progressBar;
	private SwingWorker worker = null;
	private JButton okButton, cancelButton;
	private boolean pending = false;
	LinkedHashSet groupKeys;
	/**
	 * Set by itemStateChanged from whichever group was selected last, and used by the zip export
	 * to pick .html or .txt for every entry at once.
	 */
	boolean htmlOutput = false;
	TemplateData data = null;
	long startTime;
	final TFxGUI mainGui;

	/**
	 * The worker is created before the dialog is shown, so the Escape, Cancel and close paths
	 * always have a worker to cancel. Because the dialog is document-modal, setVisible(true) at
	 * the end blocks until it is hidden.
	 */
	GenerateOutputDialog(final TFxGUI gui, TemplateData data)
	{
		super(gui.frame, "Generate Output", ModalityType.DOCUMENT_MODAL);
		mainGui = gui;
		this.data = data;
		// A minimum height of 0 leaves the height to pack().
		setMinimumSize(new Dimension(300, 0));
		setResizable(false);

		GridBagConstraints g = new GridBagConstraints();
		setLayout(new GridBagLayout());

		nameLabel = new JLabel("Label:");
		g.anchor = GridBagConstraints.LINE_START;
		g.insets = new Insets(15, 15, 0, 15);
		g.fill = GridBagConstraints.BOTH;
		g.gridy = 0;
		g.weightx = 1;
		g.weighty = 0;
		add(nameLabel, g);

		// The default label counts runs, e.g. "Output 3" when mainGui.outputCount is 3.
		nameField = new JTextField("Output " + mainGui.outputCount);
		nameField.addActionListener(this);
		g.insets = new Insets(3, 15, 3, 15);
		g.gridy = 1;
		add(nameField, g);

		// Not added yet; pressing OK puts it into nameField's grid cell.
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());

		g.anchor = GridBagConstraints.CENTER;
		g.fill = GridBagConstraints.BOTH;
		g.insets = new Insets(15, 15, 15, 15);
		g.gridy = 5;

		add(bottomPanel, g);

		okButton = new JButton("OK");
		// The buttons take no focus, so the caret stays in nameField and Enter keeps reaching its
		// action listener.
		okButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(okButton, 80);

		// The same constraints object is reused, so every field that the bottom panel's grid
		// depends on is set again here.
		g.anchor = GridBagConstraints.CENTER;
		g.insets = new Insets(0, 15, 0, 15);
		g.fill = GridBagConstraints.NONE;
		g.gridx = 0;
		g.gridy = 0;
		g.weightx = 0.0;
		g.weighty = 0.0;
		g.gridwidth = 1;

		// The OK listener is attached further down, after the worker exists.
		bottomPanel.add(okButton, g);

		cancelButton = new JButton("Cancel");
		cancelButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(cancelButton, 80);
		cancelButton.addActionListener(this);

		g.anchor = GridBagConstraints.CENTER;
		g.insets = new Insets(0, 15, 0, 15);
		g.fill = GridBagConstraints.NONE;
		g.gridx = 1;
		g.gridy = 0;
		g.weightx = 0.0;
		g.weighty = 0.0;
		g.gridwidth = 1;

		bottomPanel.add(cancelButton, g);

		pack();

		// The close box only calls windowClosing, which cancels the worker; nothing here disposes
		// the dialog on close.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		// Cleared so that later checks of hadError only see failures from this run.
		gui.hadError = false;

		// Bound on the root pane for WHEN_IN_FOCUSED_WINDOW, so Escape works whichever child has
		// focus; the lambda reads worker when the key is pressed.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", new ListenerAction(gui, (event) -> worker.cancel(true)));

		setLocationRelativeTo(gui.frame);

		if(gui.iconUrl != null) {
			setIconImage(new ImageIcon(gui.iconUrl).getImage());
		}

		nameField.requestFocusInWindow();
		nameField.selectAll();

		worker = new TemplateWorker(this, gui, data);
		// SwingWorker progress runs 0 to 100, which matches the bar's range.
		worker.addPropertyChangeListener((PropertyChangeEvent event) -> {
			if(event.getPropertyName().equals("progress")) {
				progressBar.setValue((Integer)event.getNewValue());
			}
		});

		okButton.addActionListener((ActionEvent event) -> {
			// A blank name is shown as "null"
			String name = (Pattern.compile("\\S+").matcher(nameField.getText()).find() ? nameField.getText() : "null");

			GridBagConstraints g2 = new GridBagConstraints();

			nameLabel.setText("Processing...");
			setTitle("Generating Output...");

			// The progress bar takes over row 1 with the same constraints nameField used.
			remove(nameField);

			g2.anchor = GridBagConstraints.LINE_START;
			g2.fill = GridBagConstraints.BOTH;
			g2.insets = new Insets(3, 15, 3, 15);
			g2.gridy = 1;
			g2.weightx = 1;
			g2.weighty = 0;
			add(progressBar, g2);

			// validate() is needed after components are removed or added on a visible container;
			// without it the new bar would not be laid out.
			validate();
			repaint();

			// Disabling OK keeps a second click, an Enter in the field or the ~NOPROMPT auto-click
			// from running the handler again.
			okButton.setEnabled(false);

			// highlightStart marks where this run's header will begin in the console.
			if(gui.clearConsoleItem.getState()) {
				gui.consoleArea.setText("");
				gui.highlightStart = 0;
			}
			else {
				gui.highlightStart = gui.consoleArea.getText().length();
				gui.consoleArea.setCaretPosition(gui.highlightStart);

				// Separates the header from earlier text. If the console ends in "abc" with no
				// newline, highlightStart 3 is not a line start, so a newline is added (4) and
				// then another (5), leaving one blank line. If it ends in "abc\n", only the second
				// newline is added. An empty console gets none.
				try{
					int offset = gui.consoleArea.getLineOfOffset(gui.highlightStart);
					int first = gui.consoleArea.getLineStartOffset(offset);

					if(gui.highlightStart != first) {
						gui.consoleArea.append("\n");
						gui.highlightStart++;
					}

					if(gui.highlightStart != 0) {
						gui.consoleArea.append("\n");
						gui.highlightStart++;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					gui.hadError = true;
				}
			}

			// Time of day with a zone; the header line is "[Generating "<label>" at <time>]".
			SimpleDateFormat sdt = new SimpleDateFormat("HH:mm:ss z");
			gui.consoleArea.append("[Generating \"" + name + "\" at " + sdt.format(new Date()) + "]\n");

			int endOffset = gui.consoleArea.getText().length();
			gui.consoleArea.setCaretPosition(endOffset);

			gui.consoleScrollLock = false;

			Highlighter h = gui.consoleArea.getHighlighter();

			try{
				// endOffset - 1 leaves the header's trailing newline out of the highlight.
				h.addHighlight(gui.highlightStart, endOffset - 1, gui.headerPainter);
			}
			catch(Exception e) {
				e.printStackTrace();
				gui.hadError = true;
			}

			// Shows the console tab; on failure it is switched back to previousTabIndex unless an
			// error was flagged.
			gui.mainTabs.setSelectedIndex(0);

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			try{
				// Filtering runs on the event thread, before the worker starts.
				results = gui.renderer.filterRows(data);
			}
			catch(Exception e) {
				e.printStackTrace();
				gui.hadError = true;
				results = null;
			}

			// A null result, whether from filterRows or from an exception, ends the dialog with
			// a message instead of starting the worker.
			if(results != null) {
				worker.execute();
			}
			else {
				// When hadError was set, the console tab stays selected instead of the previous
				// tab coming back.
				dispose();

				if(!gui.hadError) {
					gui.mainTabs.setSelectedIndex(gui.previousTabIndex);
				}

				JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Criteria didn't match any entries."), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});

		setVisible(true);
	}

	@Override public final void windowActivated(WindowEvent event)
	{ }

	/**
	 * Same effect as Cancel and Escape.
	 */
	@Override public final void windowClosing(WindowEvent event)
	{
		worker.cancel(true);
	}

	@Override public final void windowDeactivated(WindowEvent event)
	{ }

	@Override public final void windowDeiconified(WindowEvent event)
	{ }

	@Override public final void windowIconified(WindowEvent event)
	{ }

	@Override public final void windowClosed(WindowEvent event)
	{ }

	@Override public final void focusLost(FocusEvent event)
	{ }

	/**
	 * With the ~NOPROMPT option, OK is pressed with the default label. invokeLater lets the open
	 * event finish before the click runs.
	 */
	@Override public final void windowOpened(WindowEvent event)
	{
		if(mainGui.options.containsKey("~NOPROMPT")) {
			SwingUtilities.invokeLater(() -> {
				okButton.doClick();
			});
		}
	}

	/**
	 * A combo fires DESELECTED for the old item as well, so only SELECTED events load text. The
	 * item is the key into data.groupOutput, and a newline is appended to the text.
	 */
	@Override public final void itemStateChanged(ItemEvent event)
	{
		if(event.getSource().equals(groupCombo) && event.getStateChange() == ItemEvent.SELECTED) {
			String text = data.groupOutput.get(event.getItem()).toString() + "\n";

			outputArea.setText(text);

			// The browser button appears only when mainGui.htmlPattern matches the selected
			// group's text.
			if(mainGui.htmlPattern.matcher(text).find()) {
				htmlOutput = true;
				browserButton.setVisible(true);
			}
			else {
				htmlOutput = false;
				browserButton.setVisible(false);
			}

			mainGui.applyHighlighting(outputArea, 0, true);
			outputArea.setCaretPosition(0);
			// Both scroll bars go back to zero, so each newly selected group starts at its
			// top-left.
			outputScroll.getVerticalScrollBar().setValue(0);
			outputScroll.getHorizontalScrollBar().setValue(0);
		}
	}

	/**
	 * The area is not editable, and Swing's default caret stays hidden on focus in that case, so
	 * it is shown here.
	 */
	@Override public final void focusGained(FocusEvent event)
	{
		if(event.getSource().equals(outputArea)) {
			outputArea.getCaret().setVisible(true);
		}
	}

	@Override public final void mouseMoved(MouseEvent event)
	{
		if(event.getSource().equals(outputArea)) {
			// copy_mode starts at 0 in buildOutputPanel. Mode 1 highlights the word under the
			// pointer, mode 2 the line, and any other value does nothing.
			int copyMode = Integer.parseInt(outputArea.getDocument().getProperty("copy_mode").toString());
			Point point = event.getPoint();

			if(copyMode == 1) {
				TFxGUI.highlightWordAt(outputArea, outputArea.viewToModel(point));
			}
			else if(copyMode == 2) {
				TFxGUI.highlightLineAt(outputArea, outputArea.viewToModel(point));
			}
		}
	}

	@Override public final void mouseDragged(MouseEvent event)
	{ }

	@Override public final void mouseClicked(MouseEvent event)
	{ }

	@Override public final void mouseExited(MouseEvent event)
	{ }

	@Override public final void mouseEntered(MouseEvent event)
	{ }

	@Override public final void mouseReleased(MouseEvent event)
	{ }

	@Override public final void mousePressed(MouseEvent event)
	{
		if(event.getSource().equals(outputArea)) {
			// A left double-click that is not yet consumed goes to the shared double-click
			// handler. A right click builds a context menu whose CaretAction holds the press
			// point.
			if(SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
				if(!event.isConsumed()) {
					TFxGUI.handleDoubleClick(event, outputArea);
				}
			}
			else if(SwingUtilities.isRightMouseButton(event)) {
				TFxGUI.createContextMenu(mainGui, outputArea, new CaretAction(mainGui, outputArea, event.getPoint())).show(outputArea, event.getX(), event.getY());
			}
		}
	}

	/**
	 * Dispatches on the event source; each save action defers its file work with invokeLater so
	 * the wait cursor set just before it can show.
	 */
	@Override public final void actionPerformed(ActionEvent event)
	{
		if(event.getSource().equals(browserButton)) {
			try{
				// The temp file is named Output.<random>.html and is removed when the JVM exits.
				File outputFile = File.createTempFile("Output." , ".html");
				outputFile.deleteOnExit();

				PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8));
				// Splitting on \r?\n normalises line endings, and println then writes the platform
				// separator. String.split drops trailing empty strings, so trailing blank lines
				// are not written.
				String[] lines = outputArea.getText().split("\r?\n");

				for(int n = 0; n < lines.length; n++) {
					out.println(lines[n]);
				}

				out.close();

				Desktop.getDesktop().browse(outputFile.toURI());
			}
			catch(IOException | UnsupportedOperationException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mainGui.frame, TFxGUI.formatMessage("Failed to open the output in a browser - " + e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if(event.getSource().equals(saveButton)) {
			// With only one group the menu is skipped and a plain save runs directly.
			if(data.groupOutput.size() > 1) {
				saveMenu.show(saveButton, 0, saveButton.getHeight());
			}
			else {
				saveItem.doClick();
			}
		}
		else if(event.getSource().equals(saveItem)) {
			// Writes the text currently shown in outputArea, which is only the selected group.
			JFileChooser chooser = new TxtSaveFileChooser(mainGui, mainGui.lastDirectory);

			chooser.setFileFilter(new TxtFileFilter(mainGui));
			chooser.setDialogTitle("Save Output");

			if(chooser.showDialog(mainGui.frame, "Save") == JFileChooser.APPROVE_OPTION) {
				mainGui.setFrameCursor(Cursor.WAIT_CURSOR);

				SwingUtilities.invokeLater(() -> {
					mainGui.lastDirectory = chooser.getCurrentDirectory();

					try {
						PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile().getAbsolutePath()), StandardCharsets.UTF_8));
						String[] lines = outputArea.getText().split("\r?\n");

						for(int n = 0; n < lines.length; n++) {
							out.println(lines[n]);
						}

						out.close();

						mainGui.setFrameCursor(Cursor.DEFAULT_CURSOR);
					}
					catch(Exception e) {
						// A failure restores the earlier cursor, while success sets the default
						// cursor.
						mainGui.restoreCursor();
						JOptionPane.showMessageDialog(mainGui.frame, TFxGUI.formatMessage("Failed to write output to file - " + e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		}
		else if(event.getSource().equals(combineItem)) {
			JFileChooser chooser = new TxtSaveFileChooser(mainGui, mainGui.lastDirectory);

			chooser.setFileFilter(new TxtFileFilter(mainGui));
			chooser.setDialogTitle("Combine Outputs");

			if(chooser.showDialog(mainGui.frame, "Combine") == JFileChooser.APPROVE_OPTION) {
				mainGui.setFrameCursor(Cursor.WAIT_CURSOR);

				SwingUtilities.invokeLater(() -> {
					mainGui.lastDirectory = chooser.getCurrentDirectory();

					try {
						// Groups are written in combo order, with three empty lines between
						// groups; for groups A and B the file holds A's lines, three blank lines,
						// then B's lines.
						int count = groupCombo.getItemCount();
						PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile().getAbsolutePath()), StandardCharsets.UTF_8));

						for(int index = 0; index < count; index++) {
							String[] lines = data.groupOutput.get(groupCombo.getItemAt(index)).toString().split("\r?\n");

							// Separate groups with blank lines
							if(index > 0) {
								for(int line = 0; line < 3; line++) {
									out.println();
								}
							}

							for(int n = 0; n < lines.length; n++) {
								out.println(lines[n]);
							}
						}

						out.close();

						mainGui.setFrameCursor(Cursor.DEFAULT_CURSOR);
					}
					catch(Exception e) {
						mainGui.restoreCursor();
						JOptionPane.showMessageDialog(mainGui.frame, TFxGUI.formatMessage("Failed to write output to file - " + e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		}
		else if(event.getSource().equals(nameField)) {
			// Enter in the label field moves the caret to the end and then presses OK.
			nameField.setCaretPosition(nameField.getText().length());
			okButton.doClick();
		}
		else if(event.getSource().equals(compressItem)) {
			JFileChooser chooser = new ZipSaveChooser(this, mainGui.lastDirectory);

			chooser.setFileFilter(new ZipFileFilter(this));
			chooser.setDialogTitle("Compress Outputs");

			if(chooser.showDialog(mainGui.frame, "Compress") == JFileChooser.APPROVE_OPTION) {
				mainGui.setFrameCursor(Cursor.WAIT_CURSOR);

				SwingUtilities.invokeLater(() -> {
					String savePath = chooser.getSelectedFile().getAbsolutePath();

					mainGui.lastDirectory = chooser.getCurrentDirectory();

					try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(savePath))) {

						for(Map.Entry<String, StringBuilder> entry : data.groupOutput.entrySet()) {
							// Characters / ? * : ; { } \ and | become "_", so "a/b:c" gives
							// "a_b_c". Two labels that end up the same make ZipOutputStream throw
							// on the duplicate entry, and the catch below reports it.
							String label = entry.getKey().replaceAll("[/?*:;}{\\\\|]", "_");
							// Line endings are converted to the platform separator, and the text
							// is written as UTF-8.
							String output = entry.getValue().toString().replaceAll("\r?\n", System.getProperty("line.separator"));

							if(htmlOutput) {
								out.putNextEntry(new ZipEntry(label + ".html"));
							}
							else {
								out.putNextEntry(new ZipEntry(label + ".txt"));
							}

							out.write(output.getBytes(StandardCharsets.UTF_8));
							out.closeEntry();
						}

						out.close();

						mainGui.setFrameCursor(Cursor.DEFAULT_CURSOR);
					}
					catch(Exception e) {
						e.printStackTrace();
						mainGui.restoreCursor();
						JOptionPane.showMessageDialog(mainGui.frame, TFxGUI.formatMessage("Failed to create zip file - " + e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		}
		else if(event.getSource().equals(cancelButton)) {
			worker.cancel(true);
		}
	}

	// Builds the output text area and its group and save controls into the given panel
	void buildOutputPanel(JPanel panel)
	{
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets(3, 3, 3, 3);
		panel.setLayout(new GridBagLayout());

		outputArea = new JTextArea();
		outputArea.setSelectedTextColor(Color.WHITE);
		outputArea.setBackground(mainGui.outputBackground);
		outputArea.setFont(mainGui.outputFont);
		outputArea.getDocument().putProperty("id", "Output");
		outputArea.getDocument().putProperty("start", 0);
		outputArea.getDocument().putProperty("end", 0);
		outputArea.getDocument().putProperty("copy_mode", 0);
		outputArea.setMargin(new Insets(5, 5, 5, 5));
		outputArea.setTabSize(2);
		outputScroll = new JScrollPane(outputArea);
		outputArea.addMouseListener(this);
		outputArea.addMouseMotionListener(this);
		outputArea.addFocusListener(this);
		// Find is bound to F with the platform shortcut modifier.
		outputArea.getActionMap().put("Find", new EditAction(mainGui, "Find", null));
		outputArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, mainGui.shortcutModifier), "Find");
		outputArea.setEditable(false);

		g.insets = new Insets(3, 3, 3, 3);
		g.fill = GridBagConstraints.BOTH;
		g.gridx = 0;
		g.gridy = 0;
		g.weightx = 1.0;
		g.weighty = 1.0;
		panel.add(outputScroll, g);

		controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		groupCombo = new JComboBox<>();
		groupCombo.addItemListener(this);
		JLabel groupLabel = new JLabel("GROUP:  ");
		controlPanel.add(groupLabel);
		groupCombo.setFocusable(false);
		// The empty prototype keeps the combo from measuring every item to size itself.
		groupCombo.setPrototypeDisplayValue("");
		controlPanel.add(groupCombo);
		controlPanel.add(Box.createHorizontalGlue());

		browserButton = new JButton("In Browser");
		browserButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(browserButton, 100);
		browserButton.addActionListener(this);
		// Hidden until the selected group's text looks like HTML.
		browserButton.setVisible(false);
		controlPanel.add(browserButton);

		saveItem = new JMenuItem("Save Output");
		saveItem.setToolTipText("Save Output to Text File");
		saveItem.addActionListener(this);

		combineItem = new JMenuItem("Combine Outputs");
		combineItem.setToolTipText("Combine Outputs to Text File");
		// Combining and compressing need at least two groups; with one group these items are
		// disabled.
		combineItem.setEnabled(data.groupOutput.size() > 1);
		combineItem.addActionListener(this);

		compressItem = new JMenuItem("Compress Outputs");
		compressItem.setToolTipText("Compress Outputs to Zip File");
		compressItem.setEnabled(data.groupOutput.size() > 1);
		compressItem.addActionListener(this);

		saveMenu = new JPopupMenu();
		saveMenu.add(saveItem);
		saveMenu.add(combineItem);
		saveMenu.add(compressItem);

		saveButton = new JButton("Save");
		saveButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(saveButton, 80);
		saveButton.addActionListener(this);
		controlPanel.add(saveButton);

		g.insets = new Insets(3, 3, 5, 3);
		g.gridx = 0;
		g.gridy = 1;
		g.weightx = 1.0;
		g.weighty = 0.0;
		panel.add(controlPanel, g);

		infoLabel = new JLabel();
		infoLabel.setForeground(Color.DARK_GRAY);
		// The italic style is OR-ed onto the base style, so a bold base font stays bold.
		infoLabel.setFont(mainGui.baseFont.deriveFont(mainGui.baseFont.getStyle() | Font.ITALIC));

		g.insets = new Insets(3, 3, 5, 5);
		g.gridx = 0;
		g.gridy = 2;
		g.weightx = 0.0;
		g.weighty = 0.0;
		g.fill = GridBagConstraints.NONE;
		g.anchor = GridBagConstraints.EAST;
		panel.add(infoLabel, g);
	}
}
