/*
 * Stand-in for the host server's string and number helpers: not part of the library.
 */
package com.manageengine.apminsight.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class StringUtils
{
	/**
	 * Null, blank and the text "null" count as empty, since callers pass String.valueOf(value).
	 */
	public static boolean isEmptyString(String value)
	{
		return value == null || value.trim().isEmpty() || "null".equals(value.trim());
	}

	public static long getAsLong(Object value)
	{
		return getAsLong(value, 0L);
	}

	public static long getAsLong(Object value, long fallback)
	{
		// Whole numbers are taken exactly: a double holds only 53 bits, so epoch nanoseconds
		// would lose their last digits.
		if(value instanceof Long || value instanceof Integer)
		{
			return ((Number) value).longValue();
		}
		Double number = toDouble(value);
		return number == null ? fallback : number.longValue();
	}

	public static Integer getAsInteger(Object value)
	{
		Double number = toDouble(value);
		return number == null ? 0 : number.intValue();
	}

	public static Double getAsDouble(Object value)
	{
		return getAsDouble(value, 0.0);
	}

	public static Double getAsDouble(Object value, double fallback)
	{
		Double number = toDouble(value);
		return number == null ? fallback : number;
	}

	public static Float getAsFloat(Object value)
	{
		return getAsDouble(value).floatValue();
	}

	/**
	 * Comma-joined values; with quote set each value is put in single quotes.
	 */
	public static String getAsCSV(List<?> values, boolean quote)
	{
		StringBuilder sb = new StringBuilder();
		for(Object value : values)
		{
			if(sb.length() > 0)
			{
				sb.append(',');
			}
			sb.append(quote ? "'" + value + "'" : String.valueOf(value));
		}
		return sb.toString();
	}

	/**
	 * Rounds to two decimal places.
	 */
	public static double roundOff(double value)
	{
		if(Double.isNaN(value) || Double.isInfinite(value))
		{
			return value;
		}
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	private static Double toDouble(Object value)
	{
		if(value instanceof Number)
		{
			return ((Number) value).doubleValue();
		}
		if(value == null || isEmptyString(value.toString()))
		{
			return null;
		}
		try
		{
			return Double.valueOf(value.toString().trim());
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
}
