/*
 * Checks how a view URI is parsed against the API view pattern into a RequestInfo. The RequestInfo
 * carries the scope, owning application, resource, list size, time window and custom fields taken
 * from a JSON body. Scope IDs that do not resolve are rejected with an ApmApiException.
 * handleApiException turns any exception into a JSON answer holding status_code and message.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Request URIs as the host hands them in: scope checks, time windows and the error answer.
 */
class APMInsightBaseAPITest
{
	@Test
	void uriGivesScopeResourceAndCustomRange() throws Exception
	{
		// At instance scope 201, the application (101) and the parent (201) come from the instance
		// itself. The CR window runs from one day at 10.00 to the next day at 10.30, so end minus
		// start is (24*60+30)*60000 = 88,200,000 ms. The third argument is the JSON body read back
		// through getCustom.
		RequestInfo info = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/ins/201/txn/7/list/5/CR/01.12.2026/10.00/02.12.2026/10.30", "{\"filter\":\"a\"}");
		assertEquals(ResourceType.INSTANCE, info.getScope());
		assertEquals(101L, info.getApplicationId());
		assertEquals(ResourceType.TRANSACTION, info.getResourceType());
		assertEquals(7L, info.getResourceId());
		assertEquals(201L, info.getParentId());
		assertEquals(5, info.getListSize());
		assertEquals((24 * 60 + 30) * 60000L, info.getTimePair()[1] - info.getTimePair()[0]);
		assertEquals("a", info.getCustom("filter"));
	}

	@Test
	void monitorOfAnotherUserOrUnknownIdIsInvalid()
	{
		// ID 103 at application scope and ID 101 at instance scope fail with the same code, so a
		// caller cannot tell the two cases apart.
		ApmApiException other = assertThrows(ApmApiException.class, () -> APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/app/103"));
		assertEquals(APMInsightAPIConstants.INVALID_APM_MONITOR_ID, other.getErrorCode());
		ApmApiException unknown = assertThrows(ApmApiException.class, () -> APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/ins/101"));
		assertEquals(APMInsightAPIConstants.INVALID_APM_MONITOR_ID, unknown.getErrorCode());
	}

	@Test
	void errorAnswerCarriesCodeAndMessage() throws Exception
	{
		// A URI that does not match the pattern at all is reported as INVALID_DATA, not as a bad
		// monitor ID.
		JSONObject mismatch = APMInsightBaseAPI.handleApiException(assertThrows(ApmApiException.class, () -> APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/elsewhere")));
		assertEquals(APMInsightAPIConstants.INVALID_DATA, mismatch.get("status_code"));
		// Any exception other than ApmApiException maps to INTERNAL_ERROR and passes its own
		// message through.
		JSONObject other = APMInsightBaseAPI.handleApiException(new IllegalStateException("boom"));
		assertEquals(APMInsightAPIConstants.INTERNAL_ERROR, other.get("status_code"));
		assertEquals("boom", other.get("message"));
	}
}
