/*
 * Wraps an ActionListener, such as a lambda, as a Swing Action so root-pane key bindings like the
 * Escape handlers can run it.
 */
package org.obmelio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

final class ListenerAction extends AbstractAction {
    private ActionListener listener = null;
    private TFxGUI gui;

    ListenerAction(TFxGUI gui, ActionListener listener) {
        this.gui = gui;
        this.listener = listener;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        listener.actionPerformed(event);
    }
}
