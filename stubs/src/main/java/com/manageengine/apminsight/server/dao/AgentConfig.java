/*
 * Stand-in for the host server's agent settings of an instance: not part of the library.
 */
package com.manageengine.apminsight.server.dao;

public class AgentConfig
{
	private final boolean showInstancePortNumber;

	public AgentConfig(boolean showInstancePortNumber)
	{
		this.showInstancePortNumber = showInstancePortNumber;
	}

	/**
	 * Whether the instance is shown by its name (with port) in place of its host.
	 */
	public Boolean isShowInstancePortNumber()
	{
		return showInstancePortNumber;
	}
}
