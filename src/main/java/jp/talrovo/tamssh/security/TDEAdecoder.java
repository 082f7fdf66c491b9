package jp.talrovo.tamssh.security;

import javax.crypto.Cipher;

/**
 * SSH-1 3DES decryption: the passes of TDEAencoder undone in reverse order (decrypt with key3,
 * encrypt with key2, decrypt with key1), each chained in CBC mode from one packet to the next.
 */
public final class TDEAdecoder{

	private final Cipher des1;
	private final Cipher des2;
	private final Cipher des3;


	public
	TDEAdecoder(byte[] key1, byte[] key2, byte[] key3){
		des1 = TDEAencoder.des(Cipher.DECRYPT_MODE, key1);
		des2 = TDEAencoder.des(Cipher.ENCRYPT_MODE, key2);
		des3 = TDEAencoder.des(Cipher.DECRYPT_MODE, key3);
	}


	public
	byte[] decode(byte[] data){
		return des1.update(des2.update(des3.update(data)));
	}
}
