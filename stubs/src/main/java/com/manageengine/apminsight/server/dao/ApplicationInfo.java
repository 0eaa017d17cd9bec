/*
 * Stand-in for the host server's stored application: not part of the library.
 */
package com.manageengine.apminsight.server.dao;

import java.util.ArrayList;
import java.util.List;

public class ApplicationInfo
{
	private final long applicationId;
	private final String applicationName;
	private final InstanceType instanceType;
	private final int hostCount;
	private final InstanceInfo[] instances;

	public ApplicationInfo(Object[] row, List<InstanceInfo> instances)
	{
		this.applicationId = ((Number) row[0]).longValue();
		this.applicationName = (String) row[1];
		this.instanceType = InstanceType.valueOf((String) row[2]);
		this.hostCount = row[3] == null ? 0 : ((Number) row[3]).intValue();
		this.instances = instances.toArray(new InstanceInfo[0]);
	}

	public long getApplicationId()
	{
		return applicationId;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public InstanceType getInstanceType()
	{
		return instanceType;
	}

	public int getHostCount()
	{
		return hostCount;
	}

	public int getInstanceCount()
	{
		return instances.length;
	}

	public InstanceInfo[] getInstances()
	{
		return instances;
	}

	public List<Long> getInstanceIdsAsList()
	{
		List<Long> ids = new ArrayList<>();
		for(InstanceInfo instance : instances)
		{
			ids.add(instance.getInstanceId());
		}
		return ids;
	}

	public InstanceInfo getInstanceInfoById(Long instanceId)
	{
		for(InstanceInfo instance : instances)
		{
			if(instanceId != null && instance.getInstanceId() == instanceId)
			{
				return instance;
			}
		}
		return null;
	}
}
