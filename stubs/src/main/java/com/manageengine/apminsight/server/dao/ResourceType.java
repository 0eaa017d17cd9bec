/*
 * Stand-in for the host server's resource types: not part of the library. There is a constant for
 * every short name that the request URI patterns can give.
 */
package com.manageengine.apminsight.server.dao;

public enum ResourceType
{
	APPLICATION("app"),
	INSTANCE("ins"),
	SERVERLESS("serverless"),
	FUNCTION("function"),
	APPLOGIC("applogic"),
	KEY_TRANSACTION("keytxn"),
	BUSINESS_TRANSACTION("business_txn"),
	KEY_PARAM("keyparam"),
	SL("sl"),
	OT("ot"),
	AVM("avm"),
	LLM("llm"),
	TRANSACTION("txn"),
	BG_TRANSACTION("bgtxn"),
	ERROR_TRANSACTION("errtxn"),
	GROUP_TRANSACTION("grouptxn"),
	BGT_GROUP_TRANSACTION("bgtgrouptxn"),
	DATABASE("db"),
	TRACE("tr"),
	ERROR("error"),
	JVM("jvm"),
	IIS("iis"),
	EXCEPTION("exc"),
	HTTP("http"),
	THREADS("threads"),
	COMPONENT("comp"),
	APP_PARAM("appparam"),
	APP_PARAM_VIEW("appparamview"),
	MILESTONE("milestone"),
	DT_TRACE("dttrace"),
	DT_TRANSACTION("dttxn"),
	FLOWMAP("flowmap"),
	THREAD_DUMP("thread_dump"),
	THREAD_TRACE_CORRELATION("thread_trace_correlation"),
	ANALYSED_THREAD_DUMP("analysed_thread_dump"),
	PATHFLOW("pathflow"),
	QUERY("query");

	private final String shortName;

	ResourceType(String shortName)
	{
		this.shortName = shortName;
	}

	public static ResourceType getTypeByShortName(String shortName)
	{
		for(ResourceType type : values())
		{
			if(type.shortName.equals(shortName))
			{
				return type;
			}
		}
		return null;
	}

	/**
	 * The category name under which the user's resources of this type are listed.
	 */
	public String getName()
	{
		return name();
	}

	/**
	 * Rows a csv view of this type may hold: the user's limit.
	 */
	public Integer getResourceLimit(Integer userLimit)
	{
		return userLimit;
	}
}
