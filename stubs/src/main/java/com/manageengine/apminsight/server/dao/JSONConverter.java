/*
 * Stand-in for the host server's JSON converter: not part of the library. Jackson reads the JSON
 * text into the bean.
 */
package com.manageengine.apminsight.server.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.manageengine.apminsight.common.util.StringUtils;

public class JSONConverter
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The bean of the JSON text, or null for null or the text "null".
	 */
	public static Object getDataAsObject(String json, Class<?> type)
	{
		if(StringUtils.isEmptyString(json))
		{
			return null;
		}
		try
		{
			return MAPPER.readValue(json, type);
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + json, e);
		}
	}
}
