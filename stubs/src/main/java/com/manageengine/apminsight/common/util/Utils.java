/*
 * Stand-in for the host server's array helpers: not part of the library.
 */
package com.manageengine.apminsight.common.util;

public class Utils
{
	public static long[] getAsPrimitiveLong(Long[] values)
	{
		long[] result = new long[values.length];
		for(int i = 0; i < values.length; i++)
		{
			result[i] = values[i] == null ? 0L : values[i];
		}
		return result;
	}

	public static Object[] mergeArrays(Object[] first, Object[] second)
	{
		Object[] result = new Object[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
