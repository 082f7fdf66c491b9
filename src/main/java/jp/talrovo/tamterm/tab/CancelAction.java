/*
 * Listener for the dialog's cancel button: it disposes the dialog with its ok flag left false, so
 * connect returns null.
 */
package jp.talrovo.tamterm.tab;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelAction implements ActionListener {
    private final TabTelnet.TelnetDialog dialog;

    CancelAction(final TabTelnet.TelnetDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(final ActionEvent e) {
        this.dialog.close();
    }
}
