/*
 * Runs a non-modal find and replace dialog over a text component whose document carries "id",
 * "start" and "end" properties. setTarget fixes the search range, either the whole text or the
 * current selection. Each Find Next builds a Pattern from the combo text and the option checkboxes
 * and passes it to search, which selects the next match inside that range and wraps to the range
 * start. Replace swaps the selected match and then finds again, and Replace All rewrites every
 * match in the range in one bracketed edit. The scope label text also serves as the
 * selection-or-whole-document flag.
 */
package org.obmelio;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

final class FindReplaceDialog extends JDialog implements ActionListener, DocumentListener {
	private JLabel findLabel;
	private JLabel replaceLabel;
	private JLabel targetLabel;
	private JLabel scopeLabel;
	private JComboBox<String> findCombo;
	private JTextField replaceField;
	private JPopupMenu optionsMenu;
	private JButton optionsButton;
	private JButton findNextButton;
	private JButton replaceButton;
	private JButton replaceAllButton;
	
	/**
	 * Component being searched; its document must hold "id", "start" and "end" properties, or
	 * setTarget and actionPerformed fail while reading them.
	 */
	private JTextComponent target;
	private String targetId;
	/**
	 * Bounds of the match last selected by search, both -1 after setTarget; Replace acts only
	 * while the selection still equals them.
	 */
	private int matchStart;
	private int matchEnd;
	/**
	 * Search scope as character offsets with an exclusive end; replacements move rangeEnd by the
	 * change in text length.
	 */
	private int rangeStart;
	private int rangeEnd;
	
	private TFxGUI gui;
	
	/**
	 * Points the dialog at a component and decides the scope, then resets the last match and the
	 * button states. It must run after the components are built, because it writes scopeLabel and
	 * findCombo.
	 */
	final void setTarget(JTextComponent target) {
		// The recorded "start" and "end" values are the bounds of the last match selected by
		// search, so a selection that equals them was made by Find, not by the user.
		int recordedStart = Integer.parseInt(target.getDocument().getProperty("start").toString());
		int recordedEnd = Integer.parseInt(target.getDocument().getProperty("end").toString());
		targetId = target.getDocument().getProperty("id").toString();
		
		if (target.isEditable()) {
			setTitle("Find and Replace");
		} else {
			setTitle("Find");
		}
		
		// An empty selection, or one that is just the previous match, searches the whole text; for
		// example, if the last Find selected 10..14 and the selection is still 10..14, the scope
		// is the whole document.
		if ((target.getSelectionStart() == target.getSelectionEnd()) || (recordedStart == target.getSelectionStart() && recordedEnd == target.getSelectionEnd())) {
			scopeLabel.setText(targetId + " (Whole Document)");
			rangeStart = 0;
			rangeEnd = target.getText().length();
		} else {
			scopeLabel.setText(targetId + " (Selection)");
			// Zeroing the recorded match means this user selection is not mistaken for a Find
			// result on a later call.
			target.getDocument().putProperty("start", 0);
			target.getDocument().putProperty("end", 0);
			rangeStart = target.getSelectionStart();
			rangeEnd = target.getSelectionEnd();
		}
		
		this.target = target;
		
		matchStart = -1;
		matchEnd = -1;
		
		// Re-runs the enable rules against the new target, since its editability decides whether
		// the replace controls may be used.
		changedUpdate(null);
		
		findCombo.requestFocusInWindow();
		findCombo.getEditor().selectAll();
	}
	
	/**
	 * Searches the whole text but accepts only matches lying fully within rangeStart..rangeEnd,
	 * starting at searchPosition and wrapping once to rangeStart; on success it selects the match
	 * and records it in the document and in matchStart and matchEnd, otherwise it reports or
	 * offers to widen the scope.
	 */
	private void search(Pattern searchPattern, int searchPosition, boolean firstTime) {
		Matcher matcher = searchPattern.matcher(target.getText());
		
		while (true) {
			// Each find(int) resets the matcher and scans from that offset, so the second call
			// wraps the search to the start of the range when nothing follows searchPosition.
			if (matcher.find(searchPosition) || matcher.find(rangeStart)) {
				// An empty match at the start point, such as "^" at the caret, would select the
				// same spot on every Find Next; the search restarts one past the caret, or at
				// rangeStart when the caret is at rangeEnd. Clearing firstTime lets a later empty
				// match be accepted.
				if (matcher.start() == searchPosition && matcher.start() == matcher.end() && firstTime) {
					int caretPosition = target.getCaretPosition();
					firstTime = false;
					
					if (caretPosition < rangeEnd) {
						searchPosition = caretPosition + 1;
					} else {
						searchPosition = rangeStart;
					}
				} else {
					// A match must end by rangeEnd; with range 0..10, a match at 8..12 is rejected
					// and the search wraps.
					if (matcher.start() < rangeEnd && matcher.end() <= rangeEnd) {
						target.setCaretPosition(matcher.end());
						target.setSelectionStart(matcher.start());
						target.setSelectionEnd(matcher.end());
						
						target.getDocument().putProperty("start", matcher.start());
						target.getDocument().putProperty("end", matcher.end());
						
						matchStart = matcher.start();
						matchEnd = matcher.end();
						
						return;
					} else {
						// Retries from the range start, so a match that ran past the range end is
						// replaced by the first match in the range.
						matcher.find(rangeStart);
						
						if (matcher.start() < rangeEnd && matcher.end() <= rangeEnd) {
							target.setCaretPosition(matcher.end());
							target.setSelectionStart(matcher.start());
							target.setSelectionEnd(matcher.end());
							
							target.getDocument().putProperty("start", matcher.start());
							target.getDocument().putProperty("end", matcher.end());
							
							matchStart = matcher.start();
							matchEnd = matcher.end();
							
							return;
						} else {
							// When the scope is a selection, the user may widen it to the whole
							// document, which re-runs Find Next through actionPerformed with the
							// new range.
							if (scopeLabel.getText().contains("Selection")) {
								if (JOptionPane.showConfirmDialog(this, TFxGUI.formatMessage("Pattern not found, continue outside selection?"), "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
									scopeLabel.setText(targetId + " (Whole Document)");
									rangeStart = 0;
									rangeEnd = target.getText().length();
									actionPerformed(new ActionEvent(findNextButton, 0, ""));
									
									return;
								} else {
									findCombo.requestFocusInWindow();
									findCombo.getEditor().selectAll();
									
									return;
								}
							} else {
								JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Pattern not found."), "Information", JOptionPane.INFORMATION_MESSAGE);
								
								findCombo.requestFocusInWindow();
								findCombo.getEditor().selectAll();
								
								return;
							}
						}
					}
				}
			} else {
				// Nothing matched anywhere in the text; the same widen-or-report handling applies
				// as above.
				if (scopeLabel.getText().contains("Selection")) {
					if (JOptionPane.showConfirmDialog(this, TFxGUI.formatMessage("Pattern not found, continue outside selection?"), "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						scopeLabel.setText(targetId + " (Whole Document)");
						rangeStart = 0;
						rangeEnd = target.getText().length();
						actionPerformed(new ActionEvent(findNextButton, 0, ""));
						
						return;
					} else {
						findCombo.requestFocusInWindow();
						findCombo.getEditor().selectAll();
						
						return;
					}
				} else {
					JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Pattern not found."), "Information", JOptionPane.INFORMATION_MESSAGE);
					
					findCombo.requestFocusInWindow();
					findCombo.getEditor().selectAll();
					
					return;
				}
			}
		}
	}
	
	/**
	 * Lays out a four-row grid: find, replace, target scope and a button row. It then wires every
	 * control to this instance as action or document listener, binds Escape, targets the given
	 * component and shows the dialog.
	 */
	FindReplaceDialog(TFxGUI gui, JTextComponent target) {
		super(gui.frame);
		this.gui = gui;
		
		// A height of 0 leaves the height to pack while keeping the width at least 400.
		setMinimumSize(new Dimension(400, 0));
		setResizable(false);
		
		// initialize labels, text areas, and combo boxes
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		setLayout(new GridBagLayout());
		
		findLabel = new JLabel("Find:");
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(15, 15, 3, 3);
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		add(findLabel, gridBagConstraints);
		
		// The combo is editable so it doubles as a text field: Enter in its editor reaches
		// actionPerformed, and the document listener keeps the buttons in step with what is typed.
		findCombo = new JComboBox<>(new DefaultComboBoxModel<>());
		findCombo.setEditable(true);
		findCombo.getEditor().addActionListener(this);
		((JTextComponent) findCombo.getEditor().getEditorComponent()).getDocument().addDocumentListener(this);
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(15, 3, 3, 3);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		add(findCombo, gridBagConstraints);
		
		// actionPerformed reads these items by index, so regular expression must stay at index 0
		// and match case at 1.
		optionsMenu = new JPopupMenu();
		optionsMenu.add(new JCheckBoxMenuItem("Regular Expression", true));
		optionsMenu.add(new JCheckBoxMenuItem("Match Case", false));
		
		optionsButton = new JButton("Options");
		optionsButton.addActionListener(this);
		// Not focusable, so clicking Options leaves keyboard focus where it was.
		optionsButton.setFocusable(false);
		TFxGUI.setMinimumButtonWidth(optionsButton, 80);
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(15, 3, 3, 15);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		add(optionsButton, gridBagConstraints);
		
		replaceLabel = new JLabel("Replace:");
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(3, 15, 3, 3);
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		add(replaceLabel, gridBagConstraints);
		
		replaceField = new JTextField();
		replaceField.addActionListener(this);
		// Starts disabled; changedUpdate enables it only for editable targets with non-empty find
		// text.
		replaceField.setEnabled(false);
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(3, 3, 3, 15);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 2;
		add(replaceField, gridBagConstraints);
		
		targetLabel = new JLabel("Target:");
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(3, 15, 0, 3);
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		add(targetLabel, gridBagConstraints);
		
		scopeLabel = new JLabel();
		// Gives the scope label the text field's preferred size so a long target name does not
		// drive the layout width.
		scopeLabel.setPreferredSize(replaceField.getPreferredSize());
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(3, 3, 0, 15);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 2;
		add(scopeLabel, gridBagConstraints);
		
		// initialize panel for buttons
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridBagLayout());
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(15, 15, 15, 15);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		gridBagConstraints.gridwidth = 3;
		add(buttonsPanel, gridBagConstraints);
		
		// All three action buttons start disabled until changedUpdate sees find text.
		replaceButton = new JButton("Replace");
		replaceButton.addActionListener(this);
		replaceButton.setEnabled(false);
		TFxGUI.setMinimumButtonWidth(replaceButton, 100);
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(0, 15, 0, 15);
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		buttonsPanel.add(replaceButton, gridBagConstraints);
		
		replaceAllButton = new JButton("Replace All");
		replaceAllButton.addActionListener(this);
		replaceAllButton.setEnabled(false);
		TFxGUI.setMinimumButtonWidth(replaceAllButton, 100);
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(0, 15, 0, 15);
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		buttonsPanel.add(replaceAllButton, gridBagConstraints);
		
		findNextButton = new JButton("Find Next");
		findNextButton.addActionListener(this);
		findNextButton.setEnabled(false);
		TFxGUI.setMinimumButtonWidth(findNextButton, 100);
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.insets = new Insets(0, 15, 0, 15);
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridwidth = 1;
		buttonsPanel.add(findNextButton, gridBagConstraints);
		
		pack();
		
		// modify default close operation
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		
		// hide dialog when ESC is pressed
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
		// Escape hides the dialog, the same as closing it.
		getRootPane().getActionMap().put("ESCAPE", new ListenerAction(gui, event -> {
			setVisible(false);
		}));
		
		// set dialog icon image when one is available
		if (gui.iconUrl != null) {
			setIconImage(new ImageIcon(gui.iconUrl).getImage());
		}
		
		// Runs after every component exists, because setTarget writes the labels and calls
		// changedUpdate.
		setTarget(target);
		setLocationRelativeTo(target.getTopLevelAncestor());
		setVisible(true);
	}
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		boolean regularExpressionSelected = ((JCheckBoxMenuItem) optionsMenu.getComponent(0)).getState();
		boolean matchCaseSelected = ((JCheckBoxMenuItem) optionsMenu.getComponent(1)).getState();
		
		// get undo manager for the currently selected text target component
		MergingUndoManager undo = null;
		String targetId = target.getDocument().getProperty("id").toString();
		
		// Edits are bracketed on the undo manager chosen by the document id; for snippets it is
		// the manager of the item now selected in snippetSelector.
		if (targetId.equals("Data")) {
			undo = gui.dataUndoManager;
		} else if (targetId.equals("Template")) {
			undo = gui.templateUndoManager;
		} else if (targetId.equals("Snippet")) {
			undo = gui.snippetUndoManagers.get(gui.snippetSelector.getSelectedItem());
		}
		
		// The whole document is taken as it is now, and a selection range is cut back to the text
		// if the text got shorter since.
		rangeEnd = scopeLabel.getText().endsWith("(Whole Document)") ? target.getText().length() : Math.min(rangeEnd, target.getText().length());
		rangeStart = Math.min(rangeStart, rangeEnd);
		
		if (event.getSource().equals(findNextButton)) {
			// The raw text goes into the history; only the pattern copy is quoted when regular
			// expressions are off.
			String trueSearchText = ((JTextField) findCombo.getEditor().getEditorComponent()).getText();
			String literalSearchText = ((JTextField) findCombo.getEditor().getEditorComponent()).getText();
			
			if (!regularExpressionSelected) {
				literalSearchText = Pattern.quote(literalSearchText);
			}
			
			Pattern searchPattern;
			
			try {
				if (!matchCaseSelected) {
					// The two flags are separate bits, so adding them equals OR-ing them.
					searchPattern = Pattern.compile(literalSearchText, Pattern.CASE_INSENSITIVE + Pattern.MULTILINE);
				} else {
					searchPattern = Pattern.compile(literalSearchText, Pattern.MULTILINE);
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Invalid regular expression pattern."), "Error", JOptionPane.ERROR_MESSAGE);
				
				findCombo.requestFocusInWindow();
				findCombo.getEditor().selectAll();
				
				return;
			}
			
			// remove trueSearchText from combo box if already added, and add to beginning of combo box
			for (int i = 0; i < findCombo.getItemCount(); i++) {
				if (findCombo.getItemAt(i).equals(trueSearchText)) {
					findCombo.removeItemAt(i);
				}
			}
			
			findCombo.insertItemAt(trueSearchText, 0);
			findCombo.setSelectedIndex(0);
			
			// A caret outside the range, for example 25 with range 5..20, starts the search at 5.
			int searchPosition = target.getCaretPosition();
			
			if (searchPosition < rangeStart || searchPosition >= rangeEnd) {
				searchPosition = rangeStart;
			}
			
			search(searchPattern, searchPosition, true);
		} else if (event.getSource().equals(replaceButton)) {
			// Replaces only while the selection still equals the last match, so a selection the
			// user changed is left alone and Find Next runs instead.
			if (target.getSelectionStart() == matchStart && target.getSelectionEnd() == matchEnd) {
				undo.setKeepOpen(true, true);
				((JTextArea) target).replaceRange(replaceField.getText(), matchStart, matchEnd);
				target.setCaretPosition(matchStart + replaceField.getText().length());
				// Keeps the range end on the same text; replacing a 3-character match with "x"
				// moves rangeEnd back by 2.
				rangeEnd -= (matchEnd - matchStart - replaceField.getText().length());
				undo.setKeepOpen(false, true);
			}
			
			actionPerformed(new ActionEvent(findNextButton, 0, ""));
		} else if (event.getSource().equals(replaceAllButton)) {
			// Options are spelled as inline flags.
			String searchText = regularExpressionSelected ? ((JTextField) findCombo.getEditor().getEditorComponent()).getText() : Pattern.quote(((JTextField) findCombo.getEditor().getEditorComponent()).getText());
			Pattern searchPattern = null;
			
			try {
				// Inline (?i) and (?m) at the front act like the CASE_INSENSITIVE and MULTILINE
				// flags.
				searchPattern = Pattern.compile((matchCaseSelected ? "" : "(?i)") + "(?m)" + searchText);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Invalid regular expression pattern."), "Error", JOptionPane.ERROR_MESSAGE);
				
				findCombo.requestFocusInWindow();
				findCombo.getEditor().selectAll();
				
				return;
			}
			
			// A first pass over the region only counts matches, so nothing is edited when there
			// are none.
			Matcher matcher = searchPattern.matcher(target.getText()).region(rangeStart, rangeEnd);
			matcher.useAnchoringBounds(false);
			int matchCount = 0;
			
			while (matcher.find()) {
				matchCount++;
			}
			
			if (matchCount > 0) {
				int caretPosition = target.getCaretPosition();
				
				try {
					// Only the range text is rewritten. The matcher keeps the region and its bounds,
					// so ^ and $ match at the same places as they were counted.
					String text = target.getText();
					StringBuilder buffer = new StringBuilder();
					
					undo.setKeepOpen(true, true);
					// With regular expressions off the replacement is quoted, so $ and \ are literal.
					matcher.region(rangeStart, rangeEnd);
					while (matcher.find()) matcher.appendReplacement(buffer, regularExpressionSelected ? replaceField.getText() : Matcher.quoteReplacement(replaceField.getText()));
					// appendReplacement copies from offset 0 and appendTail adds text after the
					// region, so the buffer holds the whole text; the slice keeps the range part.
					// Example: "aXbXc" with range 1..4 and X to YY gives buffer "aYYbYYc" of
					// length 7, slice 1..6 is "YYbYY".
					String replacedText = matcher.appendTail(buffer).substring(rangeStart, buffer.length() - (text.length() - rangeEnd));
					((JTextArea) target).replaceRange(replacedText, rangeStart, rangeEnd);
					// Leaves rangeEnd at rangeStart plus the new length, 1 + 5 = 6 in that
					// example.
					rangeEnd -= (rangeEnd - rangeStart - replacedText.length());
					
					// Pulls the old caret back inside the text if the replacement shortened it
					// past that point.
					if (target.getText().length() < caretPosition) {
						target.setCaretPosition(target.getText().length());
					}
					
					undo.setKeepOpen(false, true);
				} catch (Exception e) {
					e.printStackTrace();
					// An invalid replacement such as $5 without a group 5 changes nothing.
					undo.setKeepOpen(false, true);
					JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Failed to replace - " + e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Successfully replaced " + matchCount + " occurrence(s)."), "Information", JOptionPane.INFORMATION_MESSAGE);
			} else {
				// As in search, a selection scope may be widened to the whole document, and
				// Replace All then runs again.
				if (scopeLabel.getText().contains("Selection")) {
					if (JOptionPane.showConfirmDialog(this, TFxGUI.formatMessage("Pattern not found, continue outside selection?"), "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						scopeLabel.setText(this.targetId + " (Whole Document)");
						rangeStart = 0;
						rangeEnd = target.getText().length();
						actionPerformed(new ActionEvent(replaceAllButton, 0, ""));
					} else {
						findCombo.requestFocusInWindow();
						findCombo.getEditor().selectAll();
						
						return;
					}
				} else {
					JOptionPane.showMessageDialog(this, TFxGUI.formatMessage("Pattern not found."), "Information", JOptionPane.INFORMATION_MESSAGE);
					
					findCombo.requestFocusInWindow();
					findCombo.getEditor().selectAll();
					
					return;
				}
			}
		} else if (event.getSource().equals(findCombo.getEditor().getEditorComponent())) {
			findNextButton.doClick();
		} else if (event.getSource().equals(replaceField)) {
			replaceButton.doClick();
		} else if (event.getSource().equals(optionsButton)) {
			// Opens the options menu just below the button.
			optionsMenu.show(optionsButton, 0, optionsButton.getHeight());
		}
	}
	
	@Override
	public final void insertUpdate(DocumentEvent event) {
		changedUpdate(event);
	}
	
	@Override
	public final void removeUpdate(DocumentEvent event) {
		changedUpdate(event);
	}
	
	@Override
	public final void changedUpdate(DocumentEvent event) {
		if (((JTextField) findCombo.getEditor().getEditorComponent()).getText().length() > 0) {
			findNextButton.setEnabled(true);
			
			if (target.isEditable()) {
				replaceField.setEnabled(true);
				replaceButton.setEnabled(true);
				replaceAllButton.setEnabled(true);
			} else {
				replaceField.setEnabled(false);
				replaceButton.setEnabled(false);
				replaceAllButton.setEnabled(false);
			}
		} else {
			findNextButton.setEnabled(false);
			replaceField.setEnabled(false);
			replaceButton.setEnabled(false);
			replaceAllButton.setEnabled(false);
		}
	}
}
