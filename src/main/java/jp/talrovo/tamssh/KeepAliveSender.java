/*
 * Sends an ignore packet with four zero bytes, then sleeps interval seconds, repeating until
 * sending or sleeping throws, which ends the thread silently.
 */
package jp.talrovo.tamssh;

class KeepAliveSender extends Thread{

	private final int interval;
	private final SSH ssh;


	KeepAliveSender(SSH _ssh, int _interval){
		ssh = _ssh;
		interval = _interval;
	}


	public void run(){
		try{
			while(true){
				ssh.sendBPP(SSH.SSH_MSG_IGNORE, new byte[]{0,0,0,0});
				Thread.sleep(interval*1000);
			}
		}catch(Exception e){

		}
	}
}
