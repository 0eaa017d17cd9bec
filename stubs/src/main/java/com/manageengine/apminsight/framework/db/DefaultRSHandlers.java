/*
 * Stand-in for the host server's result-set handlers: not part of the library. Rows always come
 * back as a list of Object[].
 */
package com.manageengine.apminsight.framework.db;

public class DefaultRSHandlers
{
	public static class ListOfFillableArrayHandler
	{
		public ListOfFillableArrayHandler(int size, boolean fill)
		{
		}
	}
}
