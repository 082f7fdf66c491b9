/*
 * Copies characters from a Reader to a Writer on its own thread, which the constructor starts;
 * start only creates a thread while none exists, so later calls do nothing. read and write use the
 * same streams directly, and write flushes after each character.
 */
package jp.talrovo.tam;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * 入出力ストリームを繋ぐクラス
 *
 */
public final class CharactorStreamConnector implements Runnable {
	
	
	Reader is = null;
	Writer os = null;
		
	Thread thread = null;

	
	/**
	 * 入力ストリームと出力ストリームを繋ぎます。
	 * @param is 入力ストリーム
	 * @param os 出力ストリーム
	 */
	public CharactorStreamConnector(Reader is, Writer os) {
		/* 引数を保持 */
		this.is = is;
		this.os = os;
		
		start();
	}
		
	/**
	 * ストリームをつなぐ。
	 */
	public void run() {
		/* 入力ストリームから出力ストリームへ転送 */
		try {
			final char[] buffer = new char[1024];
			for(;;) {
				// At end of input read returns -1, so write with a negative length throws
				// IndexOutOfBoundsException, which ends the loop and the thread.
				int b = is.read(buffer);
				os.write(buffer, 0, b);
				os.flush();
			}
		}
		catch(IOException ex1) {}
		catch(IndexOutOfBoundsException ex2) {}
	}

	/**
	 * ストリームの動作を確認する。
	 * @return 動作していれば<code>true</code>
	 */
	public boolean isAlive() {
		if(thread == null)
			return false;
		return thread.isAlive();
	}
	
	/**
	 * スレッドを停止
	 */
	public void interrupt() {
		try {
			thread.interrupt();
		}
		catch(Exception ex) {}
	}
	
	public void start() {
		if(thread == null) {
			// スレッドの設定
			thread = new Thread(this);
			
			// スレッドをスタート
			thread.start();
		}
	}
	
	public int read() throws IOException {
		return is.read();
	}

	public void write(int c) throws IOException {
		os.write(c);
		os.flush();
	}

}
