/*
 * Stand-in for the host's metric constants: not part of the library. The JVM memory pools, by the
 * code that the memory metric table (JVM_MEMORY_METRIC_DATA.POOLID) stores for each.
 */
package com.manageengine.apminsight.common.metric;

public interface MetricConstants
{
	enum MemoryPool
	{
		EDEN(1, "Eden"),
		SURVIVOR(2, "Survivor"),
		TENURED(3, "Tenured"),
		CODECACHE(4, "Codecache"),
		PERM(5, "Perm"),
		METASPACE(6, "Metaspace"),
		COMPRESSED_CLASS_SPACE(7, "Compressed Class Space");

		private final int value;
		private final String poolName;

		MemoryPool(int value, String poolName)
		{
			this.value = value;
			this.poolName = poolName;
		}

		/**
		 * The name of the pool with this code, or null for an unknown or missing code.
		 */
		public static String getPoolNameForValue(Integer value)
		{
			for(MemoryPool pool : values())
			{
				if(value != null && pool.value == value)
				{
					return pool.poolName;
				}
			}
			return null;
		}
	}
}
