/*
 * Main window that keeps each opened connection tab in a Vector, in opening order, and puts one
 * shown tab in the centre of the frame. The File menu items pass tabs from the connect factories
 * to addTab, close the shown tab, or end the program. selectTab swaps the shown tab, the window
 * title and the Option menu items, which come from the shown tab. A blank tab from TabNull.connect
 * is shown when no opened tab is; showing it does not add it to tabs.
 */
package jp.talrovo.tamterm;

import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import jp.talrovo.tamterm.tab.Tab;
import jp.talrovo.tamterm.tab.TabNull;
import jp.talrovo.tamterm.tab.TabSSH;
import jp.talrovo.tamterm.tab.TabTelnet;

/**
 * TamTerm のメインウインドウ。開いたタブを順に持ち、表示中のタブを 1 つ見せる。
 */
public final class TamTerm extends Frame {
	public boolean debug = false;
	/**
	 * The shown tab; after the constructor it is never null, because a blank tab is selected
	 * there.
	 */
	public Tab tab = null;

	private Vector tabs = new Vector();
	private Menu option = new Menu("Option");

	public TamTerm(boolean debug) {
		super("TamTerm");
		this.debug = debug;

		Menu file = new Menu("File");
		MenuItem item;

		file.add(item = new MenuItem("ssh"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addTab(TabSSH.connect(TamTerm.this));
			}
		});
		file.add(item = new MenuItem("telnet"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addTab(TabTelnet.connect(TamTerm.this));
			}
		});
		file.add(item = new MenuItem("close"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		file.add(item = new MenuItem("exit"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});

		MenuBar bar = new MenuBar();
		bar.add(file);
		bar.add(option);
		setMenuBar(bar);

		// ウインドウの閉じるボタンは exit と同じ
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		selectTab(TabNull.connect(this));
		pack();
	}

	/**
	 * 新しいタブを末尾に加えて表示する。接続しなかった (null) ときは何もしない。
	 */
	void addTab(Tab newTab) {
		if (newTab == null) return;
		tabs.addElement(newTab);
		selectTab(newTab);
	}

	/**
	 * 表示中のタブを閉じ、残りのタブ (なければ空のタブ) を表示する。
	 */
	void close() {
		// lastElement picks the most recently added of the tabs left, so closing b of [a, b, c]
		// shows c.
		tab.close();
		tabs.removeElement(tab);
		selectTab(tabs.isEmpty() ? TabNull.connect(this) : (Tab) tabs.lastElement());
	}

	/**
	 * すべてのタブを閉じて終了する。
	 */
	void exit() {
		// Each opened tab is closed before the window is disposed and the JVM exits with status 0.
		for (int i = 0; i < tabs.size(); i++) {
			((Tab) tabs.elementAt(i)).close();
		}
		dispose();
		System.exit(0);
	}

	/**
	 * n 番目 (0 から) に開いたタブを表示する。そのタブがなければ何もしない。
	 */
	public void select(int n) {
		// Indexes outside 0 to size-1 are ignored, so select(2) with two tabs keeps the current
		// tab.
		if (n >= 0 && n < tabs.size()) selectTab((Tab) tabs.elementAt(n));
	}

	public void selectTab(Tab newTab) {
		// フレーム自身ではなく tabs で排他する。dispose 中の AWT はツリーロックを持ったままフレームを待つため
		synchronized (tabs) {
			// 閉じたタブは、その後に接続が切れても表示しない
			if (!tabs.contains(newTab) && newTab != TabNull.connect(this)) return;
			// Removing the old tab first leaves only one component in the Center position.
			if (tab != null) remove(tab);
			tab = newTab;
			add(tab, "Center");
			setTitle("TamTerm: " + tab.getTitle());

			// The Option menu is rebuilt from the new tab's items; a null array leaves it empty.
			option.removeAll();
			MenuItem[] items = tab.getOptionMenus();
			for (int i = 0; items != null && i < items.length; i++) {
				option.add(items[i]);
			}
			validate();
			tab.requestFocus();
		}
	}

	public static void main(String[] args) {
		boolean debug = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-debug")) debug = true;
		}
		new TamTerm(debug).show();
	}
}
