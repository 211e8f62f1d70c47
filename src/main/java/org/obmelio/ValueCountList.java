package org.obmelio;

import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * ValueCountList keeps track of the value count that has been selected.
 */
final class ValueCountList extends JList {

	private TFxGUI gui;

	ValueCountList(TFxGUI reference) {
		gui = reference;
	}

	protected final void processMouseEvent(MouseEvent me) {
		// This listener handles updating the selected value count.
		super.processMouseEvent(me);
		gui.countLabel.setText(String.valueOf(gui.valueList.getSelectedValuesList().size()));
	}
}
