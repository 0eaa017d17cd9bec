/*
 * Stand-in for the host's JVM info bean: not part of the library. One row of JVM_INFO: the
 * instance, the JVM's name, version and vendor, and its start time in epoch ms.
 */
package com.manageengine.apminsight.client.struts.bean;

import com.manageengine.apminsight.common.util.StringUtils;

public class JvmInfo
{
	private final long instanceId;
	private final String name;
	private final String version;
	private final String vendor;
	private final long startTime;

	public JvmInfo(Object[] row)
	{
		this.instanceId = StringUtils.getAsLong(row[0]);
		this.name = (String) row[1];
		this.version = (String) row[2];
		this.vendor = (String) row[3];
		this.startTime = StringUtils.getAsLong(row[4]);
	}

	public long getInstanceId()
	{
		return instanceId;
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}

	public String getVendor()
	{
		return vendor;
	}

	public long getStartTime()
	{
		return startTime;
	}
}
