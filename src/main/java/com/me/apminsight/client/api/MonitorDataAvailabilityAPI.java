/*
 * Reports, for each application, which kinds of monitoring data are available, so a client can
 * decide which views to show. A positive scope id in the request selects a single JSON object for
 * that request's application. Otherwise the method returns a list with one object per application
 * id from InsightUtilApi. The availability flags come from TxnDataHelper queries using the same
 * request. The JVM flag is added only in the single-application case and only for OTEL instances.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ApplicationInfo;
import com.manageengine.apminsight.server.dao.InstanceType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.JVMDataHelper;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class MonitorDataAvailabilityAPI extends APMInsightBaseAPI {

    public static Object getMonitorDataAvailability(String requestURI) throws Exception {

        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        return getMonitorDataAvailability(requestInfo);
    }

    /**
     * The return type is Object because the result is either one JSONObject or a List of them,
     * depending on the scope id, so callers must handle both.
     */
    public static Object getMonitorDataAvailability(RequestInfo requestInfo) throws Exception {

        if (requestInfo.getScopeId() > 0) {

            Long applicationId = requestInfo.getApplicationId();
            JSONObject dataAvailability = new JSONObject();

            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id, requestInfo.getScopeId());
            // The same helper feeds two keys: passing true gives is_apdex_available, and passing
            // false gives is_background.
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_apdex_available, TxnDataHelper.isBackGroundApplication(requestInfo, applicationId, true));
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_background, TxnDataHelper.isBackGroundApplication(requestInfo, applicationId, false));
            // For hasTxnData, passing false fills has_web and passing true fills has_background.
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_web.name(), TxnDataHelper.hasTxnData(requestInfo, applicationId, false));
            dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_background.name(), TxnDataHelper.hasTxnData(requestInfo, applicationId, true));
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId());
            // A missing application record skips the JVM check instead of failing. For non-OTEL
            // instance types, has_jvm is left out of the object rather than set to false.
            if (appInfo!=null && appInfo.getInstanceType().equals(InstanceType.OTEL)) {
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_jvm.name(), JVMDataHelper.hasJVMData(requestInfo));
            }

            return dataAvailability;

        } else {
            // A zero or negative scope id lists every application, and each entry repeats the
            // per-application flags except has_jvm.
            List<Long> applicationIdList = InsightUtilApi.getAllApplicationIds();
            List<Object> dataAvailabilityList = new ArrayList<Object>();
            for (Long applicationId : applicationIdList) {
                JSONObject dataAvailability = new JSONObject();

                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id, applicationId);
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_apdex_available, TxnDataHelper.isBackGroundApplication(requestInfo, applicationId, true));
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_background, TxnDataHelper.isBackGroundApplication(requestInfo, applicationId, false));
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_web.name(), TxnDataHelper.hasTxnData(requestInfo, applicationId, false));
                dataAvailability.put(APMInsightAPIConstants.COMMON_DATA_KEYS.has_background.name(), TxnDataHelper.hasTxnData(requestInfo, applicationId, true));
                dataAvailabilityList.add(dataAvailability);
            }

            return dataAvailabilityList;
        }
    }
}
