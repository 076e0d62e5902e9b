/*
 * Computes a fast float-precision exponential from a 32-entry table of powers of two plus a cubic
 * polynomial, and builds softmax and sigmoid variants on top of it or on Math.exp. Both softmax
 * methods overwrite the caller's array and return that same array.
 */
package com.daltetra.scoring.util;

public class MathUtils {

	static int EXP2F_TABLE_BITS = 5;
	/**
	 * N is the table size, 32, so expf works in steps of 1/32 of a power of two.
	 */
	static int N = 1<<EXP2F_TABLE_BITS;
	
	/**
	 * 1.4426950408889634 is 1/ln 2, so multiplying x by this value expresses e^x as 2^(z/N).
	 */
	static double InvLn2N = 1.4426950408889634 * N;

	// Bit patterns of 2^(i/N) with the table index shift folded in
	protected static long[] T = new long[] {
			  0x3ff0000000000000L, 0x3fefd9b0d3158574L, 0x3fefb5586cf9890fL, 0x3fef9301d0125b51L,
			  0x3fef72b83c7d517bL, 0x3fef54873168b9aaL, 0x3fef387a6e756238L, 0x3fef1e9df51fdee1L,
			  0x3fef06fe0a31b715L, 0x3feef1a7373aa9cbL, 0x3feedea64c123422L, 0x3feece086061892dL,
			  0x3feebfdad5362a27L, 0x3feeb42b569d4f82L, 0x3feeab07dd485429L, 0x3feea47eb03a5585L,
			  0x3feea09e667f3bcdL, 0x3fee9f75e8ec5f74L, 0x3feea11473eb0187L, 0x3feea589994cce13L,
			  0x3feeace5422aa0dbL, 0x3feeb737b0cdc5e5L, 0x3feec49182a3f090L, 0x3feed503b23e255dL,
			  0x3feee89f995ad3adL, 0x3feeff76f2fb5e47L, 0x3fef199bdd85529cL, 0x3fef3720dcef9069L,
			  0x3fef5818dcfba487L, 0x3fef7c97337b9b5fL, 0x3fefa4afa2a490daL, 0x3fefd0765b6e4540L,
			};

	// Polynomial coefficients of the exp2 approximation, pre-scaled by N
	protected static double[] C = new double[] {
			0x1.c6af84b912394p-5/N/N/N, 0x1.ebfce50fac4f3p-3/N/N, 0x1.62e42ff0c52d6p-1/N
	};
	
	/**
	 * Splits z into the nearest integer ki and a remainder r in [-0.5, 0.5]; the table entry and
	 * exponent shift give 2^(ki/N), and the polynomial approximates 2^(r/N).
	 */
	public static float expf (float x)
	{
		double z;
		double r;
		double kd;
		double y;
		long ki,t;

		z = InvLn2N * x;
		kd = Math.round (z);
		ki = (long)kd;
		r = z - kd;
		// Java's % can be negative, so negative remainders are moved into 0..N-1; ki = -3 picks
		// entry 29.
		t = T[(int) ((ki) % N >= 0 ? (ki)%N : (ki)%N + N)];
		// Shifting ki by 47 places floor(ki/32) in the exponent field, scaling s by that power of
		// two.
		t += ki << (52 - EXP2F_TABLE_BITS);
		
		double s = Double.longBitsToDouble( t );
		
		// Computes s times (1 + C2·r + C1·r² + C0·r³), grouping terms to shorten dependency
		// chains.
		z = C[0] * r + C[1];
		final double r2 = r * r;
		y = C[2] * r + 1;
		y = z * r2 + y;
		y = y * s;
		
		return (float)y;
	}
	/**
	 * The strict comparison keeps the first index on ties; empty or all-NaN input returns 0.
	 */
	public static int argmax(double[] d) {
		int argmax = 0;

		double max = -Double.MAX_VALUE;

		for (int i = 0; i < d.length; i++) {
			if (max < d[i]) {
				max = d[i];
				argmax = i;
			}
		}
		return argmax;
	}
	
	/**
	 * Softmax.
	 * 
	 * @param x
	 * @return A reference to the same array after transform.
	 */
	public static double[] softmax(double[] x) {
		double norm = 0;
		
		double infiniteExpCount = 0;
		// Entries that overflow to +Infinity are counted so they can take all the mass.
		for (int i = 0; i < x.length; i++) {
			x[i] = Math.exp(x[i]);
			if (Double.isInfinite( x[i] ))
				infiniteExpCount++;
			norm += x[i];
		}
		
		// If there are some +Inf, it means that the infinite estimator(s) should get all the probability mass
		if (infiniteExpCount > 0.)
		{
			// Example: [1000, 1000, 0] exponentiates to [Inf, Inf, 1] and becomes [0.5, 0.5, 0].
			for (int i = 0; i < x.length; i++) {
				if (Double.isInfinite( x[i] ))
					x[i] = 1. / infiniteExpCount;
				else
					x[i] = 0.;
			}
		}
		else
		{
			for (int i = 0; i < x.length; i++)
				x[i] /= norm;
		}
		
		return x;
	}	

	/**
	 * Subtracting the maximum keeps every exponent at or below zero, so expf never overflows; an
	 * empty array throws on x[0].
	 */
	public static double[] softmax32(final double[] x) {
		float max = (float) x[0];
		double norm = 0;

		for (int i = 1; i < x.length; i++) {
			max = Math.max((float) x[i], max);
		}

		for (int i = 0; i < x.length; i++) {
			x[i] = expf((float) x[i] - max);
			norm += (float) x[i];
		}

		for (int i = 0; i < x.length; i++) {
			x[i] = (float) x[i] / (float) norm;
		}
		return x;

	}

	public static double sigmoid(double x) {
		return 1 / (1 + Math.exp(-x));
	}

	/**
	 * Uses expf, so the result has float precision.
	 */
	public static float sigmoid32(double x) {
		return 1 / (1 + expf((float) -x));
	}
	
}
