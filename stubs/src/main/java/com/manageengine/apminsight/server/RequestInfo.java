/*
 * Stand-in for the host server's per-request state: not part of the library. The client API
 * layer fills it from the request URI.
 */
package com.manageengine.apminsight.server;

import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.db.PartitionContext;

import java.util.HashMap;
import java.util.Map;

import hoststub.HostData;

public class RequestInfo
{
	private String requestUrl;
	private ResourceType scope;
	private long scopeId;
	private long parentId;
	private long resourceId;
	private ResourceType resourceType;
	private String attribute;
	private String viewType;
	private Integer listSize;
	private TimeWindow timeWindow = TimeWindow.HOUR;
	private Long[] timePair;
	private boolean customRange;
	private PartitionContext partitionContext;
	private final Map<String, Object> custom = new HashMap<>();

	public RequestInfo()
	{
		HostData.serve(this);
	}

	public String getRequestUrl()
	{
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl)
	{
		this.requestUrl = requestUrl;
	}

	public ResourceType getScope()
	{
		return scope;
	}

	public void setScope(ResourceType scope)
	{
		this.scope = scope;
	}

	public long getScopeId()
	{
		return scopeId;
	}

	public void setScopeId(long scopeId)
	{
		this.scopeId = scopeId;
	}

	/**
	 * The scope id for an application scope, the owning application of an instance scope, else 0.
	 */
	public long getApplicationId()
	{
		if(scopeId > 0 && scope == ResourceType.INSTANCE)
		{
			try
			{
				return APMInsightDBUtil.getAppIdForInsId(scopeId);
			}
			catch(Exception e)
			{
				return 0L;
			}
		}
		return scope == ResourceType.APPLICATION ? scopeId : 0L;
	}

	public long getParentId()
	{
		return parentId;
	}

	public void setParentId(long parentId)
	{
		this.parentId = parentId;
	}

	public long getResourceId()
	{
		return resourceId > 0 ? resourceId : scopeId;
	}

	public void setResourceId(Long resourceId)
	{
		this.resourceId = resourceId;
	}

	public ResourceType getResourceType()
	{
		return resourceType != null ? resourceType : scope;
	}

	public void setResourceType(ResourceType resourceType)
	{
		this.resourceType = resourceType;
	}

	public String getAttribute()
	{
		return attribute;
	}

	public void setAttribute(String attribute)
	{
		this.attribute = attribute;
	}

	public String getViewType()
	{
		return viewType;
	}

	public void setViewType(String viewType)
	{
		this.viewType = viewType;
	}

	public int getListSize()
	{
		return listSize == null ? 0 : listSize;
	}

	public void setListSize(Integer listSize)
	{
		this.listSize = listSize;
	}

	public TimeWindow getTimeWindow()
	{
		return timeWindow;
	}

	/**
	 * A named window counted back from now; it drops any custom range.
	 */
	public void setTimeWindow(TimeWindow timeWindow)
	{
		this.timeWindow = timeWindow;
		this.customRange = false;
		this.timePair = null;
	}

	/**
	 * A custom range; the window becomes the smallest one that covers it.
	 */
	public void setTimeRange(long start, long end)
	{
		this.timeWindow = TimeWindow.forSpan(end - start);
		this.timePair = new Long[]{start, end};
		this.customRange = true;
	}

	public Long[] getTimePair()
	{
		if(!customRange && timePair == null)
		{
			long now = System.currentTimeMillis();
			timePair = new Long[]{now - timeWindow.getMinutes() * 60000L, now};
		}
		return timePair;
	}

	/**
	 * Graph bucket size in minutes.
	 */
	public long getRenderInterval()
	{
		return timeWindow.getRenderInterval();
	}

	public PartitionContext getPartitionContext()
	{
		if(partitionContext == null)
		{
			partitionContext = new PartitionContext(getApplicationId());
		}
		return partitionContext;
	}

	public void addCustom(String key, Object value)
	{
		custom.put(key, value);
	}

	public Object getCustom(String key)
	{
		return custom.get(key);
	}
}
