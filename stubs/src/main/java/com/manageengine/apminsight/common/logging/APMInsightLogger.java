/*
 * Stand-in for the host server's logger: not part of the library. Both loggers are plain
 * java.util.logging loggers.
 */
package com.manageengine.apminsight.common.logging;

import java.util.logging.Logger;

public class APMInsightLogger
{
	private static final Logger SERVER = Logger.getLogger("apminsight.server");
	private static final Logger CLIENT = Logger.getLogger("apminsight.client");

	public static Logger getLogger()
	{
		return SERVER;
	}

	public static Logger getClientLogger()
	{
		return CLIENT;
	}
}
