/*
 * Implements an SSH 1.5 client session over one pair of streams. connect exchanges version lines,
 * reads the server's keys, sends a session key encrypted twice with RSA, switches to 3DES and then
 * authenticates the user, with or without a password, reading each reply synchronously through
 * readBPP. execShell requests a pty and a shell, then hands reading to a PacketReader thread and
 * stdin forwarding to a StdinForwarder thread. sendBPP is synchronized, so those threads, channel
 * senders and keep-alives can share the output stream. The inner channel table keeps parallel
 * vectors that map local channel numbers to remote numbers and pipe pairs.
 */
package jp.talrovo.tamssh;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

import jp.talrovo.tamssh.security.MD5;
import jp.talrovo.tamssh.security.TDEAdecoder;
import jp.talrovo.tamssh.security.TDEAencoder;

/**
 * 
 * <p>This library implements the SSH v1.5 protocol specifications.  </p>
 * <p>  Simple usage: </p>
 * <pre>
 * SSH ssh = new SSH("localhost", 22, "username", "password");
 * ssh.execShell();
 * OutputStream stdin = ssh.getStdin();
 * InputStream stdout = ssh.getStdout();
 * 
 * 
 * 
 * new StdoutPrinter(stdout).start();
 * while(true){
 *   stdin.write(System.in.read());
 * }
 * 
 * 
 * 
 * public final class StdoutPrinter extends Thread{
 *   private final InputStream is;
 *   StdoutPrinter(InputStream is){
 *     this.is = is;
 *   }
 *   public void run(){
 *     try{
 *       while(true){
 *  		 int ptr = is.read();
 *         System.out.write(ptr);
 *       }
 *     }catch(IOException e){
 *     }
 *   }
 * }
 * </pre>
 * <br>
 * If you test by excuting the "main" method of this class,
 * the terminal mode starts.<br>
 * "java jp.talrovo.tamssh.SSH -l [username] [host]"<br>
 * It asks for the password first; add "-debug" for debug output.
 * <br> <br>
 * <b>Note</b> <br>
 * this version can't authenticate server key and user. <br>
 * <p>
 */


public final class SSH {

	// connection
	private String host = null;
	/**
	 * Raw transport streams set by connect; every packet is read from is and written to os.
	 */
	private InputStream is = null;
	private OutputStream os = null;

	// factor
	private byte[] anti_spoofing_cookie;

	private int server_key_bits;
	private BigInteger server_key_public_exponent;
	private BigInteger server_key_public_modulus;

	private int host_key_bits;
	private BigInteger host_key_public_exponent;
	private BigInteger host_key_public_modulus;

	private int protocol_flags;
	private int supported_ciphers_mask;
	private int supported_authentications_mask;

	/**
	 * session_id is the 16-byte MD5 of both moduli and the cookie; session_key is 32 random bytes,
	 * of which the first 24 become the 3DES keys.
	 */
	private byte[] session_id;
	private byte[] session_key;

	/**
	 * Starts at NONE so that the packets before the session key is sent travel in plain form;
	 * setCipherType switches it.
	 */
	private int cipher_type = SSH_CIPHER_NONE;

	private TDEAencoder DES3_send;
	private TDEAdecoder DES3_receive;

	/**
	 * PacketReader writes server output into stdout, which callers read through stdout_public;
	 * caller writes to stdin_public arrive in stdin, where StdinForwarder reads them.
	 */
	PipedOutputStream stdout = new PipedOutputStream();
	private PipedOutputStream stderr;
	PipedInputStream stdin = new PipedInputStream();

	private PipedInputStream stdout_public;
	private PipedInputStream stderr_public;
	private PipedOutputStream stdin_public;

	channel channels = new channel();

	/**
	 * Display host and number that PacketReader connects to when the server opens an X11 channel;
	 * requestX11Forwarding sets them.
	 */
	String XDisplayHost = null;
	int XDisplayNumber = 0;

	// debug
	boolean debug = false;

	// execShell の後は応答を PacketReader が読む
	private boolean shell_started = false;


	/**
	 * Connects the two pipe pairs; both pipes are fresh and unconnected, and any IOException is
	 * ignored.
	 */
	public
	SSH(){
		try{
			stdout_public = new PipedInputStream(stdout);
			stdin_public = new PipedOutputStream(stdin);
		}catch(IOException e){

		}
	}



	/**
	 *
	 * connect with server and make a session.
	 */
	public
	SSH(String host,
		int port,
		String user,
		String password)
	throws IOException
	{

		this();

		// If the handshake throws, the socket is closed before the exception is passed on.
		Socket socket = new Socket(host, port);

		try{
			connect(socket.getInputStream(),
					socket.getOutputStream(),
					user,
					password);
		}catch(IOException e){
			socket.close();
			throw e;
		}

	}


	/**
	 * 
	 * make a SSH session.
	 */
	public
	SSH(InputStream is,
		OutputStream os,
		String user,
		String password)
	throws IOException
	{

		this();
		connect(is, os, user, password);

	}


	/**
	 * 
	 * get the remote shell's stdout via this return value.
	 */
	public
	InputStream getStdout(){
		return stdout_public;
	}


	/**
	 *
	 * send the stdin string to the remote shell via this return value.
	 */
	public
	OutputStream getStdin(){
		return stdin_public;
	}


	/**
	 *
	 * get stream of TCP packet data
	 */
	public
	InputStream getPublicInputStream(int i){
		return channels.getPublicInputStream(i);
	}


	/**
	 *
	 * get stream of TCP packet data
	 */
	public
	OutputStream getPublicOutputStream(int i){
		return channels.getPublicOutputStream(i);
	}


	/**
	 * Formats each byte as ":" plus its unsigned value, e.g. {1,-1} becomes ":1:255"; an empty
	 * array gives "".
	 */
	static String byte2String(byte[] data){
		String result = "";
		for(int i = 0; i < data.length; i++){
			result += ":"+((data[i]+256)%256);
		}
		return result;
	}


	/**
	 * toByteArray prepends a 0 sign byte when the top bit of the magnitude is set, and dropping it
	 * leaves the unsigned magnitude, e.g. 255 gives {0,-1} and then {-1}; zero becomes an empty
	 * array.
	 */
	private static
	byte[] BigInteger2MPIntByteArray(BigInteger bi){
		byte[] data = bi.toByteArray();
		if(data[0] == 0){
			byte[] nd = data;
			data = new byte[nd.length-1];
			for(int i = 0; i < data.length; i++){
				data[i] = nd[i+1];
			}
		}
		return data;
	}


	private static
	BigInteger readMPInt(InputStream is)
	throws IOException
	{

		DataInputStream dis = new DataInputStream(is);

		// The 16-bit prefix counts bits, so it is rounded up to whole bytes, e.g. 1023 bits gives
		// 128 bytes.
		int len = (dis.readUnsignedShort()+7)/8;

		byte[] ptr = new byte[len];

		dis.read(ptr,0,len);

		// Signum 1 makes the bytes read as an unsigned magnitude.
		return new BigInteger(1,ptr);

	}


	private static
	void sendMPInt(OutputStream os, BigInteger bi)
	throws IOException
	{

		DataOutputStream dos = new DataOutputStream(os);

		int bits = bi.bitLength();

		// The MP-int prefix is the bit length as 16 bits, followed by the magnitude bytes with no
		// sign byte.
		dos.writeShort(bits);

		byte[] ptr = BigInteger2MPIntByteArray(bi);

		dos.write(ptr);
	}


	private
	byte[] decryptBPP(byte[] ptr){

		byte[] result = ptr;

		// Cipher types other than NONE and 3DES leave the bytes unchanged, as encryptBPP does.
		switch(cipher_type){
		case SSH_CIPHER_NONE:
			result = ptr;
			break;
		case SSH_CIPHER_3DES:
			result = DES3_receive.decode(ptr);
			break;
		default:
		}

		return result;
	}


	private
	byte[] encryptBPP(byte[] ptr){

		byte[] result = ptr;

		switch(cipher_type){
		case SSH_CIPHER_NONE:
			result = ptr;
			break;
		case SSH_CIPHER_3DES:
			result = DES3_send.encode(ptr);
			break;
		default:
		}

		return result;
	}


	/**
	 * Reads one binary packet. The length field counts the type byte, the payload and the 4-byte
	 * CRC, but not the 1 to 8 padding bytes in front, so the body read here is that length rounded
	 * up to the next multiple of 8. Returns the type byte followed by the payload, with padding
	 * and CRC removed.
	 */
	final
	byte[] readBPP()
	throws IOException
	{

		DataInputStream dis = new DataInputStream(is);
		CRC crc = new CRC();

		// recieve packet
		int packet_length = dis.readInt();
		// ((n+8)/8)*8 adds 1 to 8 bytes of padding: 13 gives 16 (3 padding bytes) and 16 gives 24
		// (8 padding bytes).
		byte[] buffer = new byte[((packet_length+8)/8)*8];

		// A single read may return fewer bytes than asked, so the loop repeats until the buffer is
		// full.
		for(int i = 0; i < buffer.length; i+=dis.read(buffer, i, buffer.length-i));

		// decrypt
		buffer = decryptBPP(buffer);

		// compute CRC
		DataInputStream crc_dis = new DataInputStream(new ByteArrayInputStream(buffer,buffer.length-4,4));
		// The CRC covers padding, type and payload, and the last four bytes hold the expected
		// value in big-endian order.
		for(int i = 0; i < buffer.length-4; i++){
			crc.update(buffer[i]);
		}
		if(crc.getCRC() != crc_dis.readInt()){
			debug("CRC error! CRC = "+Integer.toHexString(crc.getCRC()));
		}

		// recieve payload
		byte[] result = new byte[1+packet_length-5];
		// The padding length is 8 - packet_length%8, so for 13 the copy starts at offset 3 and
		// takes 9 bytes (type plus 8 payload bytes).
		System.arraycopy(buffer,8-packet_length%8,result,0,result.length);

		return result;
	}


	/**
	 * Builds padding, type, data and CRC, encrypts them with the current cipher and writes them
	 * after a plain four-byte length. Being synchronized on the session keeps packets from
	 * different threads from interleaving on os.
	 */
	final
	synchronized
	void sendBPP(int type, byte[] data)
	throws IOException{

		DataOutputStream dos = new DataOutputStream(os);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		Random ran = new Random();


		// send header

		// pad
		int packet_length = data.length+5;
		CRC crc = new CRC();
		// Uses the same padding rule as readBPP: 8 data bytes give length 13 and 3 padding bytes.
		// The padding is random once encrypting and zero while plain.
		for(int i = 0; i < 8-packet_length%8; i++){
			byte ptr = (byte)ran.nextInt();
			if(cipher_type == SSH_CIPHER_NONE){
				ptr = 0;
			}
			baos.write(ptr);
			crc.update(ptr);
		}

		// payload
		baos.write(type);
		crc.update((byte)type);
		baos.write(data);
		for(int i = 0; i < data.length; i++){
			crc.update(data[i]);
		}

		// crc
		new DataOutputStream(baos).writeInt(crc.getCRC());

		synchronized(dos){
			// encrypt
			byte[] temp = encryptBPP(baos.toByteArray());

			// send
			dos.writeInt(data.length+5);
			dos.write(temp);
			dos.flush();
		}
	}


	/**
	 * Concatenates the host modulus, the server modulus (each as unsigned bytes with no length
	 * prefix) and the 8-byte cookie, then hashes them with MD5 into session_id.
	 */
	private
	void ComputeSessionID()
	{

		int pt = 0;

		byte[] M = BigInteger2MPIntByteArray(host_key_public_modulus);
		byte[] N = BigInteger2MPIntByteArray(server_key_public_modulus);

		byte[] data = new byte[M.length+N.length+anti_spoofing_cookie.length];

		for(int i = 0; i < M.length; i++){
			data[pt++] = M[i];
		}

		for(int i = 0; i < N.length; i++){
			data[pt++] = N[i];
		}

		for(int i = 0; i < anti_spoofing_cookie.length; i++){
			data[pt++] = anti_spoofing_cookie[i];
		}

		session_id = MD5.MD5Encode(data);

		return;
	}


	/**
	 * Builds a PKCS#1 v1.5 type-2 block of (key_bits+7)/8 bytes: 0x00 0x02, random non-zero
	 * padding, 0x00, then the input bytes, and raises it to the public exponent mod the modulus.
	 * For example, a 1024-bit key and 32 data bytes give a 128-byte block with 93 padding bytes at
	 * indexes 2..94.
	 */
	private
	BigInteger RSAPublicEncrypt(BigInteger input,
								int key_bits,
								BigInteger public_exponent,
								BigInteger public_modulus)
	{

		byte[] result = new byte[(key_bits+7)/8];
		byte[] data = BigInteger2MPIntByteArray(input);
		// Rounded input bits plus 9 must not exceed key_bits, e.g. a 256-bit input needs a key of
		// at least 265 bits; otherwise the process exits with status 1.
		if((input.bitLength()+7)/8*8 + 9 > key_bits){
			System.err.println("RSA encrypt failed");
			System.exit(1);
		}

		result[0] = 0;
		result[1] = 2;

		for(int i = 2; i < (result.length-data.length-1); i++){
			Random r = new SecureRandom();
			byte temp;

			// A zero byte would mark the end of the padding, so zeros are drawn again.
			while(true){
				temp = (byte)r.nextInt();
				result[i] = temp;
				if(temp != 0){
					break;
				}
			}
		}

		result[result.length-data.length-1] = 0;

		for(int i = 0; i < data.length; i++){
			result[result.length-data.length+i] = data[i];
		}

		return (new BigInteger(1,result)).modPow(public_exponent,public_modulus);
	}


	/**
	 * Keeps 32 random bytes as session_key and encrypts a copy whose first 16 bytes are XORed with
	 * session_id. The key with the smaller modulus encrypts first and the larger one second, so
	 * the inner result fits below the outer modulus. session_id must already be computed.
	 */
	private
	BigInteger GenerateSessionKey()
	{

		Random ran = new SecureRandom();

		debug("start Generate Session");

		session_key = new byte[32];
		byte[] ptr = new byte[32];
		debug("created byte array");
		for(int i = 0; i < session_key.length; i++){
			session_key[i] = (byte)ran.nextInt();
			ptr[i] = session_key[i];
		}
		debug("created random array");
		for(int i = 0; i < 16; i++){
			ptr[i] ^= session_id[i];
		}
		debug("copyed session array");

		BigInteger session = new BigInteger(1,ptr);

		BigInteger result;

		if(host_key_public_modulus.compareTo(server_key_public_modulus) < 0){

			result = RSAPublicEncrypt(RSAPublicEncrypt(session,
													   host_key_bits,
													   host_key_public_exponent,
													   host_key_public_modulus),
									  server_key_bits,
									  server_key_public_exponent,
									  server_key_public_modulus);
		}else{
			result = RSAPublicEncrypt(RSAPublicEncrypt(session,
													   server_key_bits,
													   server_key_public_exponent,
													   server_key_public_modulus),
									  host_key_bits,
									  host_key_public_exponent,
									  host_key_public_modulus);
		}

		return result;
	}


	/**
	 * Does nothing when the type is unchanged. For 3DES it takes bytes 0-7, 8-15 and 16-23 of
	 * session_key as the three keys and builds separate send and receive objects, so session_key
	 * must be set first.
	 */
	private
	void setCipherType(int type){
		if(cipher_type == type){
			return;
		}

		cipher_type = type;

		switch(cipher_type){

		case SSH_CIPHER_3DES:
			byte[] key1 = new byte[8];
			byte[] key2 = new byte[8];
			byte[] key3 = new byte[8];
			for(int i = 0; i < 8; i++){
				key1[i] = session_key[i];
				key2[i] = session_key[i+8];
				key3[i] = session_key[i+16];
			}
			DES3_send = new TDEAencoder(key1,key2,key3);
			DES3_receive = new TDEAdecoder(key1,key2,key3);
			break;
		default:

			debug("unknown cipher type");
		}
	}


	public
	void connect(InputStream is,
				 OutputStream os,
				 String user,
				 String password)
	throws IOException
	{

		this.is = is;
		this.os = os;


		// exchange version string
		{
			// The server's version line is only logged.
			BufferedReader bir = new BufferedReader(new InputStreamReader(this.is));
			debug(bir.readLine());
		}
		{
			DataOutputStream dos = new DataOutputStream(this.os);
			dos.writeBytes("SSH-1.5-0.20000123\n");
		}


		// receive SSH_SMSG_PUBLIC_KEY

		byte[] payload = readBPP();


		// The first binary packet must be the server's public key message.
		if(payload[0] != SSH_SMSG_PUBLIC_KEY){

			throw new IOException("couldn't get SSH_SMSG_PUBLIC_KEY");
		}


		// parse SSH_SMSG_PUBLIC_KEY payload

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Skips the type byte already checked above.
		dis.skipBytes(1);

		anti_spoofing_cookie = new byte[8];
		dis.read(anti_spoofing_cookie, 0, 8);

		server_key_bits = dis.readInt();
		server_key_public_exponent = readMPInt(dis);
		server_key_public_modulus = readMPInt(dis);

		host_key_bits = dis.readInt();
		host_key_public_exponent = readMPInt(dis);
		host_key_public_modulus = readMPInt(dis);

		protocol_flags = dis.readInt();
		supported_ciphers_mask = dis.readInt();
		supported_authentications_mask = dis.readInt();

		debug("protocol flag: "+protocol_flags);
		debug("ciphers_mask: "+Integer.toBinaryString(supported_ciphers_mask));
		debug("authentications_mask: "+Integer.toBinaryString(supported_authentications_mask));


		// Bit n of the mask marks cipher n as supported; 3DES is 3, so this tests the mask bit of
		// value 8.
		if((supported_ciphers_mask & (1 << SSH_CIPHER_3DES)) == 0){
			throw new IOException("Server doesn't support 3DES.");
		}


		// send SSH_CMSG_SESSION_KEY

		ComputeSessionID();

		// Payload: one byte of value 3 (equal to SSH_CIPHER_3DES), the cookie echoed back, the
		// encrypted key as an MP-int, and a zero flags word.
		baos.write(SSH_CMSG_SESSION_KEY);
		baos.write(anti_spoofing_cookie);
		sendMPInt(baos, GenerateSessionKey());
		new DataOutputStream(baos).writeInt(0);

		sendBPP(SSH_CMSG_SESSION_KEY, baos.toByteArray());

		// Encryption starts right after the key packet, so the success reply and every later
		// packet are 3DES-encrypted.
		setCipherType(SSH_CIPHER_3DES);

		// receive SSH_SMSG_SUCCESS

		payload = readBPP();

		if(payload[0] != SSH_SMSG_SUCCESS){

			throw new IOException("failed to send session key");

		}

		debug("success to send session key");

		// send SSH_CMSG_USER

		baos = new ByteArrayOutputStream();

		DataOutputStream dos = new DataOutputStream(baos);

		// Strings are sent as a four-byte length and then the characters; writeBytes writes one
		// low byte per char, so the byte count equals user.length().
		dos.writeInt(user.length());
		dos.writeBytes(user);

		sendBPP(SSH_CMSG_USER, baos.toByteArray());


		// receive SSH_SMSG_ or try password authentication

		while(true){
			// Debug messages are skipped. FAILURE means a password is required, SUCCESS means none
			// is needed, and anything else aborts.
			payload = readBPP();
			if(payload[0] == SSH_SMSG_FAILURE){
				debug("receive SSH_SMSG_FAILURE, success to send username.");
				break;
			}else{
				if(payload[0] == SSH_SMSG_SUCCESS){
					debug("receive SSH_SMSG_SUCCESS, need no authentication.");
					break;
				}else{
					if(payload[0] == SSH_MSG_DEBUG){
						debug("receive debug message: "+byte2String(payload));
					}else{
						throw new IOException("Server responced non expected message. Is user '"+user+"' existent?");
					}
				}
			}
		}


		// issue password authentication

		if(payload[0] != SSH_SMSG_SUCCESS){
			// send SSH_CMSG_AUTH_PASSWORD
	
			baos = new ByteArrayOutputStream();
	
			dos = new DataOutputStream(baos);
	
			// The password uses the same length-prefixed string form as the user name.
			dos.writeInt(password.length());
			dos.writeBytes(password);
	
			sendBPP(SSH_CMSG_AUTH_PASSWORD, baos.toByteArray());
	
			// receive SSH_SMSG_SUCCESS
	
			payload = readBPP();
	
			if(payload[0] != SSH_SMSG_SUCCESS){
	
				throw new IOException("Server responced non expected message. Is password right?");
	
			}
	
			debug("receive SSH_SMSG_SUCCESS, success authentication");
		}

	}


	/**
	 *
	 * disconnect with host
	 */
	public
	void close()
	throws IOException
	{
		// Closing the input stream makes PacketReader's pending read throw, which ends that
		// thread.
		is.close();
		os.close();
	}


	/**
	 * Sends an MIT-MAGIC-COOKIE-1 request with a random 32-hex-digit cookie and screen 0. Before
	 * execShell the reply is read here; afterwards PacketReader owns the input and handles it.
	 */
	public
	void requestX11Forwarding(String display_host, int display_number)
	throws IOException
	{

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		String protocol_name = "MIT-MAGIC-COOKIE-1";

		Random ran = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < 32; i++){
			// Each hex digit comes from the low 4 bits of a random int.
			sb.append(Integer.toHexString(ran.nextInt()&15));
		}

		String protocol_value = new String(sb);

		dos.writeInt(protocol_name.length());
		dos.writeBytes(protocol_name);

		dos.writeInt(protocol_value.length());
		dos.writeBytes(protocol_value);

		dos.writeInt(0);

		sendBPP(SSH_CMSG_X11_REQUEST_FORWARDING, baos.toByteArray());

		debug("send X11 REQUEST FORWARDING");

		if(!shell_started){
			byte[] payload = readBPP();
			if(payload[0] != SSH_SMSG_SUCCESS){
				throw new IOException("Server responced non expected message.couldn't forward X11");
			}
		}

		XDisplayHost = display_host;
		XDisplayNumber = display_number;

		return;

	}


	public
	void execShell()
	throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// Pty request: terminal name "vt100" with its length 5, then rows, columns, pixel width
		// and height all 0, and a single 0 byte that ends the mode list.
		dos.writeInt(5);
		dos.writeBytes("vt100");
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeByte(0);

		sendBPP(SSH_CMSG_REQUEST_PTY, baos.toByteArray());

		byte[] payload = readBPP();

		if(payload[0] == SSH_SMSG_SUCCESS){
			debug("receive SSH_SMSG_SUCCESS, success to request a pty");
		}else{
			throw new IOException("Server responced non expected message.couldn't get PTY");
		}

		sendBPP(SSH_CMSG_EXEC_SHELL, new byte[0]);
		// Set before the reader thread starts, so later requestX11Forwarding calls do not read
		// packets meant for PacketReader.
		shell_started = true;

		new StdinForwarder(this).start();
		new PacketReader(this).start();

	}


	public
	void keepAlive(int interval){
		new KeepAliveSender(this, interval).start();
	}


	/**
	 * Allocates a local channel and sends a port-open request with that number, the host and the
	 * port. The remote number is filled in when PacketReader sees the confirmation. Returns the
	 * local number even if sending throws.
	 */
	public
	int openMsgPort(String orighost, int origport){

		int ch_no = -1;

		try{

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			ch_no = channels.create();

			dos.writeInt(ch_no);

			dos.writeInt(orighost.length());
			dos.writeBytes(orighost);
			dos.writeInt(origport);

			dos.flush();

			sendBPP(SSH_MSG_PORT_OPEN, baos.toByteArray());

		}catch(Exception e){
			if(debug){
				e.printStackTrace();
			}
		}

		return ch_no;
	}




	public
	void debug(String str){
		if(debug){
			System.err.println(str);
		}
	}


	/**
	 * Command-line terminal: -h exits with 0, -l takes the next argument as the user, -debug
	 * enables logging, and any other argument is the host; a missing host or user exits with 1.
	 * The password is read without echo from the console, or from stdin up to a newline, and the
	 * connection goes to port 22.
	 */
	public static
	void main(String[] argv) throws Exception{

		String host = null;
		String user = null;
		boolean debug = false;

		for(int i = 0; i < argv.length; i++){

			if(argv[i].equals("-h")){
				System.exit(0);
			}else if(argv[i].equals("-l")){
				// When -l is the last argument this throws ArrayIndexOutOfBoundsException.
				user = argv[++i];
			}else if(argv[i].equals("-debug")){
				debug = true;
			}else{
				host = argv[i];
			}
		}

		if((host == null)||(user == null)){
			System.exit(1);
		}

		String password = "";
		if(System.console() != null){
			password = new String(System.console().readPassword("password: "));
		}else{
			for(int c; ((c = System.in.read()) != '\n')&&(c != -1); password += (char)c);
		}

		SSH ssh = new SSH();
		ssh.debug = debug;
		Socket socket = new Socket(host, 22);
		ssh.connect(socket.getInputStream(), socket.getOutputStream(), user, password);
		ssh.execShell();

		OutputStream stdin = ssh.getStdin();
		InputStream stdout = ssh.getStdout();

		System.out.println("to monitor mode");
		new StdoutPrinter(stdout).start();
		while(true){
			stdin.write(System.in.read());
		}

	}


	static final int SSH_CIPHER_NONE			= 0;
	static final int SSH_CIPHER_IDEA			= 1;
	static final int SSH_CIPHER_DES				= 2;
	static final int SSH_CIPHER_3DES			= 3;
	static final int SSH_CIPHER_RC4				= 5;

	static final int SSH_MSG_NONE				= 0;
	static final int SSH_MSG_DISCONNECT			= 1;
	static final int SSH_SMSG_PUBLIC_KEY		= 2;
	static final int SSH_CMSG_SESSION_KEY		= 3;
	static final int SSH_CMSG_USER				= 4;
	static final int SSH_CMSG_AUTH_RHOSTS		= 5;
	static final int SSH_CMSG_AUTH_RSA			= 6;
	static final int SSH_SMSG_AUTH_RSA_CHALLENGE= 7;
	static final int SSH_CMSG_AUTH_RSA_RESPONSE	= 8;
	static final int SSH_CMSG_AUTH_PASSWORD		= 9;
	static final int SSH_CMSG_REQUEST_PTY		= 10;
	static final int SSH_CMSG_EXEC_SHELL		= 12;
	static final int SSH_SMSG_SUCCESS			= 14;
	static final int SSH_SMSG_FAILURE			= 15;
	static final int SSH_CMSG_STDIN_DATA		= 16;
	static final int SSH_SMSG_STDOUT_DATA		= 17;
	static final int SSH_SMSG_STDERR_DATA		= 18;
	static final int SSH_CMSG_EOF				= 19;
	static final int SSH_SMSG_EXITSTATUS		= 20;
	static final int SSH_MSG_CHANNEL_OPEN_CONFIRMATION	= 21;
	static final int SSH_MSG_CHANNEL_OPEN_FAILURE		= 22;
	static final int SSH_MSG_CHANNEL_DATA		= 23;
	static final int SSH_MSG_CHANNEL_CLOSE		= 24;
	static final int SSH_MSG_CHANNEL_CLOSE_CONFIRMATION	= 25;
	static final int SSH_SMSG_X11_OPEN			= 27;
	static final int SSH_MSG_PORT_OPEN			= 29;
	static final int SSH_MSG_IGNORE				= 32;
	static final int SSH_CMSG_EXIT_CONFIRMATION	= 33;
	static final int SSH_CMSG_X11_REQUEST_FORWARDING= 34;
	static final int SSH_CMSG_AUTH_RHOSTS_RSA	= 35;

	static final int SSH_MSG_DEBUG				= 36;

	/**
	 * Channel table. Slot i of every vector belongs to the same channel, and search turns a local
	 * number into that slot. os and os_public carry server data to the user (PacketReader writes
	 * to os), while is_public and is carry user data to ChannelDataSender.
	 */
	final class channel{

		// owning session
		final SSH ssh = SSH.this;

		/**
		 * A remote number stays -1 until an open confirmation arrives.
		 */
		Vector local_channel = new Vector();
		Vector remote_channel = new Vector();

		Vector os = new Vector();
		Vector os_public = new Vector();

		Vector is = new Vector();
		Vector is_public = new Vector();

		/**
		 * Linear scan that returns the slot holding local number loc, or -1.
		 */
		final
		int search(int loc){
			local_channel.trimToSize();
			for(int i = 0; i < local_channel.size(); i++){
				if(((Integer) local_channel.elementAt(i)).intValue() == loc){
					return i;
				}
			}
			return -1;
		}


		/**
		 * Chooses the lowest number below the table size that search does not find, otherwise the
		 * size itself, then appends one entry to each vector.
		 */
		public synchronized
		int create(){
			int loc = -1;
			local_channel.trimToSize();
			loc = local_channel.size();

			for(int i = 0; i < local_channel.size(); i++){
				if(search(i) == -1){
					loc = i;
					break;
				}
			}

			local_channel.addElement(new Integer(loc));
			remote_channel.addElement(new Integer(-1));

			try{
				PipedOutputStream temp;

				os.addElement(temp = new PipedOutputStream());
				os_public.addElement(new PipedInputStream(temp));
			}catch(Exception e){
			}
			try{
				PipedInputStream temp;

				is.addElement(temp = new PipedInputStream());
				is_public.addElement(new PipedOutputStream(temp));
			}catch(Exception e){
			}

			return loc;
		}


		// channel number
		public
		int[] getChannels(){
			// Returns local numbers in slot order, including channels whose pipes are already
			// closed.
			local_channel.trimToSize();
			int[] temp = new int[local_channel.size()];
			for(int i = 0; i < local_channel.size(); i++){
				if(local_channel.elementAt(i) == null){
					temp[i] = -1;
				}else{
					temp[i] = ((Integer)local_channel.elementAt(i)).intValue();
				}
			}
			return temp;
		}


		/**
		 * Returns -1 for an unknown local number. Otherwise it stores the remote number and starts
		 * one ChannelDataSender for the channel.
		 */
		public
		int set(int loc, int rem){
			int i;
			if((i = search(loc)) == -1){
				return -1;
			}

			remote_channel.setElementAt(new Integer(rem),i);

			(new ChannelDataSender(this,loc)).start();

			return 0;
		}


		/**
		 * Sends a close message with the remote number, then closes the user's outbound writer and
		 * the reader used by ChannelDataSender. It returns 0 even when that throws, and -1 only
		 * for an unknown number.
		 */
		public synchronized
		int requestClose(int loc){
			if(search(loc) == -1){
				return -1;
			}
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				dos.writeInt(channels.getRemoteChannel(loc));

				dos.flush();

				sendBPP(SSH_MSG_CHANNEL_CLOSE, baos.toByteArray());

				debug("send channel close: No."+loc);

				channels.getPublicOutputStream(loc).close();
				channels.getOutputStream(loc).close();

			}catch(Exception e){
			}
			return 0;
		}


		/**
		 * Closes both ends of the server-to-user pipe; the entry stays in the table, so search
		 * still finds it.
		 */
		public synchronized
		int remove(int loc){
			if(search(loc) == -1){
				return -1;
			}
			try{
				channels.getPublicInputStream(loc).close();
				channels.getInputStream(loc).close();
			}catch(IOException e){
			}
			return 0;
		}


		public
		int getRemoteChannel(int loc){
			// For an unknown loc, search returns -1 and elementAt throws
			// ArrayIndexOutOfBoundsException; the stream getters below behave the same way.
			return ((Integer)remote_channel.elementAt(search(loc))).intValue();
		}


		public
		PipedOutputStream getInputStream(int loc){
			return (PipedOutputStream)os.elementAt(search(loc));
		}


		public
		PipedInputStream getPublicInputStream(int loc){
			return (PipedInputStream)os_public.elementAt(search(loc));
		}


		public
		PipedInputStream getOutputStream(int loc){
			return (PipedInputStream)is.elementAt(search(loc));
		}


		public
		PipedOutputStream getPublicOutputStream(int loc){
			return (PipedOutputStream)is_public.elementAt(search(loc));
		}
	}


}
