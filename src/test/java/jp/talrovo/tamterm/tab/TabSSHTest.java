/*
 * Opens SSH tabs through the login dialog against the local SSH-1 server from SSHTest. One tab
 * runs a command in the terminal and forwards a local port through the Option menu. The other uses
 * a wrong password and expects an error dialog and no tab.
 */
package jp.talrovo.tamterm.tab;

import static jp.talrovo.tam.textarea.VT100Test.await;
import static jp.talrovo.tam.textarea.VT100Test.row;
import static jp.talrovo.tamssh.SSHTest.*;
import static jp.talrovo.tamterm.TamTermTest.answer;
import static jp.talrovo.tamterm.TamTermTest.find;
import static jp.talrovo.tamterm.TamTermTest.showing;
import static org.junit.Assert.*;

import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.ServerSocket;

import jp.talrovo.tam.textarea.AwtConsole;
import jp.talrovo.tamterm.TamTerm;

import org.junit.After;
import org.junit.Test;

public class TabSSHTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own window, disposed
	 * by tearDown.
	 */
	TamTerm term = new TamTerm(false);

	@After
	public void tearDown() {
		term.dispose();
	}

	static boolean shows(Tab tab, String line) {
		for (int y = 0; y < 24; y++) {
			if (row((AwtConsole) tab.con, y).equals(line)) return true;
		}
		return false;
	}

	@Test
	public void sshTabRunsAShellCommandAndForwardsAPort() throws Exception {
		// Fields are host, user, password and port in dialog order, and the answer thread starts
		// before connect shows the dialog.
		answer("TamTerm: Login", "UTF8", "connect", "127.0.0.1", USER, PASSWORD, "" + stubPort());
		Tab tab = TabSSH.connect(term);
		assertEquals(USER + "@127.0.0.1", tab.getTitle());
		// Keys go through the tab's own key handling, and the remote shell's answer must appear on
		// one of the 24 rows.
		for (char c : "echo $((6*7))\n".toCharArray()) TabTest.type(tab, 0, c);
		await(() -> shows(tab, "42"));

		MenuItem[] items = tab.getOptionMenus();
		assertEquals("port forward", items[0].getLabel());
		assertEquals("X forward", items[1].getLabel());
		ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int local = freePort();
		// The port-forward dialog takes the local port, the target host and the target port; its
		// answer thread starts before the menu item fires.
		answer("PortForward", null, "connect", "" + local, "127.0.0.1", "" + target.getLocalPort());
		items[0].dispatchEvent(new ActionEvent(items[0], ActionEvent.ACTION_PERFORMED, "port forward"));
		assertCarriedBothWays(connect(local), target);
		tab.close();
		assertFalse(tab.isAlive());
	}

	@Test
	public void aWrongPasswordShowsAnErrorAndOpensNoTab() throws Exception {
		answer("TamTerm: Login", null, "connect", "127.0.0.1", USER, "wrong", "" + stubPort());
		// connect returns null on a failed login, and the error dialog's text must contain the
		// password hint.
		assertNull(TabSSH.connect(term));
		TextArea message = (TextArea) find(showing("TamTerm: Error"), TextArea.class);
		assertTrue(message.getText(), message.getText().contains("Is password right?"));
	}
}
