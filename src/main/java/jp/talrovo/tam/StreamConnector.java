package jp.talrovo.tam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 入出力ストリームを繋ぐクラス
 * 
 *
 */
public final class StreamConnector implements Runnable {


	InputStream is = null;
	OutputStream os = null;

	Thread thread = null;


	/**
	 * 入力ストリームと出力ストリームを繋ぎます。
	 * @param is 入力ストリーム
	 * @param os 出力ストリーム
	 */
	public StreamConnector(final InputStream is, final OutputStream os) {
        // 引数を保持
		this.is = is;
		this.os = os;

		// Starts the copy thread from the constructor, before any caller can configure the object.
		start();
	}

	/**
	 * ストリームをつなぐ。
	 */
	public void run() {
		// 入力ストリームから出力ストリームへ転送
		try {
			final byte[] buffer = new byte[1024];
			for(;;) {
				final int b = is.read(buffer);
				// 終端 (-1) で転送を終える
				if (b == -1) {
					break;
				}
				os.write(buffer, 0, b);
				os.flush();
			}
		}
		catch(IOException ex) {
            ;
        }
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
		catch(Exception ex) {
            ;
		}
	}

	/**
	 * コネクタを開始する。
	 */
	public void start() {
		if(thread == null) {
			// スレッドの設定
			thread = new Thread(this);

			// スレッドをスタート
			thread.start();
		}
	}

	/**
	 * is の read
	 *
	 * @return 読み込んだ文字
	 * @throws IOException
	 */
	public int read() throws IOException {
		// Reads from the same stream the copy thread is reading, so bytes go to whichever reader
		// gets them first.
		return is.read();
	}

	/**
	 * os の write
	 *
	 * @param c 書き込む文字
	 * @throws IOException
	 */
	public void write(final int c) throws IOException {
		os.write(c);
		os.flush();
	}

}
