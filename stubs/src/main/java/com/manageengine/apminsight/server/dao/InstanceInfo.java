/*
 * Stand-in for the host server's stored instance: not part of the library.
 */
package com.manageengine.apminsight.server.dao;

public class InstanceInfo
{
	private final long instanceId;
	private final long applicationId;
	private final String instanceName;
	private final String host;
	private final InstanceType iType;
	private final String agentVersion;

	public InstanceInfo(Object[] row)
	{
		this.instanceId = ((Number) row[0]).longValue();
		this.applicationId = ((Number) row[1]).longValue();
		this.instanceName = (String) row[2];
		this.host = (String) row[3];
		this.iType = InstanceType.valueOf((String) row[4]);
		this.agentVersion = (String) row[5];
	}

	public long getInstanceId()
	{
		return instanceId;
	}

	public Long getApplicationId()
	{
		return applicationId;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public String getHost()
	{
		return host;
	}

	public InstanceType getiType()
	{
		return iType;
	}

	public String getAgentVersion()
	{
		return agentVersion;
	}
}
