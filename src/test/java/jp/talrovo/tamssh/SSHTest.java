/*
 * Integration tests for the SSH client against a separate SSH-1 server process,
 * stubs/Ssh1Server.java, started once per JVM with a fixed user and password. Helpers pick free
 * ports, retry connections, read with timeouts, and check that forwarded connections carry bytes
 * both ways. The tests cover the shell in command-line mode, channels ending their streams on
 * refusal and on close, a refused X11 request before the shell, and X11 forwarding to a local
 * display.
 */
package jp.talrovo.tamssh;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SSHTest {
	public static final String USER = "tamuser", PASSWORD = "tampass";
	static Process stub;
	static int port;

	public static int freePort() throws IOException {
		// Binding port 0 makes the system pick an unused port, which is released when the socket
		// closes on return.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * stubs/Ssh1Server.java を一度だけ起動し、待ち受けを始めたらそのポートを返す。ログは標準エラーへ。
	 * JVM の終わりに止める。
	 */
	public static synchronized int stubPort() throws IOException {
		if (stub == null) {
			port = freePort();
			// Runs the server as a single-file source program on the same JVM; with
			// redirectErrorStream, both of its outputs come through the one stream read below.
			stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Ssh1Server.java", "" + port, USER, PASSWORD)
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			BufferedReader log = new BufferedReader(new InputStreamReader(stub.getInputStream()));
			String line;
			while ((line = log.readLine()) != null && !line.startsWith("Ssh1Server listening")) System.err.println(line);
			assertNotNull("the stand-in server did not start", line);
			// A background thread keeps reading the server's output, so the process is not left
			// blocked writing to a full pipe.
			new Thread(() -> {
				try {
					for (String l; (l = log.readLine()) != null;) System.err.println(l);
				} catch (IOException e) {
				}
			}).start();
		}
		return port;
	}

	/** 待ち受けが始まるまで接続を繰り返す */
	public static Socket connect(int port) throws Exception {
		// Retries every 100 ms and rethrows when the 102nd attempt fails (i above 100), after
		// about 10 seconds.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** n バイトを読む。10 秒来なければ失敗 */
	public static String read(Socket s, int n) throws IOException {
		s.setSoTimeout(10000);
		byte[] b = new byte[n];
		// readFully waits for all n bytes or throws; the 10-second SO_TIMEOUT makes a stalled read
		// throw instead of hanging.
		new DataInputStream(s.getInputStream()).readFully(b);
		return new String(b);
	}

	/** near から farEnd の受けた接続へ、またその逆へバイトが届くことを確かめる。10 秒で失敗 */
	public static void assertCarriedBothWays(Socket near, ServerSocket farEnd) throws IOException {
		farEnd.setSoTimeout(10000);
		near.getOutputStream().write("ping".getBytes());
		// accept is bounded by the 10-second timeout set on farEnd above.
		Socket far = farEnd.accept();
		assertEquals("ping", read(far, 4));
		far.getOutputStream().write("pong".getBytes());
		assertEquals("pong", read(near, 4));
	}

	@Test
	public void commandLineModeRunsACommandAndStopsWithTheShell() throws Exception {
		SSH ssh = new SSH("127.0.0.1", stubPort(), USER, PASSWORD);
		ssh.execShell();
		PrintStream out = System.out;
		// 止まらずに書き続けても 64KB までしか溜めない
		ByteArrayOutputStream printed = new ByteArrayOutputStream() {
			public synchronized void write(int b) {
				if (count < 65536) super.write(b);
			}
		};
		StdoutPrinter printer = new StdoutPrinter(ssh.getStdout());
		System.setOut(new PrintStream(printed, true));
		try {
			printer.start();
			ssh.getStdin().write("echo $((6*7)); exit\n".getBytes());
			// Waits up to 20 seconds for the printer thread to end after the shell exits.
			printer.join(20000);
		} finally {
			System.setOut(out);
		}
		assertFalse("still printing after the shell ended", printer.isAlive());
		// 6*7 is worked out by the remote shell, so "42" followed by CR LF shows the command ran
		// there.
		assertTrue(printed.toString(), printed.toString().contains("42\r\n"));
		// ISO-8859-1 maps each byte to one char, so this checks that no byte 255 was printed.
		assertEquals(-1, printed.toString("ISO-8859-1").indexOf('\u00ff'));
	}

	/** 終わりまで読む。読み手が閉じられて例外になっても終わりとみなす */
	static void drain(InputStream in) {
		try {
			while (in.read() != -1);
		} catch (IOException e) {
		}
	}

	@Test(timeout = 30000)
	public void aRefusedChannelAndAClosedSessionEndTheirStreams() throws Exception {
		SSH ssh = new SSH("127.0.0.1", stubPort(), USER, PASSWORD);
		ssh.execShell();
		// A forward to a port nobody listens on is refused; its stream must end by itself for
		// drain to return within the 30-second limit.
		drain(ssh.getPublicInputStream(ssh.openMsgPort("127.0.0.1", freePort())));
		ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int channel = ssh.openMsgPort("127.0.0.1", target.getLocalPort());
		// accept confirms the forwarded connection reached the target before the session is
		// closed.
		target.accept();
		ssh.close();
		// After close, both the open channel's stream and the shell's stdout must reach end of
		// stream.
		assertEquals(-1, ssh.getPublicInputStream(channel).read());
		InputStream stdout = ssh.getStdout();
		while (stdout.read() != -1);
		target.close();
	}

	@Test
	public void anX11RequestBeforeTheShellGetsItsOwnAnswer() throws Exception {
		// 相手側の表示 :10 (6010) をほかの X サーバーが使っている
		ServerSocket taken = null;
		// Retries binding every 100 ms because the port may still be in use.
		for (int i = 0; taken == null; i++) {
			try {
				taken = new ServerSocket(6010, 1, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		SSH ssh = new SSH("127.0.0.1", stubPort(), USER, PASSWORD);
		try {
			// With 6010 taken, the X11 request must fail with IOException, and the shell must
			// still start afterwards.
			ssh.requestX11Forwarding("127.0.0.1", 0);
			fail("a refused X11 request passed");
		} catch (IOException e) {
		} finally {
			taken.close();
		}
		ssh.execShell();
		ssh.close();
	}

	@Test
	public void x11ConnectionReachesTheLocalDisplay() throws Exception {
		ServerSocket display = null;
		// Display numbers from 50 upward are tried until one binds, giving a local X port of 6000
		// + number.
		int number = 50;
		while (display == null) {
			try {
				display = new ServerSocket(6000 + number, 1, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				number++;
			}
		}
		SSH ssh = new SSH("127.0.0.1", stubPort(), USER, PASSWORD);
		ssh.execShell();
		ssh.requestX11Forwarding("127.0.0.1", number);
		// Port 6010 is display :10 on the server side; bytes sent there must reach the local
		// display socket and come back.
		assertCarriedBothWays(connect(6010), display);
		ssh.close();
		display.close();
	}
}
