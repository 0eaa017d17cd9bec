/*
 * Stand-in for the host server's metric table families: not part of the library. Each family is
 * one H2 table of the same name.
 */
package com.manageengine.apminsight.framework.mo;

import com.manageengine.apminsight.framework.datamgmt.DataTableType;
import com.manageengine.apminsight.framework.datamgmt.DataType;

public enum APMDataTableType implements DataTableType
{
	JVM_GC_DATA,
	JVM_METRIC_DATA,
	JVM_MEMORY_METRIC_DATA,
	JVM_DLT_DATA,
	ERRORS_RAW,
	ERRORS_GROUP_RAW,
	WT_APDEX_DATA,
	BGT_TIME_DATA,
	WT_GROUP_APDEX_DATA,
	BGT_GROUP_TIME_DATA;

	@Override
	public String getLookupInfo(DataType dataType, long uid)
	{
		return name();
	}
}
