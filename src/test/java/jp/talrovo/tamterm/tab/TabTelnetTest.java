/*
 * Tests the telnet tab against a local ServerSocket acting as the host. The first test covers
 * option negotiation, host output reaching the screen, typed keys reaching the host, and the title
 * after disconnect. The others cover a reader started late and the cancel and bad-port paths of
 * the login dialog.
 */
package jp.talrovo.tamterm.tab;

import static jp.talrovo.tam.textarea.VT100Test.await;
import static jp.talrovo.tam.textarea.VT100Test.row;
import static jp.talrovo.tamterm.TamTermTest.add;
import static jp.talrovo.tamterm.TamTermTest.answer;
import static jp.talrovo.tamterm.TamTermTest.find;
import static jp.talrovo.tamterm.TamTermTest.showing;
import static org.junit.Assert.*;

import java.awt.TextArea;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.talrovo.tam.textarea.AwtConsole;
import jp.talrovo.tamterm.TamTerm;
import jp.talrovo.tamterm.TamTermTest;

import org.junit.Test;

public class TabTelnetTest {
	TamTerm term = new TamTerm(false);

	@Test
	public void telnetTabTalksToTheHostUntilItDisconnects() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String name = "127.0.0.1:" + server.getLocalPort();
		answer("TamTerm: Login", "UTF8", "connect", "127.0.0.1", "" + server.getLocalPort());
		final Tab tab = TabTelnet.connect(term);
		add(term, tab);
		Socket peer = server.accept();
		OutputStream out = peer.getOutputStream();
		DataInputStream in = new DataInputStream(peer.getInputStream());
		// Sends IAC DO TERMINAL-TYPE (255 253 24) and IAC WILL ECHO (255 251 1). The client must
		// refuse the first with IAC WONT 24, and only those three reply bytes are checked.
		out.write(new byte[] { (byte) 255, (byte) 253, 24, (byte) 255, (byte) 251, 1 });
		out.write("login: ".getBytes());
		byte[] reply = new byte[3];
		in.readFully(reply);
		assertArrayEquals(new byte[] { (byte) 255, (byte) 252, 24 }, reply);
		// The negotiation bytes must not reach the screen: row 0 holds only the prompt.
		await(() -> row((AwtConsole) tab.con, 0).equals("login: "));
		assertEquals(name, tab.getTitle());

		TabTest.type(tab, 0, 'x');
		// One typed key must arrive at the host as one byte.
		assertEquals('x', in.read());

		peer.close();
		// Closing the peer ends the tab's stream, and the title of the window, still showing this
		// tab, changes to Disconnected followed by host:port.
		await(() -> term.getTitle().equals("TamTerm: Disconnected " + name));
		assertFalse(tab.isAlive());
		term.dispose();
	}

	@Test
	public void aTabThatReadsBeforeTheSocketReaderRunsStillShowsTheHost() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket sock = new Socket("127.0.0.1", server.getLocalPort());
		// The host's bytes are written before the reader starts, so they wait in the socket.
		server.accept().getOutputStream().write("hello".getBytes());
		PipedInputStream pipe = new PipedInputStream();
		// The reader copies the socket's bytes into pipe, which the Tab built next takes as its
		// input.
		SocketReader reader = new SocketReader(sock, pipe, null);
		Tab tab = new Tab(term, "late", new ByteArrayOutputStream(), pipe, "UTF8", new TamTermTest.Listener());
		Thread.sleep(200); // SocketReader のスレッドより先に Tab が読み始める
		reader.start();
		// The text must still appear even though the tab began reading pipe before the reader
		// thread ran.
		await(() -> row((AwtConsole) tab.con, 0).equals("hello"));
		term.dispose();
	}

	@Test
	public void cancelOpensNothingAndABadPortShowsAnError() {
		// Cancel makes connect return null.
		answer("TamTerm: Login", null, "cancel", "127.0.0.1");
		assertNull(TabTelnet.connect(term));
		// A port of "telnet" is not a number, so connect shows the NumberFormatException in the
		// error dialog and returns null.
		answer("TamTerm: Login", null, "connect", "127.0.0.1", "telnet");
		assertNull(TabTelnet.connect(term));
		TextArea message = (TextArea) find(showing("TamTerm: Error"), TextArea.class);
		assertTrue(message.getText().startsWith("java.lang.NumberFormatException"));
		term.dispose();
	}
}
