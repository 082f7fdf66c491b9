package jp.talrovo.tamssh.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest, used for the SSH-1.5 session id.
 */
public final class MD5{

	public static
	byte[] MD5Encode(byte[] data){
		try{
			return MessageDigest.getInstance("MD5").digest(data);
		}catch(NoSuchAlgorithmException e){
			throw new IllegalStateException(e);
		}
	}
}
