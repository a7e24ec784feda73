package com.seltanex.util;

/**
 * Integer arithmetic helpers.
 */
public final class Mathe {

	private Mathe() {
	}

	private static int gcd(int a, int b) {
		a = Math.abs(a);
		b = Math.abs(b);
		while (b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		return a;
	}

	/** Least common multiple; 0 when either argument is 0. */
	public static int lcm(int a, int b) {
		if (a == 0 || b == 0)
			return 0;
		return Math.abs(a / gcd(a, b) * b);
	}
}
