package jp.talrovo.tamssh.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SSH-1 3DES encryption: three DES passes in CBC mode (encrypt with key1, decrypt with key2,
 * encrypt with key3), each with its own chaining state that starts at zero and carries on from
 * one packet to the next.
 */
public final class TDEAencoder{

	private final Cipher des1;
	private final Cipher des2;
	private final Cipher des3;


	public
	TDEAencoder(byte[] key1, byte[] key2, byte[] key3){
		des1 = des(Cipher.ENCRYPT_MODE, key1);
		des2 = des(Cipher.DECRYPT_MODE, key2);
		des3 = des(Cipher.ENCRYPT_MODE, key3);
	}


	public
	byte[] encode(byte[] data){
		return des3.update(des2.update(des1.update(data)));
	}


	static
	Cipher des(int mode, byte[] key){
		try{
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
			return cipher;
		}catch(GeneralSecurityException e){
			throw new IllegalStateException(e);
		}
	}
}
