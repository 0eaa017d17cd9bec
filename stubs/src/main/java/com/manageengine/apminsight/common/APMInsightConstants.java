/*
 * Stand-in for the host's common constants: not part of the library.
 */
package com.manageengine.apminsight.common;

public interface APMInsightConstants
{
	enum ApmTimeUnit
	{
		Second(1000L),
		Minute(60000L),
		Hour(3600000L),
		Day(86400000L);

		private final long value;

		ApmTimeUnit(long value)
		{
			this.value = value;
		}

		/**
		 * Milliseconds in one unit.
		 */
		public long getValue()
		{
			return value;
		}
	}
}
