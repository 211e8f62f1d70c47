package org.obmelio;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;

/**
 * Action that passes its event on to the GUI together with the text position
 * found at a stored point of a text area.
 *
 */
final class CaretAction extends AbstractAction {

    /**
     * Point in the text area at which the action applies.
     */
    private Point point = null;

    /**
     * This is the text area in question.
     */
    private JTextArea textArea = null;

    private TFxGUI gui;

    /**
     * @param textArea The text area the action applies to.
     * @param point Point in the text area at which the action applies
     */
    CaretAction(TFxGUI gui, JTextArea textArea, Point point) {
        this.gui = gui;
        this.textArea = textArea;
        this.point = point;
    }

    /**
     * The point is turned into a document offset only when the action fires, so the offset matches
     * the text at that moment. viewToModel returns -1 while the area has no positive size. Every
     * branch hands performTextAction the area and that offset.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Determine which pane this is for and pass the event on with the
        // text position at the stored point.
        if (this.textArea.equals(this.gui.templateArea)) {
            this.gui.performTextAction(event, this.gui.templateArea, this.gui.templateArea.viewToModel(this.point));
        } else if (this.textArea.equals(this.gui.dataArea)) {
            this.gui.performTextAction(event, this.gui.dataArea, this.gui.dataArea.viewToModel(this.point));
        } else if (this.textArea.equals(this.gui.sharedArea)) {
            this.gui.performTextAction(event, this.gui.sharedArea, this.gui.sharedArea.viewToModel(this.point));
        } else {
            this.gui.performTextAction(event, this.textArea, this.textArea.viewToModel(this.point));
        }
    }
}
