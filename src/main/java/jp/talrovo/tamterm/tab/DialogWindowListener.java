/*
 * Treats the window's close box like cancel: it disposes the dialog with ok left false, so connect
 * gives up and returns null.
 */
package jp.talrovo.tamterm.tab;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogWindowListener extends WindowAdapter {
    private final TabTelnet.TelnetDialog dialog;

    DialogWindowListener(final TabTelnet.TelnetDialog dialog) {
        this.dialog = dialog;
    }

    public void windowClosing(final WindowEvent ev) {
        this.dialog.close();
    }
}
