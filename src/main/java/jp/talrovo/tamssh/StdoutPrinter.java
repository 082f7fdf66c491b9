/*
 * Copies bytes from the given stream to System.out one at a time, until end of stream or an
 * IOException.
 */
package jp.talrovo.tamssh;

import java.io.IOException;
import java.io.InputStream;

class StdoutPrinter extends Thread{

	private final InputStream is;


	StdoutPrinter(InputStream _is){
		is = _is;
	}


	public void run(){
		try{
			while(true){
				int i = is.read();
				if(i == -1){
					break;
				}
				System.out.write(i);
			}
		}catch(IOException e){
		}
	}
}
