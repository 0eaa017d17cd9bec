/*
 * Stand-in for the host server's store of JVM stack traces: not part of the library. The stack
 * traces of dead-locked threads are the rows of JVM_STACK_TRACES.
 */
package com.manageengine.apminsight.server.util;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;

import java.util.logging.Level;

import org.json.simple.JSONObject;

public class JvmStackTraceFileAPI
{
	/**
	 * {"stacktrace": text} for the trace stored at that poll time for that instance, or an empty
	 * object when there is none.
	 */
	public static JSONObject getStoredTraceInfo(long time, long stackTraceId, long instanceId)
	{
		JSONObject traceInfo = new JSONObject();
		try
		{
			String query = SQLQueryAPI.getSQLString("host.jvm.stacktrace", new Object[]{time, stackTraceId, instanceId});
			Object stackTrace = SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			if(stackTrace != null)
			{
				traceInfo.put("stacktrace", stackTrace);
			}
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.WARNING, "Unable to read the stored stack trace " + stackTraceId, e);
		}
		return traceInfo;
	}
}
