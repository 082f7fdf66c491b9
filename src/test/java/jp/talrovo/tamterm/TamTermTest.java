/*
 * Tests for the main window, plus helpers that other tab tests import. The helpers are a listener
 * that records close, a factory for tabs over plain streams, menu clicks sent as ActionEvents, a
 * component-tree search, and a thread that fills in and confirms a dialog. answer is started
 * before the call that shows the dialog, because in these tests that call does not return until
 * the dialog is answered. showing polls the open windows for the title.
 */
package jp.talrovo.tamterm;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import jp.talrovo.tam.textarea.VT100Test;

import jp.talrovo.tamterm.tab.Tab;
import jp.talrovo.tamterm.tab.TabCommonListener;
import jp.talrovo.tamterm.tab.TabNull;

import org.junit.Test;

public class TamTermTest {
	/** 閉じられたかを記録する接続。feed があれば閉じるときにタブへの流れも終える */
	public static class Listener implements TabCommonListener {
		/**
		 * volatile so the test thread sees a close made on another thread.
		 */
		public volatile boolean closed = false;
		PipedOutputStream feed = null;
		public boolean isAlive() { return !closed; }
		public void close() {
			closed = true;
			// Closing feed ends the piped stream that the tab reads, so the tab sees its
			// connection end.
			try { if (feed != null) feed.close(); } catch (IOException e) {}
		}
	}

	static Tab tab(TamTerm term, String title, Listener l) {
		// The PipedInputStream has no writer connected, and the ByteArrayOutputStream collects
		// what the tab sends.
		return new Tab(term, title, new ByteArrayOutputStream(), new PipedInputStream(), "UTF8", l);
	}

	/** File メニューで開いたタブと同じく加える */
	public static void add(TamTerm term, Tab tab) {
		term.addTab(tab);
	}

	/** メニュー項目を選んだときと同じ ActionEvent を送る */
	public static void menu(TamTerm term, String menu, String label) {
		for (int i = 0; i < term.getMenuBar().getMenuCount(); i++) {
			Menu m = term.getMenuBar().getMenu(i);
			// Only menus whose label matches are searched; the first item with the label gets the
			// event and the helper returns, and the test fails if none is found.
			for (int j = 0; m.getLabel().equals(menu) && j < m.getItemCount(); j++) {
				MenuItem item = m.getItem(j);
				if (item.getLabel().equals(label)) {
					// dispatchEvent delivers on the calling thread, so the menu's listener has run
					// when this returns.
					item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
					return;
				}
			}
		}
		fail("no menu item " + menu + "/" + label);
	}

	/** コンテナの中から型の合う部品を並び順に集める */
	public static List<Component> all(Container c, Class type) {
		List<Component> found = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(child);
			if (child instanceof Container) found.addAll(all((Container) child, type));
		}
		return found;
	}

	public static Component find(Container c, Class type) {
		// Throws IndexOutOfBoundsException when no component of the type exists.
		return all(c, type).get(0);
	}

	/** 題名 title のダイアログが開いたら、欄を順に埋め、encoding を選び、button を押す */
	public static void answer(final String title, final String encoding, final String button, final String... fields) {
		new Thread() {
			public void run() {
				Dialog d = showing(title);
				List<Component> texts = all(d, TextField.class);
				// TextFields are filled in tree order, so fields must follow the dialog's field
				// order.
				for (int i = 0; i < fields.length; i++) ((TextField) texts.get(i)).setText(fields[i]);
				if (encoding != null) ((Choice) find(d, Choice.class)).select(encoding);
				for (Component b : all(d, Button.class)) {
					if (((Button) b).getLabel().equals(button)) b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, button));
				}
			}
		}.start();
	}

	/** 題名 title の開いているダイアログを待つ */
	public static Dialog showing(String title) {
		Dialog[] d = new Dialog[1];
		// Each poll scans all windows and keeps the last showing Dialog with the title; await
		// fails after 10 seconds.
		VT100Test.await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals(title)) d[0] = (Dialog) w;
			}
			return d[0] != null;
		});
		return d[0];
	}

	@Test
	public void startsWithTheBlankTabAndConnectionMenus() {
		TamTerm term = new TamTerm(false);
		// connect with the same window returns the very instance already shown.
		assertSame(TabNull.connect(term), term.tab);
		assertSame(term, term.tab.getParent());
		Menu file = term.getMenuBar().getMenu(0);
		String labels = "";
		for (int i = 0; i < file.getItemCount(); i++) labels += file.getItem(i).getLabel() + " ";
		assertEquals("ssh telnet close exit ", labels);
		term.dispose();
	}

	@Test
	public void selectShowsTheNthTabWithItsTitle() {
		TamTerm term = new TamTerm(false);
		Tab a = tab(term, "a:23", new Listener()), b = tab(term, "user@b", new Listener());
		term.addTab(a);
		term.addTab(b);
		assertSame(b, term.tab);
		term.select(0);
		assertSame(a, term.tab);
		assertEquals("TamTerm: a:23", term.getTitle());
		assertSame(term, a.getParent());
		// Only the shown tab is a child of the frame; a hidden tab has no parent.
		assertNull(b.getParent());
		// Index 2 is past the two tabs, so nothing changes.
		term.select(2);
		assertSame(a, term.tab);
		term.selectTab(b);
		assertEquals("TamTerm: user@b", term.getTitle());
		term.dispose();
	}

	@Test
	public void closeEndsTheShownConnectionAndShowsAnother() throws Exception {
		TamTerm term = new TamTerm(false);
		Listener la = new Listener(), lb = new Listener();
		PipedInputStream in = new PipedInputStream();
		lb.feed = new PipedOutputStream(in);
		lb.feed.write('b');
		Tab a = tab(term, "a", la), b = new Tab(term, "b", new ByteArrayOutputStream(), in, "UTF8", lb);
		term.addTab(a);
		term.addTab(b);
		// close acts on the shown tab, which is b, the last one added.
		menu(term, "File", "close");
		assertTrue(lb.closed);
		assertFalse(la.closed);
		// 閉じたタブの流れが終わっても、表示は残ったタブのまま
		VT100Test.await(() -> b.getTitle().startsWith("Disconnected"));
		Thread.sleep(500);
		assertSame(a, term.tab);
		assertEquals("TamTerm: a", term.getTitle());
		menu(term, "File", "close");
		assertTrue(la.closed);
		// With no tabs left, the blank tab is shown.
		assertSame(TabNull.connect(term), term.tab);
		term.dispose();
	}

	@Test
	public void exitClosesEveryTab() {
		TamTerm term = new TamTerm(false);
		Listener la = new Listener(), lb = new Listener();
		term.addTab(tab(term, "a", la));
		term.addTab(tab(term, "b", lb));
		SecurityManager old = System.getSecurityManager();
		// The security manager allows everything except exit, which it turns into a
		// SecurityException carrying the status. System.exit(0) therefore returns to the test
		// instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			menu(term, "File", "exit");
			fail("exit did not end the program");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		// Both tabs were closed, and dispose ran before System.exit was reached.
		assertTrue(la.closed && lb.closed);
		assertFalse(term.isDisplayable());
	}

	@Test
	public void displayShowsTheMessageAndCloses() {
		TamTerm term = new TamTerm(false);
		// create returns with the dialog already showing, because the dialog is modeless.
		Display d = Display.create(term, "TamTerm: Error", "java.io.IOException: refused\nat line 2");
		assertTrue(d.isShowing());
		assertSame(term, d.getOwner());
		assertEquals("TamTerm: Error", d.getTitle());
		assertEquals("java.io.IOException: refused\nat line 2", ((TextArea) find(d, TextArea.class)).getText());
		Button ok = (Button) find(d, Button.class);
		ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
		// After OK the dialog is disposed and so is no longer displayable.
		assertFalse(d.isDisplayable());
		term.dispose();
	}
}
