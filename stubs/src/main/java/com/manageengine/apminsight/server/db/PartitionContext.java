/*
 * Stand-in for the host server's partition context: not part of the library. It names the table
 * family that the next query is built on.
 */
package com.manageengine.apminsight.server.db;

import com.manageengine.apminsight.framework.datamgmt.DataTableType;
import com.manageengine.apminsight.framework.datamgmt.DataType;

public class PartitionContext implements Cloneable
{
	private final long applicationId;
	private DataTableType dataTableType;
	private DataType dataType = DataType.RAW;

	public PartitionContext(long applicationId)
	{
		this.applicationId = applicationId;
	}

	public long getApplicationId()
	{
		return applicationId;
	}

	public DataTableType getDataTableType()
	{
		return dataTableType;
	}

	public void setDataTableType(DataTableType dataTableType)
	{
		this.dataTableType = dataTableType;
	}

	public void setDataType(DataType dataType)
	{
		this.dataType = dataType;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
