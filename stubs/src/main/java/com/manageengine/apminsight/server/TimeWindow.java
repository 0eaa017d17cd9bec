/*
 * Stand-in for the host server's time windows: not part of the library. Each window is a span
 * counted back from now, with the interval its graphs are bucketed by.
 */
package com.manageengine.apminsight.server;

public enum TimeWindow
{
	FIVE_MINUTES("m5", 5, 1),
	HALF_HOUR("hH", 30, 1),
	HOUR("H", 60, 1),
	THREE_HOURS("H3", 180, 5),
	SIX_HOURS("H6", 360, 5),
	HALF_DAY("hD", 720, 15),
	DAY("D", 1440, 15),
	LAST_DAY("lD", 1440, 15),
	SAME_DAY("SD", 1440, 15),
	WEEK("W", 10080, 60),
	MONTH("M", 43200, 360);

	private final String shortName;
	private final long minutes;
	private final long renderMinutes;

	TimeWindow(String shortName, long minutes, long renderMinutes)
	{
		this.shortName = shortName;
		this.minutes = minutes;
		this.renderMinutes = renderMinutes;
	}

	public static TimeWindow getByShortName(String shortName)
	{
		for(TimeWindow window : values())
		{
			if(window.shortName.equals(shortName))
			{
				return window;
			}
		}
		return null;
	}

	/**
	 * The smallest window that covers a span, for a custom range.
	 */
	public static TimeWindow forSpan(long spanMillis)
	{
		for(TimeWindow window : values())
		{
			if(window.minutes * 60000L >= spanMillis)
			{
				return window;
			}
		}
		return MONTH;
	}

	public long getMinutes()
	{
		return minutes;
	}

	/**
	 * Graph bucket size in minutes.
	 */
	public long getRenderInterval()
	{
		return renderMinutes;
	}

	public String getRenderString()
	{
		return renderMinutes % 60 == 0 ? (renderMinutes / 60) + "h" : renderMinutes + "m";
	}

	public int getTimeIntervalInMinutes(Long[] timePair)
	{
		return (int) ((timePair[1] - timePair[0]) / 60000L);
	}
}
