/*
 * Stand-in for the host server's message and time-format handler: not part of the library. Keys
 * are read from the small i18n.properties file; a key with no entry is returned as it is.
 */
package com.manageengine.apminsight.server;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

public class I18NHandlerApi
{
	private static final Properties MESSAGES = new Properties();

	static
	{
		try(InputStream in = I18NHandlerApi.class.getClassLoader().getResourceAsStream("i18n.properties"))
		{
			MESSAGES.load(in);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read i18n.properties", e);
		}
	}

	public static String getString(String key)
	{
		return MESSAGES.getProperty(key, key);
	}

	/**
	 * ISO 8601 time in UTC, such as 2026-12-15T10:00:00.000Z.
	 */
	public static SimpleDateFormat getISOFormatter()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
