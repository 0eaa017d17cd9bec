/*
 * Stand-in for the host server's utilities: not part of the library. Application ids appear in
 * path metrics in base 36 (101 is "2t").
 */
package com.manageengine.apminsight.server.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.simple.JSONObject;

public class APMInsightUtil
{
	/**
	 * The MD5 digest of the text in hexadecimal, so that equal statements share one hash.
	 */
	public static String generateHashValue(String text)
	{
		try
		{
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void putIfPresent(JSONObject target, String key, Object value)
	{
		if(value != null)
		{
			target.put(key, value);
		}
	}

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
