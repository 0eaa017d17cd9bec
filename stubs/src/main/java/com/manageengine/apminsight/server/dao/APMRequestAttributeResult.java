/*
 * Stand-in for the host server's evaluated request attribute: not part of the library.
 */
package com.manageengine.apminsight.server.dao;

public class APMRequestAttributeResult
{
	private final String esField;
	private final Object value;
	private final boolean error;

	public APMRequestAttributeResult(String esField, Object value, boolean error)
	{
		this.esField = esField;
		this.value = value;
		this.error = error;
	}

	public String getEsField()
	{
		return esField;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isError()
	{
		return error;
	}
}
