package com.zenrodor.java.util;

import java.util.Arrays;

public class ArrayUtils
{
	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static <T> T[] concat(T[] a, T[] b)
	{
		T[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static short[] concat(short[] a, short[] b)
	{
		short[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static int[] concat(int[] a, int[] b)
	{
		int[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static long[] concat(long[] a, long[] b)
	{
		long[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static char[] concat(char[] a, char[] b)
	{
		char[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static float[] concat(float[] a, float[] b)
	{
		float[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static double[] concat(double[] a, double[] b)
	{
		double[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @param a array 'a'
	 * @param b array 'b'
	 * @return concatenated arrays with b appended to a
	 */
	public static boolean[] concat(boolean[] a, boolean[] b)
	{
		boolean[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
