/*
 * Stand-in for the host server's agent types: not part of the library.
 */
package com.manageengine.apminsight.server.dao;

public enum InstanceType
{
	JAVA("Java"),
	DOTNET(".NET"),
	NODEJS("Node.js"),
	PYTHON("Python"),
	PHP("PHP"),
	RUBY("Ruby"),
	OTEL("OpenTelemetry");

	private final String displayName;

	InstanceType(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
