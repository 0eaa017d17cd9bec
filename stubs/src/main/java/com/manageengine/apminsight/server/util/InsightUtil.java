/*
 * Stand-in for the host server's deployment flavours: not part of the library.
 */
package com.manageengine.apminsight.server.util;

public class InsightUtil
{
	public enum COLLECTORNAME
	{
		SITE24X7
	}
}
