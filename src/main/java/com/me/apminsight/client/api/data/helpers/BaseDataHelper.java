/*
 * Static readers shared by the data helpers. They take metric values out of log-store aggregation
 * buckets, whether the bucket holds a plain value, a single-value aggregation or a multi-value
 * aggregation. They also choose the resource id parameter of the metric queries based on the
 * request's scope.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;

import org.json.simple.JSONObject;

/**
 * Readers shared by the data helpers: metric values of the log store's aggregation buckets, and
 * the resource id parameter of the metric queries.
 */
public class BaseDataHelper
{
	/**
	 * A bucket's field, either a plain value or an aggregation object holding "value". Long and
	 * Double values are never null: a missing value gives 0.
	 */
	public static <T> T getMetricValue(JSONObject bucket, String field, Class<T> type)
	{
		// A null bucket or a missing field both read as null before the conversion below.
		Object value = bucket == null ? null : bucket.get(field);
		if(value instanceof JSONObject)
		{
			value = ((JSONObject) value).get("value");
		}
		if(type == Long.class)
		{
			// The Long and Double branches convert with StringUtils, so text and other number
			// types are accepted too.
			return type.cast(StringUtils.getAsLong(value));
		}
		if(type == Double.class)
		{
			return type.cast(StringUtils.getAsDouble(value));
		}
		// For any other type the value is cast unchanged. A null value passes through as null, and
		// a value of another type throws ClassCastException.
		return type.cast(value);
	}

	/**
	 * A bucket's multi-value aggregation, such as percentiles keyed "95.0": its "values" object,
	 * or null when the bucket has none.
	 */
	public static JSONObject getMetricsValue(JSONObject bucket, String field)
	{
		Object value = bucket == null ? null : bucket.get(field);
		if(!(value instanceof JSONObject))
		{
			return null;
		}
		Object values = ((JSONObject) value).get("values");
		// When the aggregation has no "values" object, the aggregation object itself is returned.
		return values instanceof JSONObject ? (JSONObject) values : (JSONObject) value;
	}

	/**
	 * For application scope the column name "INSTANCEID" stands in place of an id, so every
	 * instance of the application's metric table matches. Other scopes pass the scope id.
	 */
	public static Object getParentIdParam(RequestInfo requestInfo)
	{
		// The check calls equals on the constant, so a null scope takes the scope id branch
		// instead of failing on the scope.
		return ResourceType.APPLICATION.equals(requestInfo.getScope()) ? "INSTANCEID" : Long.valueOf(requestInfo.getScopeId());
	}
}
