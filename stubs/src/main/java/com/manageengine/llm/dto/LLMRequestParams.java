/*
 * Stand-in for the host's LLM observability request parameters: not part of the library. The
 * filters service, provider and model come from the llmParams JSON; an absent one matches all.
 */
package com.manageengine.llm.dto;

import org.json.simple.JSONObject;

public class LLMRequestParams
{
	private String service = "";
	private String provider = "";
	private String model = "";
	private long[] timeWindow;
	private String timeslice;

	public static LLMRequestParams fromJSON(JSONObject json)
	{
		LLMRequestParams params = new LLMRequestParams();
		params.service = text(json.get("service"));
		params.provider = text(json.get("provider"));
		params.model = text(json.get("model"));
		return params;
	}

	private static String text(Object value)
	{
		return value == null ? "" : value.toString();
	}

	public String getService()
	{
		return service;
	}

	public String getProvider()
	{
		return provider;
	}

	public String getModel()
	{
		return model;
	}

	public long[] getTimeWindow()
	{
		return timeWindow;
	}

	public void setTimeWindow(long[] timeWindow)
	{
		this.timeWindow = timeWindow;
	}

	public String getTimeslice()
	{
		return timeslice;
	}

	public void setTimeslice(String timeslice)
	{
		this.timeslice = timeslice;
	}
}
