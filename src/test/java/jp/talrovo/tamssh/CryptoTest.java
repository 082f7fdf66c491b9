/*
 * Checks the SSH-1 CRC-32 against the usual check input. It also checks that the 3DES encoder
 * keeps its CBC state between calls, and that a fresh decoder undoes two encoded blocks in one
 * call.
 */
package jp.talrovo.tamssh;

import static org.junit.Assert.*;

import java.math.BigInteger;

import jp.talrovo.tamssh.security.TDEAdecoder;
import jp.talrovo.tamssh.security.TDEAencoder;

import org.junit.Test;

public class CryptoTest {
	static byte[] hex(String s) {
		// The "10" prefix keeps leading zero nibbles and makes the first byte 0x10, so toByteArray
		// adds no sign byte; dropping that byte leaves exactly the bytes of s.
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void crcGivesTheSsh1CheckValue() {
		CRC crc = new CRC();
		for (byte b : "123456789".getBytes()) crc.update(b);
		// 0x2DFD2D88 is the check value for "123456789" with an initial value of 0 and no final
		// inversion.
		assertEquals(0x2DFD2D88, crc.getCRC());
	}

	@Test
	public void tdeaChainsAcrossCallsAndDecodesBack() {
		byte[] k1 = hex("0123456789abcdef"), k2 = hex("23456789abcdef01"), k3 = hex("456789abcdef0123");
		TDEAencoder enc = new TDEAencoder(k1, k2, k3);
		// openssl enc -des-cbc の 3 回 (k1 暗号化, k2 復号, k3 暗号化) で求めた値
		assertArrayEquals(hex("d6ee39bd89f45540"), enc.encode("TamTerm ".getBytes()));
		// The expected block assumes the chaining state left by the first call, so the encoder
		// must not be reset between packets.
		assertArrayEquals(hex("2a51bb5d300c6cc6"), enc.encode("packet16".getBytes()));
		TDEAdecoder dec = new TDEAdecoder(k1, k2, k3);
		assertEquals("TamTerm packet16", new String(dec.decode(hex("d6ee39bd89f455402a51bb5d300c6cc6"))));
	}
}
