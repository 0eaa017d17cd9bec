/*
 * Parses a request URI, matched against a regex the caller supplies, into a RequestInfo. The scope
 * comes from the URI, then either a named time window or a custom range, then custom values from
 * an optional JSON body. handleApiException runs separately when a request fails, and turns the
 * exception into the status_code and message JSON. parseTime is used only by the custom-range
 * path.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.I18NHandlerApi;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.TimeWindow;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Base of the API classes: turns a request URI into a RequestInfo, and any failure into the error
 * JSON that is returned in place of the data.
 */
public class APMInsightBaseAPI implements APMInsightAPIConstants
{
	public static RequestInfo constructRequestInfo(Pattern pattern, String requestURI) throws Exception
	{
		// With no JSON body, no custom values are added to the RequestInfo.
		return constructRequestInfo(pattern, requestURI, null);
	}

	/**
	 * A URI that does not match the pattern throws INVALID_DATA. The scope and its id are checked
	 * by RequestScope. The time window comes from group 11, a custom range ("CR") from groups 12
	 * to 15, and each key of the jsonInput object is added to the custom values.
	 */
	public static RequestInfo constructRequestInfo(Pattern pattern, String requestURI, String jsonInput) throws Exception
	{
		// A null URI is matched as the empty string, so it fails like any other URI that does not
		// match, and the exception then carries no argument text.
		Matcher m = pattern.matcher(requestURI == null ? "" : requestURI);
		if(!m.matches())
		{
			throw new ApmApiException(INVALID_DATA, requestURI);
		}
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.setRequestUrl(requestURI);
		// Each group number is the ordinal of a RequestURITokens constant, so the constants' order
		// must follow the pattern's capture groups. Reordering them reads the wrong groups.
		RequestScope.valueOf(m.group(RequestURITokens.SCOPE.ordinal())).updateRequestInfo(requestInfo, m);
		// Patterns with fewer groups than END_TIME's ordinal carry no time part, and the
		// RequestInfo keeps its own window.
		if(m.groupCount() >= RequestURITokens.END_TIME.ordinal())
		{
			String window = m.group(RequestURITokens.TIME_WINDOW.ordinal());
			if("CR".equals(window))
			{
				// A missing start time means "00.00", the start of the day. A missing end day
				// means now. A given end day with no time means "23.59", which covers the end day
				// up to its last minute.
				long start = parseTime(m.group(RequestURITokens.STARTDAY.ordinal()), m.group(RequestURITokens.START_TIME.ordinal()), "00.00");
				String endDay = m.group(RequestURITokens.ENDDAY.ordinal());
				long end = endDay == null ? System.currentTimeMillis() : parseTime(endDay, m.group(RequestURITokens.END_TIME.ordinal()), "23.59");
				requestInfo.setTimeRange(start, end);
			}
			else if(window != null)
			{
				// A null window group leaves the time window as it was; any other short name is
				// looked up in TimeWindow.
				requestInfo.setTimeWindow(TimeWindow.getByShortName(window));
			}
		}
		if(!StringUtils.isEmptyString(jsonInput))
		{
			// The body must parse to a JSON object. An array fails this cast, and malformed text
			// fails the parse; handleApiException reports both as INTERNAL_ERROR.
			JSONObject input = (JSONObject) new JSONParser().parse(jsonInput);
			for(Object entry : input.entrySet())
			{
				Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
				// Keys become strings. Values pass as json-simple parsed them: String, Long,
				// Double, Boolean, JSONObject, JSONArray or null.
				requestInfo.addCustom(String.valueOf(pair.getKey()), pair.getValue());
			}
		}
		return requestInfo;
	}

	/**
	 * A day "dd.MM.yyyy" and a time "HH.mm" in UTC.
	 */
	private static long parseTime(String day, String time, String defaultTime) throws Exception
	{
		// The time needs at least five characters: hours at 0-1 and minutes at 3-4, with any
		// separator at 2. For example, "09:15" and "09.15" both become "09.15", while "9.15" gives
		// "9." as hours and fails the parse.
		String hhmm = time == null ? defaultTime : time;
		// A new format on each call keeps the non-thread-safe SimpleDateFormat from being shared
		// between threads.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH.mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(day + " " + hhmm.substring(0, 2) + "." + hhmm.substring(3, 5)).getTime();
	}

	/**
	 * The error JSON: the code of an ApmApiException, INTERNAL_ERROR for any other exception, and
	 * the exception's message.
	 */
	public static JSONObject handleApiException(Exception e) throws Exception
	{
		int code = e instanceof ApmApiException ? ((ApmApiException) e).getErrorCode() : INTERNAL_ERROR;
		// Unexpected failures are logged at SEVERE, and API errors with a known code at INFO.
		APMInsightLogger.getClientLogger().log(code == INTERNAL_ERROR ? Level.SEVERE : Level.INFO, "API request failed with code " + code, e);
		JSONObject error = new JSONObject();
		error.put(COMMON_DATA_KEYS.status_code.name(), code);
		// When the exception has no message, the localized text for the code is used instead.
		error.put(COMMON_DATA_KEYS.message.name(), e.getMessage() != null ? e.getMessage() : I18NHandlerApi.getString("apminsight.api.error." + code));
		return error;
	}
}
