/*
 * Turns graph query results into ordered time series, with each epoch time formatted as ISO text
 * and each value rounded by kind. It also supplies the resource id parameter for those queries,
 * expanding application scope to its instance ids.
 */
package com.me.apminsight.client.api.graphs;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.I18NHandlerApi;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Time series read by the graph queries, keyed by ISO time, and the resource id parameter those
 * queries take.
 */
public class GraphDataHelper {

    /**
     * Runs the query and loads its [time, value] rows as a time series.
     */
    public static Map<String, Double> getResultAsMap(String query, String valueType) throws Exception {
        // The query runs against the raw data database adapter, not the default one.
        return loadDataSetToHashMapForTimeSeries(SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()), valueType);
    }

    /**
     * [time, value] rows keyed by ISO time, in row order; a row without a value is left out. A
     * "count" value is rounded to a whole number, any other to two decimal places.
     */
    public static Map<String, Double> loadDataSetToHashMapForTimeSeries(List<Object[]> dataSet, String valueType) throws Exception {
        Map<String, Double> timeSeries = new LinkedHashMap<>();
        SimpleDateFormat iso = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            // Rows with a null value are skipped, so that time has no entry and the chart shows a
            // gap there.
            if (data[1] != null) {
                double value = StringUtils.getAsDouble(data[1]);
                // The time goes through BigDecimal so numeric strings with a fraction, such as
                // "60000.0", still yield 60000; a repeated time keeps the later row. A count of
                // 2.5 becomes 3.0.
                timeSeries.put(iso.format(new BigDecimal(data[0].toString()).longValue()), "count".equals(valueType) ? (double) Math.round(value) : StringUtils.roundOff(value));
            }
        }
        return timeSeries;
    }

    /**
     * The resource id parameter: for application scope the comma-separated ids of the
     * application's instances, else the scope id.
     */
    public static Object processParamsForApp(RequestInfo requestInfo) {
        if (ResourceType.APPLICATION.equals(requestInfo.getScope())) {
            try {
                // The instance ids are joined into one comma-separated string for the query's
                // IN-style parameter.
                return StringUtils.getAsCSV(APMInsightDBUtil.getApplicationInfo(requestInfo.getScopeId()).getInstanceIdsAsList(), false);
            } catch (Exception e) {
                // Any failure is logged and the code falls through, so the query then gets the
                // application's own scope id.
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch the instances of application " + requestInfo.getScopeId(), e);
            }
        }
        return requestInfo.getScopeId();
    }
}
