/*
 * Drives an 80 by 24 VT100 by writing host output to its writer and reading replies and key codes
 * from its input stream. The tests then check the characters, attributes and colours left in the
 * AwtConsole cell arrays. The console is updated after the write returns. For that reason, show
 * appends a marker at the last cell, waits for it, then erases it, so every assertion sees
 * finished output.
 */
package jp.talrovo.tam.textarea;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.Writer;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

public class VT100Test {
	AwtConsole con;
	VT100 vt100;
	Writer host;
	InputStream keys;

	/** 条件が満たされるまで最大 10 秒待つ */
	public static void await(BooleanSupplier condition) {
		// Polls every 20 ms; the deadline is checked before each sleep, so a condition that never
		// holds fails after about 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}

	/** 画面 y 行目の文字 (空のセルと全角の右半分は除く) */
	public static String row(AwtConsole con, int y) {
		StringBuffer s = new StringBuffer();
		// Cells holding 0 are skipped, which drops both blank cells and the right half of a wide
		// character.
		for (char c : con.Text[y]) if (c != 0) s.append(c);
		return s.toString();
	}

	@Before
	public void setUp() throws Exception {
		con = new AwtConsole(80, 24);
		vt100 = new VT100(80, 24, con);
		host = vt100.getWriter();
		keys = vt100.getInputStream();
	}

	/** ホストの出力を送り、末尾に置いた印が描かれるまで待つ */
	void show(String s) throws Exception {
		// ESC[24;80H is the last cell, Text[23][79] in the zero-based arrays.
		host.write(s + "\033[24;80H#");
		host.flush();
		await(() -> con.Text[23][79] == '#');
		host.write("\033[24;80H\033[K");
		host.flush();
		await(() -> con.Text[23][79] == 0);
	}

	String reply(int n) throws Exception {
		byte[] b = new byte[n];
		// Reads exactly n reply bytes one at a time, blocking until each arrives.
		for (int i = 0; i < n; i++) b[i] = (byte) keys.read();
		return new String(b);
	}

	@Test
	public void cursorMovesAndErases() throws Exception {
		// Row 1 erased from column 3 leaves "ab", row 2 erased up to column 3 leaves "jkl", and
		// ESC[0J from row 3 column 4 erases "pqr" and everything below.
		show("abcdef\r\nghijkl\r\nmnopqr\033[1;3H\033[K\033[2;3H\033[1K\033[3;4H\033[0J");
		assertEquals("ab", row(con, 0));
		assertEquals("jkl", row(con, 1));
		assertEquals("mno", row(con, 2));
		show("\033[2;2HX\033[2J");
		for (int y = 0; y < 23; y++) assertEquals("", row(con, y));
		// ESC[A moves from row 2 to row 1, so Z lands at Text[0][4]; ESC[3B moves to row 4, and W
		// follows at the next column, Text[3][5].
		show("Y\033[2;5H\033[AZ\033[3BW");
		assertEquals('Z', con.Text[0][4]);
		assertEquals('W', con.Text[3][5]);
		// 0 桁目での後退は 0 桁目に留まる
		show("\033[H\b\033[Kq");
		assertEquals("q", row(con, 0));
	}

	@Test
	public void sgrSetsAttributesAndColours() throws Exception {
		Frame frame = new Frame();
		frame.add(con);
		frame.addNotify();
		con.setFont(con.getFont()); // 表示できる部品にして画面のイメージを作る
		// Parameters 1, 4 and 7 set bold, underline and reverse, and 31 and 42 set red on green; 0
		// resets B to black on white with no attribute.
		show("\033[1;4;7;31;42mA\033[0mB");
		// 反転したセルは背景が文字色 (赤) になる
		assertEquals(Color.red.getRGB(), ((BufferedImage) con.screen).getRGB(0, 0));
		frame.dispose();
		assertEquals(FixedFontTextDisplay.AttributeBold | FixedFontTextDisplay.AttributeUnderline | FixedFontTextDisplay.AttributeReverse, con.TextAttribute[0][0]);
		assertEquals(Color.red, con.TextForegroundColor[0][0]);
		assertEquals(Color.green, con.TextBackgroundColor[0][0]);
		assertEquals(0, con.TextAttribute[0][1]);
		assertEquals(Color.black, con.TextForegroundColor[0][1]);
		assertEquals(Color.white, con.TextBackgroundColor[0][1]);
	}

	@Test
	public void scrollRegionIndexAndReverseIndex() throws Exception {
		// Rows 2 and 3 become the scroll region, so the newline at its bottom scrolls only them:
		// r2 leaves, r3 moves up, and x is written on row 3 while r1 and r4 stay.
		show("r1\nr2\nr3\nr4\033[2;3r\033[3;1H\nx");
		assertEquals("r1", row(con, 0));
		assertEquals("r3", row(con, 1));
		assertEquals("x", row(con, 2));
		assertEquals("r4", row(con, 3));
		// Reverse index scrolls the region down, leaving index 1 blank with r3 below it; index
		// then scrolls it back up.
		show("\033M");
		assertEquals("", row(con, 1));
		assertEquals("r3", row(con, 2));
		show("\033D");
		assertEquals("r3", row(con, 1));
		assertEquals("r4", row(con, 3));
	}

	@Test
	public void repliesAndKeyModes() throws Exception {
		// ESC[6n asks for the cursor position, and the answer ESC[5;7R echoes the position just
		// set.
		show("\033[5;7H\033[6n");
		assertEquals("\033[5;7R", reply(6));
		vt100.type(new VT100KeyEvent('\u001c'));
		assertEquals("\033[A", reply(3));
		// ESC[?1h switches cursor keys to application mode, so the key typed next comes back in
		// the ESC O form.
		show("\033[?1h");
		vt100.type(new VT100KeyEvent('\u001f'));
		assertEquals("\033OD", reply(3));
		show("\033[?1l\033=");
		vt100.type(new VT100KeyEvent('\n'));
		show("\033>");
		vt100.type(new VT100KeyEvent('\n'));
		assertEquals("\r\n", reply(2));
	}

	@Test
	public void lineDrawingWideCharactersAndWrapping() throws Exception {
		// ESC(0 selects line drawing, where l, q, k and x are drawn as +, -, + and |; ESC(B
		// returns to ASCII, so the last q stays q.
		show("\033(0lqkx\033(Bq");
		assertEquals("+-+|q", row(con, 0));
		show("\033[2;1H日本");
		assertEquals('日', con.Text[1][0]);
		assertEquals(0, con.Text[1][1]);
		assertEquals('本', con.Text[1][2]);
		// A wide character that does not fit in the one column left moves whole to the next row,
		// so that row keeps 79 a's. After a full row of 80 characters, the next character starts
		// the row below.
		show("\033[3;1H" + "a".repeat(79) + "漢b" + "\033[5;1H" + "c".repeat(80) + "d" + "\033[7;1H" + "e".repeat(80) + "字");
		assertEquals(79, row(con, 2).length());
		assertEquals("漢b", row(con, 3));
		assertEquals("d", row(con, 5));
		assertEquals('字', con.Text[7][0]);
	}
}
