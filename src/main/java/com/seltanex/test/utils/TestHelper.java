package com.seltanex.test.utils;

import java.util.Set;

import org.junit.Assert;

/**
 * Helpful methods for unit tests.
 *
 */
public class TestHelper {

	/**
	 * These fields are public and non-final, so any test can change these shared defaults for all
	 * later tests.
	 */
	public static int MAX_TEST_SET_SIZE = 128;
	public static float FLOAT_EPSILON = 0.000001f;
	public static double DOUBLE_EPSILON = 0.000001;
	
	private TestHelper() {
	}
	
	public static Set<Number> getRandomNumberTestSet(Class<? extends Number> clazz, boolean signed) {
		// For signed types the "range" is the type's maximum. Signed Integer gives 2147483647 %
		// 128 = 127 elements requested, and signed Byte gives 127 % 128 = 127.
		Number range = NumberUtil.findRange(clazz, signed);
		int count = range.intValue() % MAX_TEST_SET_SIZE;
		return NumberUtil.randomSet(count, clazz, signed);
	}
	
	public static void assertEquals(float expected, float actual) throws Exception {
		assertEquals(expected, actual, FLOAT_EPSILON);
	}
	
	/**
	 * The comparison is strict: a difference exactly equal to epsilon fails.
	 */
	public static void assertEquals(float expected, float actual, float epsilon) throws Exception {
		float diff = Math.abs(expected - actual);
		Assert.assertTrue(diff < epsilon);
	}
	
	public static void assertEquals(double expected, double actual) throws Exception {
		assertEquals(expected, actual, DOUBLE_EPSILON);
	}
	
	public static void assertEquals(double expected, double actual, double epsilon) throws Exception {
		double diff = Math.abs(expected - actual);
		Assert.assertTrue(diff < epsilon);
	}
	
	/**
	 * The threshold is inclusive here, unlike the strict epsilon check in assertEquals.
	 */
	public static void assertWithinThreshold(byte expected, byte actual, byte threshold) {
		// The difference is computed and compared in int.
		int diff = Math.abs(expected - actual);
		Assert.assertTrue(diff <= threshold);
	}
	
	public static void assertWithinThreshold(short expected, short actual, short threshold) {
		int diff = Math.abs(expected - actual);
		Assert.assertTrue(diff <= threshold);
	}
	
	public static void assertWithinThreshold(int expected, int actual, int threshold) {
		int diff = Math.abs(expected - actual);
		Assert.assertTrue(diff <= threshold);
	}
	
	public static void assertWithinThreshold(long expected, long actual, long threshold) {
		long diff = Math.abs(expected - actual);
		Assert.assertTrue(diff <= threshold);
	}
	
	public static void assertWithinThreshold(float expected, float actual, float threshold) {
		float diff = Math.abs(expected - actual);
		Assert.assertTrue(diff <= threshold);
	}
	
	public static void assertWithinThreshold(double expected, double actual, double threshold) {
		double diff = Math.abs(expected - actual);
		Assert.assertTrue(diff <= threshold);
	}
}
