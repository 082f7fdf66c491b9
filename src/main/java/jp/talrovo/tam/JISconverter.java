/*
 * Runs a byte state machine on its own thread, started by the constructor, that passes plain
 * characters through and collects the bytes inside ISO-2022-JP kanji escapes, decoding them with
 * the ISO2022JP charset. Escapes that do not complete are written out as read, and a
 * PushbackReader lets the character that broke them be read again. The Writer is flushed after
 * every input character.
 */
package jp.talrovo.tam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.Writer;

/**
 * JIS → EUC または EUC → JIS の文字コードの変換機
 * 
 *
 */
public final class JISconverter implements Runnable {
	
	Reader is = null;	// 入力ストリーム
	Writer os = null;	// 出力ストリーム
	
	/**
	 * Holds the kanji bytes gathered in state 3 until exchangeBB turns them into characters; state
	 * 5 clears any leftover when the escape back to single bytes arrives.
	 */
	ByteArrayOutputStream byte2char = new ByteArrayOutputStream();


	/**
	 * JIS→EUC に変換するコンバータを司る
	 * @param is	入力ストリーム
	 * @param os	出力ストリーム
	 */
	public JISconverter(Reader is, Writer os) {
		// 引数を保持する
		this.is = is;
		this.os = os;
		
		// コンバーターを起動する
		new Thread(this).start();
	}
	
	/**
	 * 変換のメインプロセス
	 */
	public void run() {
		try {
			PushbackReader is2 = new PushbackReader(is);
			int status = 0;
			
			// Status 0 is plain text, 1 and 2 follow ESC and ESC $, and 3 is inside a kanji run.
			// States 4 and 5 follow ESC and ESC ( inside that run. State 6 follows a broken escape
			// and writes each character until an ASCII letter returns it to state 3.
			for(int c; (c = is2.read()) != -1; os.flush()) {
				switch(status) {
				case 0:	// 初期状態
					if(c == 0x1b) {
						status = 1;
					}
					else {
						// 漢字ではないからそのまま返す	
						os.write(c);
					}
					break;
				case 1:	// JIS漢字読み込み待機
					if(c == 0x24) {
						status = 2;
					}
					else {
						// JISの漢字の前でないのでそのまま返す	
						os.write(0x1b);
						is2.unread(c);
						status = 0;
					}
					break;
				case 2:	// JIS漢字読み込み待機
					if(c == 0x42 || c == 0x40) {
						status = 3;
					}
					else {
						// JISの漢字の前でないのでそのまま返す	
						os.write(0x1b);
						os.write(0x24);
						is2.unread(c);
						status = 0;
					}
					break;
				case 3:	// JIS漢字読み込み中
					if(c > 0x7f) {
						// 次の文字が表示系文字ならそのまま返す
						os.write(c);
					}
					else if(c == 0x1b) {
						// 漢字読み込み終了待機
						status = 4;
					}
					else if(c < 0x20) {
						// 制御文字ならそのまま返す
						os.write(c);
					}
					else {
						// 漢字のバイトを溜めて変換を試みる
						byte2char.write(c);
						exchangeBB();
					}
					break;
				case 4:	// 漢字読み込み終了待機
					if(c == 0x28) {
						status = 5;
					}
					else {
						// エスケープシーケンスが破たんしているのでもどす
						os.write(0x1b);
						os.write(c);
						status = 6;
					}
					break;
				case 5:	// 漢字読み込み終了待機
					if(c == 0x42 || c == 0x4a) {
						// 漢字読み込みをキャンセルする
						byte2char.reset();
						status = 0;
					}
					else {
						// エスケープシーケンスが破たんしているのでもどす
						os.write(0x1b);
						os.write(0x28);
						is2.unread(c);
						status = 3;
					}
					break;
				case 6:	// インチキエスケープ読み込み待機状態
					if(0x61 <= c && c <= 0x7a
					|| 0x41 <= c && c <= 0x5a) {
						status = 3;
					}
					os.write(c);
					break;
				default:
				}
			}
		}
		catch(IOException ex1) {}
	}
	
	/**
	 * 日本語を取り出す
	 * @throws IOException
	 */
	private void exchangeAJ() throws IOException {
		/* 漢字部分の取り出し */
		int s = byte2char.size();
		byte[] sa = new byte[s + 6];
		
		/* エスケープシーケンスの付加 */
		sa[0] = 0x1b;	// ESC
		sa[1] = 0x24;	// '$'
		// Same steps as exchangeBB, but the bytes are wrapped in ESC $ @ and ESC ( J.
		sa[2] = 0x40;	// '@'
		
		for(int i = 0; i < s; i++) {
			sa[i + 3] = byte2char.toByteArray()[i];
		}
		
		/* エスケープシーケンスの付加 */
		sa[s + 3] = 0x1b;	// ESC
		sa[s + 4] = 0x28;	// '('
		sa[s + 5] = 0x4a;	// 'J'
		
		/*  試しに文字型に */
		char[] charArray = null;
		try {
			charArray = new String(sa, "ISO2022JP").toCharArray();
		}
		catch(Exception ex) {
			charArray = byte2char.toString().toCharArray();
		}
		int buffersize = charArray.length;
		
		for(int j = 0; j < charArray.length; j++) {
			if(charArray[j] == 0xfffd) {
				buffersize--;
			}
			else {
				os.write(charArray[j]);
			}
		}
		
		if(buffersize > 0 || byte2char.size() > 1)
			byte2char.reset();
	}
	/**
	 * 日本語を取り出す
	 * @throws IOException
	 */
	private void exchangeBB() throws IOException {
		/* 漢字部分の取り出し */
		int s = byte2char.size();
		byte[] sa = new byte[s + 6];
		
		/* エスケープシーケンスの付加 */
		sa[0] = 0x1b;	// ESC
		sa[1] = 0x24;	// '$'
		sa[2] = 0x42;	// 'B'
		
		for(int i = 0; i < s; i++) {
			sa[i + 3] = byte2char.toByteArray()[i];
		}
		
		/* エスケープシーケンスの付加 */
		sa[s + 3] = 0x1b;	// ESC
		sa[s + 4] = 0x28;	// '('
		sa[s + 5] = 0x42;	// 'B'
		
		/*  試しに文字型に */
		char[] charArray = null;
		try {
			charArray = new String(sa, "ISO2022JP").toCharArray();
		}
		catch(Exception ex) {
			// If decoding throws, for example when the ISO2022JP charset is missing, the buffered
			// bytes are decoded with the platform default charset instead.
			charArray = byte2char.toString().toCharArray();
		}
		int buffersize = charArray.length;
		
		for(int j = 0; j < charArray.length; j++) {
			if(charArray[j] == 0xfffd) {
				buffersize--;
			}
			else {
				os.write(charArray[j]);
			}
		}
		
		// With one byte buffered and a decode of only U+FFFD, buffersize is 0 and size is 1, so
		// the byte waits for its pair; from two bytes on, the buffer is cleared whatever the
		// decode gave.
		if(buffersize > 0 || byte2char.size() > 1)
			byte2char.reset();
	}
	
	/**
	 * コンバータのデバッグ用メイン
	 *
	 */
	public static void main(String args[]) throws IOException{
		// The converter thread keeps running after main returns, reading EUC_JP from standard
		// input and writing with the JIS charset to standard output.
		new JISconverter(new InputStreamReader(System.in, "EUC_JP"), new OutputStreamWriter(System.out, "JIS"));
	}

}
