/*
 * Listener for the connect button: it sets the dialog's ok flag before disposing it, so connect
 * sees true once the modal dialog returns.
 */
package jp.talrovo.tamterm.tab;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectAction implements ActionListener {
    private final TabTelnet.TelnetDialog dialog;

    ConnectAction(final TabTelnet.TelnetDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(final ActionEvent e) {
        this.dialog.ok = true;
        this.dialog.close();
    }
}
