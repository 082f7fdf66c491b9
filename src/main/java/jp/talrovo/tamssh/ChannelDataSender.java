/*
 * Pumps bytes that the user writes into one local channel's pipe out to the server. Each chunk
 * read is framed as the remote channel number, a four-byte length and the data, and is sent as a
 * channel data packet. The loop stops at end of stream, when the local number is no longer in the
 * table, or on an exception, and the finally block then asks the table to close the channel.
 */
package jp.talrovo.tamssh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

class ChannelDataSender extends Thread{

	private final SSH.channel channel;
	private final int channelNo;


	ChannelDataSender(SSH.channel _channel, int _channel_no){
		channel = _channel;
		channelNo = _channel_no;
	}


	public void run(){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			byte[] ptr = new byte[261144];
			int i;

			while(true){
				i = channel.ssh.channels.getOutputStream(channelNo).read(ptr);
				if((i == -1)||(channel.ssh.channels.search(channelNo) == -1)){
					break;
				}
				dos.writeInt(channel.ssh.channels.getRemoteChannel(channelNo));
				dos.writeInt(i);
				dos.write(ptr,0,i);
				dos.flush();
				channel.ssh.sendBPP(SSH.SSH_MSG_CHANNEL_DATA, baos.toByteArray());

				channel.ssh.debug("send channel data: No."+channelNo);

				baos.reset();
			}

		}catch(Exception e){
			if(channel.ssh.debug){
				e.printStackTrace();
			}
		}finally{
			channel.requestClose(channelNo);
		}
	}
}
