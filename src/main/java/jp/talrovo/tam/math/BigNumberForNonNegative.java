/*
 * Holds a non-negative integer of any size as base 10^9 limbs, lowest limb first. The arithmetic
 * is done in private static helpers on raw int arrays, and the public methods wrap their results
 * in new instances. Helper results may keep zero top limbs or limbs of BASE or more, so every
 * instance passes its array through numnormalize. Division estimates quotients from the divisor's
 * top limb, and pow, modPow and inverse are built from the public operations.
 */
package jp.talrovo.tam.math;

/**
 * 大きな正数
 * <p>
 * 長さは無限大だけど正数しか表せない。引き算で負になったら例外が起こる。
 * <p>
 * 数は内部的にはint 型の配列として保持されている。 各要素 第0要素が繰り上がり1桁が入るint リトルエンディアンを採用 例)
 * 1/3の結果なら{ 3333...2, 3333...3}
 * 
 * 
 */
public class BigNumberForNonNegative {

	/**
	 * 基底
	 */
	static final long BASE = 1000000000L;

	/**
	 * Created on the first ZERO() call and then shared; no shown method changes an instance's
	 * array after construction.
	 */
	private static BigNumberForNonNegative ZERO = null;

	private static BigNumberForNonNegative ONE = null;

	/**
	 * 数値の格納
	 */
	private int[] nums; // リトルエンディアンを採用 例) 1/3の結果なら{ 3333...2, 3333...3}

	/**
	 * 数値を指定してその数を保持する{@link BigNumberForNonNegative}のインスタンスを返す。
	 * 
	 * @param num 保持する数値。
	 * @throws NumberFormatException 負の値は入力できない。
	 */
	public BigNumberForNonNegative(final int num) throws NumberFormatException {
		if (num < 0)
			throw new NumberFormatException();
		nums = new int[1];
		nums[0] = num;
		// numnormalize splits values of BASE or more, so 2147483647 is stored as {147483647, 2}.
		nums = numnormalize(nums);
	}

	/**
	 * int の配列を指定してその数を保持する{@link BigNumberForNonNegative}のインスタンスを返す。
	 * 引数の値は正規化される。
	 * 
	 * @param num 保持する数値を配列で指定。各要素は0以上、1000000000未満
	 */
	private BigNumberForNonNegative(final int[] num) {
		nums = numnormalize(num);
	}

	/**
	 * Trims zero limbs above the lowest, then rebuilds the array, carrying each limb's excess
	 * upward; when a carry leaves the top, the pass repeats one limb longer. For example, {5, 0,
	 * 0} becomes {5}, and {1500000000} becomes {500000000, 1} on the second pass.
	 */
	private static int[] numnormalize(final int[] num) {
		long upNum; // 上位への繰り上がり数
		int[] num2;
		int i = num.length - 1;
		while (i > 0 && num[i] == 0)
			i--;
		// 最上位から繰り上がりが出たら桁を1つ増やしてやり直す
		do {
			upNum = 0;
			i++;
			num2 = new int[i];
			for (int j = 0; j < num2.length; j++) {
				if (j < num.length)
					upNum += num[j];
				num2[j] = (int) (upNum % BASE);
				upNum = (upNum - num2[j]) / BASE;
			}
		} while (upNum != 0);
		return num2;
	}

	/**
	 * Zero limbs above the lowest are skipped in each operand, so unnormalized arrays compare by
	 * value. The longer significant part wins; otherwise the highest differing limb decides. For
	 * example, {5, 0} against {7} gives -1.
	 */
	private static int numcmp(final int[] num1, final int[] num2) {
		int i = num1.length;
		while (--i > 0 && num1[i] == 0) {
		}
		int j = num2.length;
		while (--j > 0 && num2[j] == 0) {
		}
		int k = i - j;
		if (k == 0) {
			k = i;
			while (num1[k] == num2[k] && k > 0)
				k--;
			k = num1[k] - num2[k];
		}
		if (k > 0)
			return 1;
		if (k < 0)
			return -1;
		return 0;
	}

	/**
	 * 引数の数値と比較する
	 * 
	 * @param num 比較するもの。
	 * @return 大きければ 1 , 同じなら 0, 小さければ -1
	 */
	public int compareTo(final BigNumberForNonNegative num) {
		return numcmp(nums, num.nums);
	}

	/**
	 * 0 を示すインスタンスを応じる。
	 * 
	 * @return 0を示すインスタンス。
	 */
	public static BigNumberForNonNegative ZERO() {
		if (ZERO == null)
			ZERO = new BigNumberForNonNegative(0);
		return ZERO;
	}

	/**
	 * 1 を示すインスタンスを応じる。
	 * 
	 * @return 1を示すインスタンス。
	 */
	public static BigNumberForNonNegative ONE() {
		if (ONE == null)
			ONE = new BigNumberForNonNegative(1);
		return ONE;
	}

	/**
	 * long の値で示す。
	 * 
	 * @return long の値で直した値。
	 */
	public long longValue() {
		// digit is raised only while another limb follows, so a three-limb number leaves it at
		// 10^18 rather than overflowing on a further multiply.
		long total = 0;
		long digit = 1;
		for (int i = 0; i < nums.length; i++) {
			total += nums[i] * digit;
			if (i < nums.length - 1)
				digit *= BASE;
		}
		return total;
	}

	// 構造的な四則演算

	private static int[] numadd(final int[] num1, final int[] num2, final int shift) {
		// Adds num2 times BASE^shift; each carry is stored in the next limb and read back as that
		// limb's starting value. {999999999} + {1} gives {0, 1}, and the spare top limb may stay
		// zero.
		long sigma;
		final int[] num3 = new int[Math.max(num1.length, num2.length + shift) + 1];
		for (int i = 0; i < num3.length; i++)
			num3[i] = 0;
		for (int i = 0; i < num3.length - 1; i++) {
			sigma = num3[i];
			if (i < num1.length)
				sigma += num1[i];
			if (shift <= i && i < num2.length + shift)
				sigma += num2[i - shift];
			num3[i] = (int) (sigma % BASE);
			num3[i + 1] = (int) (sigma / BASE);
		}
		return num3;
	}

	private static int[] numadd(final int[] num1, final int[] num2) {
		return numadd(num1, num2, 0);
	}



	/**
	 * Subtracts num2 times BASE^shift from a copy of num1, bringing each limb into 0..BASE-1 and
	 * passing a borrow of -1 upward. num1 must be at least the subtrahend, or the top limb stays
	 * negative. {0, 1} - {1} gives {999999999, 0, 0}.
	 */
	private static int[] numsub(final int[] num1, final int[] num2, final int shift) {
		long sigma;
		final int[] num3 = new int[Math.max(num1.length, num2.length + shift) + 1];
		for (int i = 0; i < num3.length; i++) {
			if (i < num1.length)
				num3[i] = num1[i];
			else
				num3[i] = 0;
		}
		// The borrow runs on past num2's digits, up to the top digit of num3.
		for (int i = 0; i + shift + 1 < num3.length; i++) {
			sigma = num3[i + shift] - ((i < num2.length) ? num2[i] : 0);
			num3[i + shift] = (int) (((sigma % BASE) + BASE) % BASE);
			num3[i + shift + 1] += (sigma - num3[i + shift]) / BASE;
		}
		return num3;
	}

	private static int[] numsub(final int[] num1, final int[] num2) {
		return numsub(num1, num2, 0);
	}

	private static int[] nummul(final int[] num1, final int num2) {
		final int[] num3 = new int[num1.length + 1];
		num3[0] = 0;
		for (int i = 0; i < num1.length; i++) {
			// num3[i] already holds the carry from the previous limb.
			final long sigma = (long) num1[i] * num2 + num3[i];
			num3[i] = (int) (sigma % BASE);
			num3[i + 1] = (int) (sigma / BASE);
		}
		return num3;
	}

	private static int[] nummul(final int[] num1, final int[] num2) {
		int[] num3 = { 0 };
		for (int i = 0; i < num2.length; i++)
			num3 = numadd(num3, nummul(num1, num2[i]), i);
		return num3;
	}

	/**
	 * Long division from the top limb down, carrying the remainder b into the next limb as b*BASE;
	 * {1, 1} / 2 gives {500000000, 0} with remainder 1.
	 */
	private static int[] numdiv(final int[] num1, final int num2) {
		final int[] num3 = new int[num1.length];
		long b = 0;
		int i;
		for (i = num1.length; i-- > 0;) {
			final long sigma = b * BASE + num1[i];
			num3[i] = (int) (sigma / num2);
			b = sigma % num2;
		}
		return num3;
	}

	private static int[] numdiv(final int[] num1, final int[] num2) {
		int[] rest = numnormalize(num1);
		int[] quotient = { 0 };
		final int[] one = { 1 };
		// 除数の最上位桁だけを1増やした概算用の値
		final int[] roughDivisor = numnormalize(num2);
		int i = 0;
		for (; i + 1 < roughDivisor.length; i++)
			roughDivisor[i] = 0;
		roughDivisor[roughDivisor.length - 1]++;

		// num2 is below roughDivisor, so dividing rest by roughDivisor's top limb and dropping the
		// low num2.length-1 limbs never overshoots, and the subtraction stays non-negative.
		// Because rest is above roughDivisor, each part is at least 1. This indexing needs num2
		// without zero top limbs. For 100 / 7, roughDivisor 8 takes 12, then 2, leaving rest 2 and
		// quotient 14.
		for (; numcmp(rest, roughDivisor) > 0;) {
			final int[] roughQuotient = numdiv(rest, roughDivisor[num2.length - 1]);
			final int[] quotientPart = new int[roughQuotient.length - (num2.length - 1)];
			i = 0;
			for (; i < quotientPart.length; i++)
				quotientPart[i] = roughQuotient[i + (num2.length - 1)];
			rest = numsub(rest, nummul(quotientPart, num2));
			quotient = numadd(quotient, quotientPart);
		}
		for (; numcmp(rest, num2) >= 0;) {
			rest = numnormalize(numsub(rest, num2));
			quotient = numadd(quotient, one);
		}
		return quotient;
	}

	private static int[] nummod(final int[] num1, final int num2) {
		return numsub(num1, nummul(numdiv(num1, num2), num2));
	}

	private static int[] nummod(final int[] num1, final int[] num2) {
		int[] rest = numnormalize(num1);
		int[] quotient = { 0 };
		final int[] one = { 1 };
		// Any non-empty num1 returns here; the loop below, which repeats numdiv's steps but
		// returns rest, runs only for an empty array.
		if (num1.length > 0) {
			return numsub(num1, nummul(numdiv(num1, num2), num2));
		}
		// 除数の最上位桁だけを1増やした概算用の値
		final int[] roughDivisor = numnormalize(num2);
		int i = 0;
		for (; i + 1 < roughDivisor.length; i++)
			roughDivisor[i] = 0;
		roughDivisor[roughDivisor.length - 1]++;
		for (; numcmp(rest, roughDivisor) > 0;) {
			final int[] roughQuotient = numdiv(rest, roughDivisor[num2.length - 1]);
			final int[] quotientPart = new int[roughQuotient.length - (num2.length - 1)];
			i = 0;
			for (; i < quotientPart.length; i++)
				quotientPart[i] = roughQuotient[i + (num2.length - 1)];
			rest = numsub(rest, nummul(quotientPart, num2));
			quotient = numadd(quotient, quotientPart);
		}
		for (; numcmp(rest, num2) >= 0;) {
			rest = numsub(rest, num2);
			rest = numnormalize(rest);
			quotient = numadd(quotient, one);
		}
		return rest;
	}

	/**
	 * Square-and-multiply from the lowest exponent bit: for an exponent of 5, x is multiplied in,
	 * squared up to x^4, then multiplied in again for x^5, and the last squaring is skipped. An
	 * exponent of 0 or less returns {1}.
	 */
	private static int[] numpow(final int[] num1, final long num2) {
		int[] num3 = { 1 };
		long l = num2;
		int[] num4 = num1;
		while (l > 0) {
			if (l % 2 == 1)
				num3 = nummul(num3, num4);
			l /= 2;
			if (l > 0)
				num4 = nummul(num4, num4);
		}
		num3 = numnormalize(num3);
		return num3;
	}

	/**
	 * Extended Euclid on raw arrays; it prints w0, w1 and v0 to standard output each round and
	 * returns the final v0.
	 */
	private static int[] numinverse(int[] num1, int[] num2) {
		final int[] zero = { 0 };
		int[] w0 = num1;
		int[] w1 = num2;
		int[] v0 = { 1 };
		int[] v1 = zero;
		System.out.println("w1=" + toString(new BigNumberForNonNegative(w0)) + ":ZERO="
				+ toString(new BigNumberForNonNegative(0)));
		for (; numcmp(w1, zero) > 0;) {
			System.out.println("w0=" + toString(new BigNumberForNonNegative(w0)) + ":w1="
					+ toString(new BigNumberForNonNegative(w1)) + ":v0="
					+ toString(new BigNumberForNonNegative(v0)));
			final int[] q = numdiv(w0, w1);
			final int[] w2 = numsub(w0, nummul(q, w1));
			w0 = w1;
			w1 = w2;
			final int[] v2 = numsub(v0, nummul(q, v1));
			v0 = v1;
			v1 = v2;
		}
		return v0;
	}

	/**
	 * 引き算
	 * 
	 * @param num 引く数
	 * @return このインスタンス - 引数の数
	 * @throws NumberFormatException 結果が負になる場合
	 */
	public BigNumberForNonNegative sub(final BigNumberForNonNegative num) throws NumberFormatException {
		if (numcmp(nums, num.nums) < 0)
			throw new NumberFormatException("Number become negative.");
		return new BigNumberForNonNegative(numsub(nums, num.nums));
	}



	/**
	 * Limbs are written top first, each after a colon and without zero padding, so {5, 1} prints
	 * as :1:5.
	 */
	static String toString(final BigNumberForNonNegative num) {
		String tmp = "";
		int i = num.nums.length;
		while (i-- > 0) {
			tmp += ":" + num.nums[i];
		}
		return tmp;
	}

	/**
	 * 足し算
	 * 
	 * @param num 足す数
	 * @return このインスタンス + 引数の数
	 */
	public BigNumberForNonNegative add(final BigNumberForNonNegative num) {
		return new BigNumberForNonNegative(numadd(nums, num.nums));
	}

	/**
	 * 掛け算
	 * 
	 * @param num 掛ける数
	 * @return このインスタンス * 引数の数
	 */
	public BigNumberForNonNegative mul(final BigNumberForNonNegative num) {
		return new BigNumberForNonNegative(nummul(nums, num.nums));
	}

	/**
	 * 割り算。ただし返り値は小数点以上のみ。
	 * 
	 * @param num 割る数
	 * @return このインスタンス / 引数の数
	 */
	public BigNumberForNonNegative div(final BigNumberForNonNegative num) {
		return new BigNumberForNonNegative(numdiv(nums, num.nums));
	}

	/**
	 * 剰余 引数をNとした剰余
	 * 
	 * @param num N
	 * @return this mod N
	 */
	public BigNumberForNonNegative mod(final int num) {
		return new BigNumberForNonNegative(nummod(nums, num));
	}

	/**
	 * 割り算の余り
	 * 
	 * @param num 割る数
	 * @return このインスタンス % 引数の数
	 */
	public BigNumberForNonNegative mod(final BigNumberForNonNegative num) {
		return new BigNumberForNonNegative(nummod(nums, num.nums));
	}

	/**
	 * べき乗
	 * 
	 * @param num べきの数
	 * @return このインスタンス ^ 引数の数
	 */
	public BigNumberForNonNegative pow(final long num) {
		return new BigNumberForNonNegative(numpow(nums, num));
	}

	/**
	 * べき乗
	 * 
	 * @param num べきの数
	 * @return このインスタンス ^ 引数の数
	 */
	public BigNumberForNonNegative pow(final BigNumberForNonNegative num) {
		BigNumberForNonNegative base = this;
		BigNumberForNonNegative result = ONE();
		final BigNumberForNonNegative two = new BigNumberForNonNegative(2);
		BigNumberForNonNegative e = num;
		// Same method as numpow, but the exponent is an instance and its low bit is tested with
		// mod(2).
		while (e.compareTo(ZERO()) > 0) {
			if (e.mod(2).compareTo(ONE()) == 0)
				result = result.mul(base);
			e = e.div(two);
			if (e.compareTo(ZERO()) > 0)
				base = base.mul(base);
		}
		return result;
	}

	/**
	 * 剰余付きのべき乗
	 * 
	 * @param num べきの数
	 * @param m 法
	 * @return (このインスタンス ^ 引数の数) mod m
	 */
	public BigNumberForNonNegative modPow(final BigNumberForNonNegative num, final BigNumberForNonNegative m) {
		BigNumberForNonNegative base = this;
		BigNumberForNonNegative result = ONE();
		final BigNumberForNonNegative two = new BigNumberForNonNegative(2);
		BigNumberForNonNegative e = num;
		while (e.compareTo(ZERO()) > 0) {
			if (e.mod(2).compareTo(ONE()) == 0) {
				// Reducing by m after each product keeps operands below m squared. For 3^5 mod 7:
				// result 3, base 9 mod 7 = 2, then base 4, then result 12 mod 7 = 5, which matches
				// 243 mod 7.
				result = result.mul(base).mod(m);
			}

			e = e.div(two);
			if (e.compareTo(ZERO()) > 0) {
				base = base.mul(base).mod(m);
			}
		}
		return result;
	}

	/**
	 * 等式 a*x mod b = 1 の x を応える。逆元。
	 * 
	 * @param a 逆元を求める数
	 * @param b 法
	 * @return 逆元
	 */
	static BigNumberForNonNegative inverse(final BigNumberForNonNegative a, final BigNumberForNonNegative b) {
		// Tracks only the coefficient of a, kept modulo b. For a = 13 and b = 60 the loop ends
		// with w0 = 1 and returns 37, since 13*37 = 481 = 8*60 + 1.
		BigNumberForNonNegative w0 = a;
		BigNumberForNonNegative w1 = b;
		BigNumberForNonNegative v0 = ONE();
		BigNumberForNonNegative v1 = ZERO();
		// 拡張ユークリッドの互除法 (負にならないよう b を足して調整)
		while (w1.compareTo(ZERO()) > 0) {
			final BigNumberForNonNegative q = w0.div(w1);
			final BigNumberForNonNegative w2 = w0.sub(q.mul(w1));
			w0 = w1;
			w1 = w2;
			BigNumberForNonNegative v2 = v0;
			// b is added as often as needed, so the sub below never throws.
			while (v2.compareTo(q.mul(v1)) < 0)
				v2 = v2.add(b);
			v2 = v2.sub(q.mul(v1));
			v0 = v1;
			v1 = v2;
		}
		return v0;
	}

	/************************************* following test *********************** */
	public static void main(final String[] args) {
		final BigNumberForNonNegative x = new BigNumberForNonNegative(7);
		final BigNumberForNonNegative y = new BigNumberForNonNegative(11);
		final BigNumberForNonNegative n = x.mul(y);
		final BigNumberForNonNegative s = new BigNumberForNonNegative(13);
		// With x = 7 and y = 11, phi is 60 and inverse(s, phi) gives e = 37, so the s*e mod phi
		// line prints :1.
		final BigNumberForNonNegative phi = (x.sub(ONE()).mul(y.sub(ONE())));
		System.out.println("x=" + toString(x));
		System.out.println("y=" + toString(y));
		System.out.println("N=" + toString(n));
		System.out.println("s=" + toString(s));
		final BigNumberForNonNegative e = inverse(s, phi);
		System.out.println("e=" + toString(e));
		System.out.println("s*e=" + toString(s.mul(e)));
		System.out.println("s*e mod (x-1)*(y-1)=" + toString(s.mul(e).mod(phi)));
		// Since s*e is 1 mod phi and n is a product of two distinct primes, each i^(s*e) mod n
		// printed here equals i mod n.
		for (int i = 10; i <= 8633; i++) {
			System.out.print("i=" + i + ":i^s="
					+ toString(new BigNumberForNonNegative(i).modPow(new BigNumberForNonNegative(19), n)));
			final BigNumberForNonNegative ie = new BigNumberForNonNegative(i).modPow(new BigNumberForNonNegative(361),
					n);
			System.out.println(":i^(s*e)=" + toString(ie));
			System.out.print("i=" + i + ":i^s=" + toString(new BigNumberForNonNegative(i).modPow(s, n)));
			System.out.print(":i^e=" + toString(new BigNumberForNonNegative(i).modPow(e, n)));
			System.out.println(":i^(s*e)=" + toString(new BigNumberForNonNegative(i).modPow(s.mul(e), n)));
		}
	}

}
