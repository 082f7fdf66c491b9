/*
 * Checks BigNumberForNonNegative against java.math.BigInteger. Values are converted both ways
 * through digits, and each operation's result is compared. A second test checks the RSA
 * demonstration that main prints.
 */
package jp.talrovo.tam.math;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.Test;

public class BigNumberForNonNegativeTest {
	static final BigInteger BASE = BigInteger.valueOf(1000000000);

	/**
	 * Builds the number digit by digit as n*10 + digit, so "123" gives ((0*10+1)*10+2)*10+3;
	 * split("") yields one string per character.
	 */
	static BigNumberForNonNegative of(BigInteger b) {
		BigNumberForNonNegative n = BigNumberForNonNegative.ZERO();
		for (String digit : b.toString().split("")) {
			n = n.mul(new BigNumberForNonNegative(10)).add(new BigNumberForNonNegative(Integer.parseInt(digit)));
		}
		return n;
	}

	static BigInteger big(BigNumberForNonNegative n) {
		BigInteger b = BigInteger.ZERO;
		// The toString form starts with a character that is dropped, then gives base 10^9 limbs
		// separated by colons, most significant first; ":1:5" gives 1*10^9+5.
		for (String digit : BigNumberForNonNegative.toString(n).substring(1).split(":")) {
			b = b.multiply(BASE).add(new BigInteger(digit));
		}
		return b;
	}

	@Test
	public void operationsEqualBigIntegers() {
		BigInteger x = new BigInteger("918273645546372819001928374655647382910"), y = new BigInteger("1234567890123456789012");
		BigInteger m = new BigInteger("1000000007000000000021");
		BigNumberForNonNegative X = of(x), Y = of(y), M = of(m);
		assertEquals(x.add(y), big(X.add(Y)));
		assertEquals(x.subtract(y), big(X.sub(Y)));
		assertEquals(x.multiply(y), big(X.mul(Y)));
		assertEquals(x.divide(y), big(X.div(Y)));
		assertEquals(x.mod(y), big(X.mod(Y)));
		assertEquals(x.mod(BigInteger.valueOf(97)), big(X.mod(97)));
		assertEquals(y.pow(5), big(Y.pow(5)));
		assertEquals(y.pow(3), big(Y.pow(new BigNumberForNonNegative(3))));
		assertEquals(x.modPow(y, m), big(X.modPow(Y, M)));
		assertEquals(1, X.compareTo(Y));
		assertEquals(-1, Y.compareTo(X));
		assertEquals(0, Y.compareTo(of(y)));
		// 借りが 0 の桁を越えて伝わる: 10^18 - 1
		BigInteger t = BigInteger.TEN.pow(18);
		// 10^18 is the limbs 1:0:0, so subtracting one must borrow across two zero limbs to give
		// 999999999:999999999.
		assertEquals(0, of(t).sub(BigNumberForNonNegative.ONE()).compareTo(of(t.subtract(BigInteger.ONE))));
		assertEquals(1234567890123456789L, of(BigInteger.valueOf(1234567890123456789L)).longValue());
		// A negative difference must raise NumberFormatException.
		try {
			Y.sub(X);
			fail("a negative result was accepted");
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void mainPrintsTheRsaCheck() {
		// 13*37 = 481 = 8*60+1, so 37 is the inverse of 13 mod 60.
		assertEquals(37, BigNumberForNonNegative.inverse(new BigNumberForNonNegative(13), new BigNumberForNonNegative(60)).longValue());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			BigNumberForNonNegative.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The example uses primes 7 and 11: N=77, (x-1)*(y-1)=60, and s*e = 481 leaves 1 mod 60.
		assertTrue(printed.toString().startsWith("x=:7\ny=:11\nN=:77\ns=:13\ne=:37\ns*e=:481\ns*e mod (x-1)*(y-1)=:1\n"));
		// 8633 mod 77 is 9, so raising to s and then to e must give 9 back.
		assertTrue(printed.toString().contains("i=8633:i^s=:16:i^(s*e)=:9"));
	}
}
