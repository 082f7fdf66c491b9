package jp.talrovo.tamssh;

/**
 * CRC-32 of the SSH-1.5 packet: reflected polynomial 0xEDB88320, starting at 0 and with no final
 * inversion.
 */
final class CRC{

	private static final int[] table = new int[256];

	static{
		for(int n = 0; n < 256; n++){
			int c = n;
			for(int k = 0; k < 8; k++){
				c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
			}
			table[n] = c;
		}
	}

	private int crc = 0;


	void update(byte b){
		crc = table[(crc ^ b) & 0xff] ^ (crc >>> 8);
	}


	int getCRC(){
		return crc;
	}
}
