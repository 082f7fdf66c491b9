/*
 * Shows a message in a modeless dialog owned by the main window. create builds the dialog, shows
 * it and returns it at once. Either the OK button or the window's close box disposes it.
 */
package jp.talrovo.tamterm;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * エラーなどのメッセージを表示するウインドウ。呼び出し元を止めない。
 */
public final class Display extends Dialog {

	private Display(TamTerm owner, String title, String message) {
		// The false makes the dialog modeless, so show() in create does not block the caller.
		super(owner, title, false);

		TextArea text = new TextArea(message, 8, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
		text.setEditable(false);
		add(text, "Center");

		Panel p = new Panel();
		Button button = new Button("OK");
		p.add(button);
		add(p, "South");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
	}

	public static Display create(TamTerm owner, String title, String message) {
		Display display = new Display(owner, title, message);
		display.show();
		return display;
	}
}
