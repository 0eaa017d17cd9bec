/*
 * Stand-in for the host server's utilities: not part of the library. Application ids appear in
 * path metrics in base 36 (101 is "2t").
 */
package com.manageengine.apminsight.server.util;

public class APMInsightUtil
{
	public static String getBaseConvertedApplicationId(Long applicationId)
	{
		return Long.toString(applicationId, Character.MAX_RADIX);
	}

	/**
	 * The application id of a base 36 string, or null when the text is not one.
	 */
	public static Long getApplicationIdFromBaseString(String baseString)
	{
		try
		{
			return Long.parseLong(baseString, Character.MAX_RADIX);
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
}
