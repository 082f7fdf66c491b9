/*
 * Reads up to 1024 bytes at a time from the stdin pipe and sends each chunk as a stdin data packet
 * prefixed with its four-byte length; reads returning 0 send nothing. The loop ends only when
 * reading or sending throws.
 */
package jp.talrovo.tamssh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

class StdinForwarder extends Thread{

	private final SSH ssh;


	StdinForwarder(SSH _ssh){
		ssh = _ssh;
	}


	public void run(){

		try{

			while(true){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				byte[] buffer = new byte[1024];
				int i = ssh.stdin.read(buffer);
				if(i > 0){

					dos.writeInt(i);
					dos.write(buffer,0,i);
					dos.flush();

					ssh.sendBPP(SSH.SSH_CMSG_STDIN_DATA, baos.toByteArray());

				}
			}

		}catch(Exception e){
			ssh.debug("terminate process for sending data");
			if(ssh.debug){
				e.printStackTrace();
			}
		}
	}
}
