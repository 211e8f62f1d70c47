package org.obmelio;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Custom UI class used with the Password Strength JProgressBar and the
 * PasswordDialog.
 *
 */
final class StrengthBarUI extends BasicProgressBarUI {

    private PasswordDialog dialog = null;

    /**
     * @param dialog PasswordDialog object.
     */
    StrengthBarUI(PasswordDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Black for both parts of the painted string keeps the bit count readable over the red, orange
     * or green fill and the empty track.
     */
    @Override
    protected final Color getSelectionBackground() {
        return Color.BLACK;
    }

    @Override
    protected final Color getSelectionForeground() {
        return Color.BLACK;
    }
}
