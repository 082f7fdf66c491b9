/*
 * Once the shell is running, this thread dispatches every incoming packet by its type byte. Shell
 * output goes into the session's stdout pipe, channel messages update the channel table or feed a
 * channel's inbound pipe, and an X11 open joins a local display socket to a new channel. An
 * exception that no case catches ends the loop, and the handler then closes the stdout pipe, every
 * channel's inbound pipe and the session streams.
 */
package jp.talrovo.tamssh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import jp.talrovo.tam.StreamConnector;

class PacketReader extends Thread{

	private final SSH ssh;


	PacketReader(SSH _ssh){
		ssh = _ssh;
	}


	public void run(){

		try{

			while(true){

				int i;
				OutputStream os;
				byte[] payload = ssh.readBPP();

				switch(payload[0]){

				case SSH.SSH_MSG_DISCONNECT:

					ssh.debug("receive disconnect message:"+SSH.byte2String(payload));
					ssh.debug(new String(payload));
					ssh.close();

					break;
				case SSH.SSH_MSG_DEBUG:

					ssh.debug("receive debug message: "+SSH.byte2String(payload));

					break;
				case SSH.SSH_SMSG_STDOUT_DATA:

					// Offset 5 skips the type byte and the four-byte length field; everything
					// after it is written, so a 12-byte payload yields 7 bytes of output.
					ssh.stdout.write(payload,5,payload.length-5);
					ssh.stdout.flush();

					break;
				case SSH.SSH_SMSG_STDERR_DATA:

					ssh.debug("receive stderr data: "+SSH.byte2String(payload));

					// Stderr data is merged into the same pipe as stdout, so getStdout readers see
					// both.
					ssh.stdout.write(payload,5,payload.length-5);
					ssh.stdout.flush();

					break;
				case SSH.SSH_MSG_CHANNEL_CLOSE:

					// Bytes 1..4 are the big-endian local channel number, e.g. 0,0,1,2 gives 258.
					i = ((payload[1] & 0xff) << 24) | ((payload[2] & 0xff) << 16) | ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);

					ssh.channels.remove(i);

					ssh.debug("receive channel close: No."+i);

					break;
				case SSH.SSH_MSG_CHANNEL_OPEN_FAILURE:
				case SSH.SSH_MSG_CHANNEL_CLOSE_CONFIRMATION:

					i = ((payload[1] & 0xff) << 24) | ((payload[2] & 0xff) << 16) | ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);

					ssh.channels.remove(i);

					ssh.debug("receive channel close confirmation or open failure: No."+i);

					break;
				case SSH.SSH_MSG_CHANNEL_OPEN_CONFIRMATION:
					int loc_no = ((payload[1] & 0xff) << 24) | ((payload[2] & 0xff) << 16) | ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);
					int rem_no = ((payload[5] & 0xff) << 24) | ((payload[6] & 0xff) << 16) | ((payload[7] & 0xff) << 8) | (payload[8] & 0xff);

					// set records the remote number and starts one ChannelDataSender for that
					// local channel.
					ssh.channels.set(loc_no, rem_no);

					ssh.debug("received channel open request. remote channel: "+rem_no+" local channel: "+loc_no);
					break;
				case SSH.SSH_SMSG_X11_OPEN:

					i = ((payload[1] & 0xff) << 24) | ((payload[2] & 0xff) << 16) | ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);
					try{
						// X display number N listens on TCP port 6000+N, so display 0 is reached
						// at port 6000.
						Socket x = new Socket(ssh.XDisplayHost, 6000 + ssh.XDisplayNumber);
						int ch_no = ssh.channels.create();

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.writeInt(i);
						dos.writeInt(ch_no);
						ssh.sendBPP(SSH.SSH_MSG_CHANNEL_OPEN_CONFIRMATION, baos.toByteArray());
						// The remote number is stored only after the confirmation is sent; set
						// also starts the sender thread that reads this channel's outbound pipe.
						ssh.channels.set(ch_no, i);

						// One connector gets the socket's input and the channel's outbound pipe,
						// the other gets the channel's inbound pipe and the socket's output.
						new StreamConnector(x.getInputStream(), ssh.getPublicOutputStream(ch_no));
						new StreamConnector(ssh.getPublicInputStream(ch_no), x.getOutputStream());

						ssh.debug("X11 connection. remote channel: "+i+" local channel: "+ch_no);
					}catch(IOException e){
						// The failure reply echoes the server's four channel-number bytes
						// unchanged.
						ssh.sendBPP(SSH.SSH_MSG_CHANNEL_OPEN_FAILURE, new byte[]{payload[1], payload[2], payload[3], payload[4]});
					}
					break;
				case SSH.SSH_MSG_CHANNEL_DATA:

					i = ((payload[1] & 0xff) << 24) | ((payload[2] & 0xff) << 16) | ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);
					try{
						os = ssh.channels.getInputStream(i);
						// Offset 9 skips the type byte, the channel number and the data length.
						os.write(payload,9,payload.length-9);
						os.flush();

						ssh.debug("receive channel data: No."+i);

					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				case SSH.SSH_SMSG_EXITSTATUS:

					// After confirming the exit, closing stdout gives getStdout readers end of
					// stream, and closing stdin makes StdinForwarder's next read throw so that
					// thread ends.
					ssh.sendBPP(SSH.SSH_CMSG_EXIT_CONFIRMATION, new byte[0]);
		
					ssh.stdout.close();
					ssh.stdin.close();

					ssh.debug("receive debug message: "+SSH.byte2String(payload));
		
					break;
				default:
					ssh.debug("receive unexpected packet: ");
					for(int j = 0; j < payload.length; j++){
						// (b+256)%256 maps a signed byte to 0..255, e.g. -1 prints as 255.
						ssh.debug(":"+((payload[j]+256)%256));
					}
					ssh.debug(":");
				}
			}

		}catch(Exception e){
			// 読めなくなったらセッションを閉じ、端末とチャネルの読み手に終わりを知らせる
			ssh.debug("terminate process for reading packets");
			try{
				ssh.stdout.close();
				int[] c = ssh.channels.getChannels();
				for(int j = 0; j < c.length; j++){
					// Closing each channel's writer end gives that channel's reader end of stream
					// once it has drained the buffered bytes.
					ssh.channels.getInputStream(c[j]).close();
				}
				ssh.close();
			}catch(IOException e2){
			}
		}
	}
}
