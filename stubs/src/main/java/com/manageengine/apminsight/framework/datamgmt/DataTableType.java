/*
 * Stand-in for the host server's data table families: not part of the library.
 */
package com.manageengine.apminsight.framework.datamgmt;

public interface DataTableType
{
	/**
	 * The table that holds this family's rows of the given data type.
	 */
	String getLookupInfo(DataType dataType, long uid);
}
