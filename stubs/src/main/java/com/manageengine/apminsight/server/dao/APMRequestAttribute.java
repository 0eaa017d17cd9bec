/*
 * Stand-in for the host server's request attribute configuration: not part of the library. The
 * trace field esField takes the value called name in the request's source (header, param or
 * custom_param).
 */
package com.manageengine.apminsight.server.dao;

public class APMRequestAttribute
{
	private final String esField;
	private final String source;
	private final String name;

	public APMRequestAttribute(Object[] row)
	{
		this.esField = (String) row[0];
		this.source = (String) row[1];
		this.name = (String) row[2];
	}

	public String getEsField()
	{
		return esField;
	}

	public String getSource()
	{
		return source;
	}

	public String getName()
	{
		return name;
	}
}
