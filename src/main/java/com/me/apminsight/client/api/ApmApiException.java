/*
 * A checked exception that carries an integer code, which handleApiException writes as
 * status_code. It is built either from a code, whose text comes from I18NHandlerApi, or from a
 * message or another exception, which both mean INTERNAL_ERROR.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.server.I18NHandlerApi;

/**
 * A failure of an API call with one of the error codes of APMInsightAPIConstants. The message is
 * the code's text, followed by the argument when one is given.
 */
public class ApmApiException extends Exception
{
	private final int errorCode;

	public ApmApiException(int errorCode)
	{
		this(errorCode, null);
	}

	public ApmApiException(int errorCode, String argument)
	{
		// For example, code INVALID_DATA with argument "/x" gives the code's text followed by ":
		// /x".
		super(I18NHandlerApi.getString("apminsight.api.error." + errorCode) + (argument == null ? "" : ": " + argument));
		this.errorCode = errorCode;
	}

	public ApmApiException(String message)
	{
		super(message);
		this.errorCode = APMInsightAPIConstants.INTERNAL_ERROR;
	}

	public ApmApiException(Exception cause)
	{
		// The cause is kept so the logged stack trace shows it; the message is null when the cause
		// has none.
		super(cause.getMessage(), cause);
		this.errorCode = APMInsightAPIConstants.INTERNAL_ERROR;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
