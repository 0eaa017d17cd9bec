/*
 * Serves the LLM observability dashboard by turning a request URI, an optional JSON body and an
 * LLM parameter string into top band, dashboard and event data, and by reading and replacing model
 * pricing data. The three data getters follow one path: build a RequestInfo, parse the parameter
 * string with getRequestParams, then delegate to the shared utility instance. Failures in the
 * getters and pricing methods are logged at SEVERE level and swallowed, so callers receive an
 * empty JSON object or array instead of an exception.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.common.util.Utils;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.llm.dto.LLMRequestParams;
import com.manageengine.llm.util.LLMObservabilityUtil;
import com.manageengine.llm.util.LLMObservabilityUtilApi;

import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Returns the data required for the LLM Observability dashboard.
 **/
public final class LLMObservabilityDashboardAPI extends APMInsightBaseAPI {

    /**
     * Looks up the instance through LLMObservabilityUtilApi.getInstance() on each call and keeps
     * no reference here.
     */
    public static LLMObservabilityUtil util() {
        return LLMObservabilityUtilApi.getInstance();
    }

    /**
     * Fields of the request URI and JSON body are resolved into a RequestInfo first, because
     * getRequestParams needs its time pair and time window. If the parameter string is empty the
     * utility is never called and an empty object is returned, the same result as any parse or
     * lookup failure.
     */
    public static JSONObject getTopBandData(String requestURI, String llmParams, String jsonInput) throws Exception {
        JSONObject topBandData = new JSONObject();
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            LLMRequestParams reqParams = getRequestParams(llmParams, requestInfo);
            if (reqParams != null) {
                topBandData = util().getLLMTopBandData(reqParams);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting LLM topband data", e);
        }
        return topBandData;
    }

    /**
     * Same flow and fallbacks as getTopBandData, delegating to the dashboard graph query instead.
     */
    public static JSONObject getDashboardData(String requestURI, String llmParams, String jsonInput) throws Exception {
        JSONObject dashboardGraphData = new JSONObject();
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            LLMRequestParams reqParams = getRequestParams(llmParams, requestInfo);
            if (reqParams != null) {
                dashboardGraphData = util().getLLMDashboardData(reqParams);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting LLM dashboard data", e);
        }
        return dashboardGraphData;
    }

    /**
     * Same flow and fallbacks as getTopBandData, delegating to the events query instead.
     */
    public static JSONObject getEventsData(String requestURI, String llmParams, String jsonInput) throws Exception {
        JSONObject eventsData = new JSONObject();
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            LLMRequestParams reqParams = getRequestParams(llmParams, requestInfo);
            if (reqParams != null) {
                eventsData = util().getLLMEventsData(reqParams);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting LLM Events data", e);
        }
        return eventsData;
    }


    /**
     * Returns null for an empty parameter string, which the callers treat as nothing to fetch. A
     * string that parses to something other than a JSON object fails the cast and throws to the
     * caller.
     */
    public static LLMRequestParams getRequestParams(String llmParams, RequestInfo requestInfo) throws Exception {
        if (!StringUtils.isEmptyString(llmParams)) {
            JSONObject llmParamsJson = (JSONObject) new JSONParser().parse(llmParams);
            LLMRequestParams reqParams = LLMRequestParams.fromJSON(llmParamsJson);
            // The time range and slice always come from the request, overriding whatever fromJSON
            // read from the parameter JSON.
            reqParams.setTimeWindow(Utils.getAsPrimitiveLong(requestInfo.getTimePair()));
            reqParams.setTimeslice(requestInfo.getTimeWindow().getRenderString());
            return reqParams;
        }
        return null;
    }

    /**
     * Pricing is read from the shared utility alone; on failure an empty array is returned.
     */
    public static JSONArray getLLMPricingData(String requestURI) throws Exception {
        try {
            return util().getPricingData();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting LLM Pricing data", e);
        }
        return new JSONArray();
    }

    public static void setLLMPricingData(String jsonString) throws Exception {
        try {
            JSONObject pricingData = (JSONObject) new JSONParser().parse(jsonString);
            // Only the "models" array of the body is handed to the utility; other top-level keys
            // are ignored.
            JSONArray models = (JSONArray) pricingData.get("models");
            util().setPricingData(models);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in setting LLM Pricing data", e);
        }
    }


}
