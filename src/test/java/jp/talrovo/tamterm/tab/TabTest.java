/*
 * Tests a Tab inside a TamTerm. They check that host bytes in JIS and Shift_JIS show as the same
 * text, that JIS input and pastes are sent as ISO-2022-JP escape sequences, that Alt+digit
 * switches tabs, and that a mouse selection can be copied and pasted with Alt+c and Alt+v. Each
 * test feeds host output through a pipe, waits with await until a screen row matches, drives the
 * console's listeners directly, and reads what the tab sent from a ByteArrayOutputStream. tearDown
 * disposes the shared term after every test.
 */
package jp.talrovo.tamterm.tab;

import static jp.talrovo.tam.textarea.VT100Test.await;
import static jp.talrovo.tam.textarea.VT100Test.row;
import static jp.talrovo.tamterm.TamTermTest.add;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import jp.talrovo.tam.textarea.AwtConsole;
import jp.talrovo.tamterm.TamTerm;
import jp.talrovo.tamterm.TamTermTest.Listener;

import org.junit.After;
import org.junit.Test;

public class TabTest {
	static final int ALT = InputEvent.ALT_DOWN_MASK;
	TamTerm term = new TamTerm(false);
	/**
	 * This is the real system clipboard, so each test overwrites whatever the desktop had copied.
	 */
	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

	/** コンソールに登録されたキーリスナーへ文字 c を打つ */
	static void type(Tab tab, int modifiers, char c) {
		// The event is handed to every registered KeyListener directly rather than posted to the
		// AWT queue, so no window or focus is needed.
		Component con = (Component) tab.con;
		KeyEvent e = new KeyEvent(con, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, c);
		for (KeyListener l : con.getKeyListeners()) l.keyTyped(e);
	}

	/** 1 行目の column 桁目でのマウスイベント */
	static MouseEvent mouse(AwtConsole con, int id, int column) {
		// Column widths assume an 80-column screen, and the +1 puts the point just inside the
		// cell; with a preferred width of 640, column 4 gives x = 33, and y = 1 lies in the first
		// row.
		return new MouseEvent(con, id, 0, 0, column * con.getPreferredSize().width / 80 + 1, 1, 1, false);
	}

	@After
	public void tearDown() {
		term.dispose();
	}

	@Test
	public void japaneseEncodingsShowAndJisPastesAsIso2022jp() throws Exception {
		PipedOutputStream jisHost = new PipedOutputStream(), sjisHost = new PipedOutputStream();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		Tab jis = new Tab(term, "jis", sent, new PipedInputStream(jisHost), "EUC_JP(JIS)", new Listener());
		Tab sjis = new Tab(term, "sjis", new ByteArrayOutputStream(), new PipedInputStream(sjisHost), "SJIS", new Listener());
		// ESC $ B switches to two-byte JIS, the four bytes are the two characters asserted below,
		// and ESC ( B returns to ASCII before the "!".
		jisHost.write("\033$BF|K\\\033(B!".getBytes("ISO-8859-1"));
		jisHost.flush();
		sjisHost.write("日本!".getBytes("SJIS"));
		sjisHost.flush();
		await(() -> row((AwtConsole) jis.con, 0).equals("日本!"));
		await(() -> row((AwtConsole) sjis.con, 0).equals("日本!"));

		add(term, jis);
		clipboard.setContents(new StringSelection("日本"), null);
		type(jis, ALT, 'v');
		// No await is needed here because the paste has already reached sent when type returns;
		// every pasted run is wrapped in its own escape pair.
		assertArrayEquals("\033$BF|K\\\033(B".getBytes("ISO-8859-1"), sent.toByteArray());
		type(jis, 0, '本');
		// The typed character arrives later, so the test waits: 10 pasted bytes (3 + 4 + 3) plus 8
		// for one character wrapped in escapes (3 + 2 + 3) make 18.
		await(() -> sent.size() >= 18);
		assertEquals("\033$BF|K\\\033(B\033$BK\\\033(B", sent.toString("ISO-8859-1"));
	}

	@Test
	public void altKeysSwitchTabsCopyAndPaste() throws Exception {
		PipedOutputStream host = new PipedOutputStream();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		Tab a = new Tab(term, "a", sent, new PipedInputStream(host), "UTF8", new Listener());
		Tab b = new Tab(term, "b", new ByteArrayOutputStream(), new PipedInputStream(), "UTF8", new Listener());
		add(term, a);
		add(term, b);
		// Alt+1 and Alt+2 pick tabs by position from any tab's console, and the window title
		// follows the selected tab.
		type(b, ALT, '1');
		assertSame(a, term.tab);
		type(a, ALT, '2');
		assertSame(b, term.tab);
		assertEquals("TamTerm: b", term.getTitle());
		type(b, ALT, '1');

		host.write("hello world".getBytes());
		host.flush();
		AwtConsole con = (AwtConsole) a.con;
		await(() -> row(con, 0).equals("hello world"));
		// A press at column 0 and a release at column 4 select "hello"; the drag to column 2 in
		// between does not decide the end.
		con.mousePressed(mouse(con, MouseEvent.MOUSE_PRESSED, 0));
		con.mouseDragged(mouse(con, MouseEvent.MOUSE_DRAGGED, 2));
		con.mouseReleased(mouse(con, MouseEvent.MOUSE_RELEASED, 4));
		type(a, ALT, 'c');
		assertEquals("hello", clipboard.getData(DataFlavor.stringFlavor));
		type(a, ALT, 'v');
		// Alt+v sends the clipboard text to the host through the tab's output stream.
		assertEquals("hello", sent.toString("UTF8"));

		// 部品の下へはみ出したドラッグは最後の行までを選ぶ
		con.mousePressed(mouse(con, MouseEvent.MOUSE_PRESSED, 6));
		// y = 5000 lies far below the console, so the selection runs from column 6 to the end of
		// the last row.
		con.mouseDragged(new MouseEvent(con, MouseEvent.MOUSE_DRAGGED, 0, 0, 20, 5000, 1, false));
		con.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
		con.mouseReleased(new MouseEvent(con, MouseEvent.MOUSE_RELEASED, 0, 0, 20, 5000, 1, false));
		// The 23 newlines show a 24-row screen, where every row after the first is empty and adds
		// only its line break.
		assertEquals("world" + "\n".repeat(23), con.getSelectedString());
	}
}
