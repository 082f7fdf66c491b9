/*
 * Ssh1Server: a stand-in SSH-1.5 server, not part of TamTerm. No package registry serves an
 * SSH-1 server any more, so this one file (JDK only, no TamTerm class) lets TamTerm's SSH client
 * be tried and tested here. It does the real work of protocol 1.5: RSA session key exchange,
 * 3DES, password login, a shell under a pseudo-terminal, port forwarding and X11 forwarding.
 *
 *   java stubs/Ssh1Server.java PORT USER PASSWORD
 *
 * It listens on 127.0.0.1:PORT, serves several connections at once and writes one stderr line
 * per message. X11 forwarding listens on 127.0.0.1:6010 (display :10).
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Ssh1Server {
	static final int DISCONNECT = 1, PUBLIC_KEY = 2, SESSION_KEY = 3, USER = 4, AUTH_PASSWORD = 9, REQUEST_PTY = 10,
			EXEC_SHELL = 12, EXEC_CMD = 13, SUCCESS = 14, FAILURE = 15, STDIN_DATA = 16, STDOUT_DATA = 17, EOF = 19,
			EXITSTATUS = 20, OPEN_CONFIRMATION = 21, OPEN_FAILURE = 22, CHANNEL_DATA = 23, CHANNEL_CLOSE = 24,
			CLOSE_CONFIRMATION = 25, X11_OPEN = 27, PORT_OPEN = 29, IGNORE = 32, EXIT_CONFIRMATION = 33,
			X11_REQUEST_FORWARDING = 34, DEBUG = 36;
	static final int CIPHER_3DES = 3, AUTH_PASSWORD_MASK = 1 << 3, X11_PORT = 6010;

	static final SecureRandom random = new SecureRandom();
	/** Channel numbers are counted across all connections. */
	static final AtomicInteger channelNumbers = new AtomicInteger(1);
	static String user, password;
	static RSAPrivateCrtKey serverKey, hostKey;

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: java stubs/Ssh1Server.java PORT USER PASSWORD");
			System.exit(2);
		}
		user = args[1];
		password = args[2];
		// The server key is made once at start and kept for the whole run, whereas an SSH-1 server
		// such as OpenSSH's sshd regenerates it at intervals.
		serverKey = rsa(768);
		hostKey = rsa(1024);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.err.println("Ssh1Server listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> new Session(socket).run()).start();
		}
	}

	static RSAPrivateCrtKey rsa(int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits, random);
		return (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
	}

	/** An mp-int's bytes without sign byte, as SSH-1 hashes and sends them. */
	static byte[] unsigned(BigInteger n) {
		byte[] b = n.toByteArray();
		return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	/** Undoes one RSA encryption with PKCS#1 type 2 padding. */
	static BigInteger rsaDecrypt(BigInteger c, RSAPrivateCrtKey key) throws IOException {
		byte[] m = unsigned(c.modPow(key.getPrivateExponent(), key.getModulus()));
		// the leading 0 of the padded block is gone, so the block starts at its type byte 2
		int i = 1;
		if (m[0] != 2) throw new IOException("bad RSA padding");
		while (i < m.length && m[i] != 0) i++;
		return new BigInteger(1, Arrays.copyOfRange(m, i + 1, m.length));
	}

	static Cipher des(int mode, byte[] key, int from) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, from, 8, "DES"), new IvParameterSpec(new byte[8]));
		return cipher;
	}

	static final int[] crcTable = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			crcTable[n] = c;
		}
	}

	/** SSH-1's CRC-32: starts at 0, no final inversion. */
	static int crc(byte[] b, int length) {
		int c = 0;
		for (int i = 0; i < length; i++) c = crcTable[(c ^ b[i]) & 0xff] ^ (c >>> 8);
		return c;
	}

	/** A forwarded connection: our channel number, the client's, and the socket it carries. */
	static final class Channel {
		final int mine = channelNumbers.getAndIncrement();
		volatile int theirs = -1;
		final Socket socket;

		Channel(Socket socket) {
			this.socket = socket;
		}
	}

	static final class Session {
		final Socket socket;
		final String name;
		DataInputStream in;
		OutputStream out;
		Cipher[] decrypt, encrypt;
		String term, client;
		boolean authenticated;
		Process shell;
		ServerSocket x11;
		final Map<Integer, Channel> channels = new ConcurrentHashMap<>();

		Session(Socket socket) {
			this.socket = socket;
			this.name = "[" + socket.getPort() + "] ";
		}

		void log(String s) {
			System.err.println(name + s);
		}

		void run() {
			try {
				in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				out.write("SSH-1.5-Ssh1Server\n".getBytes("ISO-8859-1"));
				out.flush();
				// byte by byte, so nothing of the first packet is read ahead
				StringBuilder version = new StringBuilder();
				for (int c; (c = in.read()) != '\n'; version.append((char) c)) {
					if (c < 0) throw new IOException("no version line");
				}
				log("client version " + version.toString().trim());
				if (!version.toString().startsWith("SSH-1.")) throw new IOException("not SSH-1");
				byte[] cookie = new byte[8];
				random.nextBytes(cookie);
				sendPublicKey(cookie);
				while (true) {
					if (!handle(readPacket(), cookie)) break;
				}
			} catch (Exception e) {
				log("closed: " + e);
			} finally {
				close();
			}
		}

		void sendPublicKey(byte[] cookie) throws IOException {
			Message m = new Message();
			m.out.write(cookie);
			m.out.writeInt(serverKey.getModulus().bitLength());
			m.mpint(serverKey.getPublicExponent()).mpint(serverKey.getModulus());
			m.out.writeInt(hostKey.getModulus().bitLength());
			m.mpint(hostKey.getPublicExponent()).mpint(hostKey.getModulus());
			m.out.writeInt(0);
			// Only 3DES is offered; sshd's SSH-1 also offered Blowfish.
			m.out.writeInt(1 << CIPHER_3DES);
			// Only password login is offered, where sshd also offers RSA authentication.
			m.out.writeInt(AUTH_PASSWORD_MASK);
			send(PUBLIC_KEY, m);
		}

		/** Handles one message; false ends the connection. */
		boolean handle(byte[] payload, byte[] cookie) throws Exception {
			DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(payload, 1, payload.length - 1));
			int type = payload[0] & 0xff;
			log("message " + type + ", " + (payload.length - 1) + " bytes");
			if (decrypt == null && type != SESSION_KEY && type != IGNORE && type != DEBUG) {
				throw new IOException("expected the session key");
			}
			switch (type) {
			case SESSION_KEY:
				sessionKey(data, cookie);
				send(SUCCESS, new Message());
				break;
			case USER:
				client = string(data);
				// a password is always needed
				send(FAILURE, new Message());
				break;
			case AUTH_PASSWORD:
				// The password is checked against the command-line value rather than a system
				// account. The shell started later runs as the user running this program, not as
				// the logged-in user.
				authenticated = user.equals(client) && password.equals(string(data));
				log(authenticated ? "login " + client : "wrong user or password");
				send(authenticated ? SUCCESS : FAILURE, new Message());
				break;
			case IGNORE:
			case DEBUG:
				break;
			case DISCONNECT:
				return false;
			default:
				if (!authenticated) {
					send(FAILURE, new Message());
				} else {
					return session(type, data);
				}
			}
			return true;
		}

		/** Messages after login. */
		boolean session(int type, DataInputStream data) throws Exception {
			Channel channel;
			switch (type) {
			case REQUEST_PTY:
				// Only the terminal type is read from the pty request. The rows, columns, pixel
				// sizes and modes that sshd applies to the pty are ignored here.
				term = string(data);
				send(SUCCESS, new Message());
				break;
			case EXEC_SHELL:
			case EXEC_CMD:
				// A shell request runs /bin/sh rather than the user's login shell as sshd does.
				String command = type == EXEC_CMD ? string(data) : "/bin/sh";
				ProcessBuilder builder = new ProcessBuilder(term != null ? List.of("script", "-qfc", command, "/dev/null")
						: List.of("/bin/sh", "-c", command));
				if (term != null) builder.environment().put("TERM", term);
				shell = builder.redirectErrorStream(true).start();
				new Thread(this::pumpShell).start();
				break;
			case STDIN_DATA:
				if (shell != null) {
					shell.getOutputStream().write(bytes(data));
					shell.getOutputStream().flush();
				}
				break;
			case EOF:
				if (shell != null) shell.getOutputStream().close();
				break;
			case EXIT_CONFIRMATION:
				return false;
			case PORT_OPEN:
				int theirs = data.readInt();
				String host = string(data);
				int port = data.readInt();
				try {
					channel = new Channel(new Socket(host, port));
				} catch (IOException e) {
					log("port open " + host + ":" + port + " failed: " + e);
					send(OPEN_FAILURE, new Message().i(theirs));
					break;
				}
				channel.theirs = theirs;
				channels.put(channel.mine, channel);
				send(OPEN_CONFIRMATION, new Message().i(theirs).i(channel.mine));
				log("channel " + channel.mine + " to " + host + ":" + port);
				pump(channel);
				break;
			case OPEN_CONFIRMATION:
				channel = channels.get(data.readInt());
				if (channel != null) {
					channel.theirs = data.readInt();
					pump(channel);
				}
				break;
			case OPEN_FAILURE:
			case CLOSE_CONFIRMATION:
				channel = channels.remove(data.readInt());
				if (channel != null) channel.socket.close();
				break;
			case CHANNEL_DATA:
				channel = channels.get(data.readInt());
				if (channel != null) {
					try {
						channel.socket.getOutputStream().write(bytes(data));
					} catch (IOException e) {
						log("channel " + channel.mine + ": " + e);
					}
				}
				break;
			case CHANNEL_CLOSE:
				channel = channels.remove(data.readInt());
				if (channel != null) {
					channel.socket.close();
					send(CLOSE_CONFIRMATION, new Message().i(channel.theirs));
				}
				break;
			case X11_REQUEST_FORWARDING:
				// The X11 protocol and cookie are only logged. No xauth entry is made and DISPLAY
				// is not set for the shell, both of which sshd does, and the port is always 6010
				// instead of the first free display.
				log("X11 protocol " + string(data) + ", cookie " + string(data));
				if (x11 == null) {
					try {
						x11 = new ServerSocket(X11_PORT, 50, InetAddress.getByName("127.0.0.1"));
					} catch (IOException e) {
						log("X11 forwarding failed: " + e);
						send(FAILURE, new Message());
						break;
					}
					System.err.println(name + "X11 forwarding on display :" + (X11_PORT - 6000) + " (127.0.0.1:" + X11_PORT + ")");
					new Thread(this::acceptX11).start();
				}
				send(SUCCESS, new Message());
				break;
			default:
				// Window-size changes and remote port-forward requests, which sshd carries out,
				// land here and get FAILURE.
				send(FAILURE, new Message());
			}
			return true;
		}

		void sessionKey(DataInputStream data, byte[] cookie) throws Exception {
			if (data.readUnsignedByte() != CIPHER_3DES) throw new IOException("cipher is not 3DES");
			byte[] theirCookie = new byte[8];
			data.readFully(theirCookie);
			if (!Arrays.equals(cookie, theirCookie)) throw new IOException("cookie differs");
			BigInteger key = mpint(data);
			boolean hostOutside = hostKey.getModulus().compareTo(serverKey.getModulus()) > 0;
			key = rsaDecrypt(key, hostOutside ? hostKey : serverKey);
			key = rsaDecrypt(key, hostOutside ? serverKey : hostKey);
			byte[] k = unsigned(key);
			byte[] sessionKey = new byte[32];
			System.arraycopy(k, 0, sessionKey, 32 - k.length, k.length);
			byte[] id = MessageDigest.getInstance("MD5").digest(concat(unsigned(hostKey.getModulus()),
					unsigned(serverKey.getModulus()), cookie));
			for (int i = 0; i < 16; i++) sessionKey[i] ^= id[i];
			// SSH-1 3DES: three CBC passes, each chained on its own
			decrypt = new Cipher[] { des(Cipher.DECRYPT_MODE, sessionKey, 16), des(Cipher.ENCRYPT_MODE, sessionKey, 8),
					des(Cipher.DECRYPT_MODE, sessionKey, 0) };
			encrypt = new Cipher[] { des(Cipher.ENCRYPT_MODE, sessionKey, 0), des(Cipher.DECRYPT_MODE, sessionKey, 8),
					des(Cipher.ENCRYPT_MODE, sessionKey, 16) };
		}

		void pumpShell() {
			try {
				InputStream output = shell.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = output.read(buffer)) > 0;) {
					send(STDOUT_DATA, new Message().string(buffer, n));
				}
				send(EXITSTATUS, new Message().i(shell.waitFor()));
			} catch (Exception e) {
				log("shell: " + e);
			}
		}

		void acceptX11() {
			try {
				while (true) {
					Channel channel = new Channel(x11.accept());
					channels.put(channel.mine, channel);
					log("X11 connection, channel " + channel.mine);
					send(X11_OPEN, new Message().i(channel.mine));
				}
			} catch (Exception e) {
				log("X11 listener: " + e);
			}
		}

		/** Carries a channel's socket to the client until it ends, then closes the channel. */
		void pump(Channel channel) {
			new Thread(() -> {
				try {
					InputStream from = channel.socket.getInputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = from.read(buffer)) > 0;) {
						send(CHANNEL_DATA, new Message().i(channel.theirs).string(buffer, n));
					}
				} catch (IOException e) {
				}
				try {
					if (channels.remove(channel.mine) != null) {
						channel.socket.close();
						send(CHANNEL_CLOSE, new Message().i(channel.theirs));
					}
				} catch (IOException e) {
				}
			}).start();
		}

		void close() {
			try {
				socket.close();
				if (x11 != null) x11.close();
				for (Channel channel : channels.values()) channel.socket.close();
			} catch (IOException e) {
			}
			if (shell != null) shell.destroy();
		}

		byte[] readPacket() throws IOException {
			int length = in.readInt();
			if (length < 5 || length > 262144) throw new IOException("bad packet length " + length);
			byte[] packet = new byte[(length / 8 + 1) * 8];
			in.readFully(packet);
			if (decrypt != null) packet = decrypt[2].update(decrypt[1].update(decrypt[0].update(packet)));
			int crc = new DataInputStream(new java.io.ByteArrayInputStream(packet, packet.length - 4, 4)).readInt();
			if (crc != crc(packet, packet.length - 4)) throw new IOException("CRC error");
			return Arrays.copyOfRange(packet, packet.length - length, packet.length - 4);
		}

		void send(int type, Message m) throws IOException {
			byte[] data = m.bytes.toByteArray();
			int length = data.length + 5;
			byte[] packet = new byte[(length / 8 + 1) * 8];
			int start = packet.length - length;
			if (encrypt != null) random.nextBytes(packet);
			packet[start] = (byte) type;
			System.arraycopy(data, 0, packet, start + 1, data.length);
			int crc = crc(packet, packet.length - 4);
			for (int i = 0; i < 4; i++) packet[packet.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
			synchronized (this) {
				if (encrypt != null) packet = encrypt[2].update(encrypt[1].update(encrypt[0].update(packet)));
				new DataOutputStream(out).writeInt(length);
				out.write(packet);
				out.flush();
			}
		}
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) all.writeBytes(part);
		return all.toByteArray();
	}

	static byte[] bytes(DataInputStream data) throws IOException {
		byte[] b = new byte[data.readInt()];
		data.readFully(b);
		return b;
	}

	static String string(DataInputStream data) throws IOException {
		return new String(bytes(data), "ISO-8859-1");
	}

	static BigInteger mpint(DataInputStream data) throws IOException {
		byte[] b = new byte[(data.readUnsignedShort() + 7) / 8];
		data.readFully(b);
		return new BigInteger(1, b);
	}

	/** A message's data, written in SSH-1's types. */
	static final class Message {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Message i(int value) throws IOException {
			out.writeInt(value);
			return this;
		}

		Message string(byte[] b, int length) throws IOException {
			out.writeInt(length);
			out.write(b, 0, length);
			return this;
		}

		Message mpint(BigInteger n) throws IOException {
			out.writeShort(n.bitLength());
			out.write(unsigned(n));
			return this;
		}
	}
}
