/*
 * Builds transaction dashboard data from APM data logs: top-N transaction lists ranked by request
 * count, response time, throughput or errors, plus time-series and response-time-range charts.
 * Each public entry point resolves a TransactionMetric from the request attribute, which supplies
 * the query key, the field names to read, the script kind and the chart legends. Top-N methods
 * fetch buckets through fetchDataFromApplogsScript and map each bucket key to a transaction via
 * getTxnInfo, which goes through key-transaction configuration when the resource type is a group.
 * Chart methods either use that script in its timeslice mode or run the query directly, then wrap
 * the rows with legends and units. getEntityTypeCriteria supplies the two filter fragments that
 * every query template here takes. Query failures are mostly logged and end as empty results, but
 * an unknown attribute in a top-N method still throws.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.applogs.ApplogsQueryAPI;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.APMInsightConstants;
import com.manageengine.apminsight.server.I18NHandlerApi;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.TimeWindow;
import com.manageengine.apminsight.server.dao.JSONConverter;
import com.manageengine.apminsight.server.dao.KeyTransactionInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.dao.TransactionInfo;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.AlltracesApplogQueryAPI;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class APMTransactionsDashboardHelper {
        /**
         * Each constant pairs a request attribute code with a named SQL query key, a condition
         * passed to the script, the result field names, the script identifier and optional
         * legends. Methods read metricField by position, so the order of its entries is part of
         * the contract. For example, COUNT's entries 1 and 2 are summed for the overall request
         * count, and entry 0 is the per-row count.
         */
        public enum TransactionMetric {
            COUNT("count",                  "get.topN.avg.metrics",     "total_txncount", new String[]{"total_txncount", "sum(requestcount)","sum(errorcount)"}, "apmData"),
            AVERAGE_RESPONSE_TIME("avgrt",  "get.topN.avg.metrics",     "average_responsetime", new String[]{"average_responsetime", "responsetime_percentiles"}, "apmData"),
            THROUGHPUT("throughput",        "get.topN.avg.metrics",     "total_txncount", new String[]{"total_txncount"}, "apmData"),
            EXCEPTIONS("excep",             "get.topN.avg.metrics",     "total_exceptioncount", new String[]{"total_exceptioncount", "exceptioncount_percentage"}, "apmData"),
            /**
             * FOURXX and FIVEXX carry "apm" rather than "apmData" as their script identifier, and
             * the shown code passes it to the script call unchanged.
             */
            FOURXX("fourxx",                "get.topN.avg.metrics",     "total_fourxxcount", new String[]{"total_fourxxcount", "fourxxcount_percentage"}, "apm"),
            FIVEXX("fivexx",                "get.topN.avg.metrics",     "total_fivexxcount", new String[]{"total_fivexxcount", "fivexxcount_percentage"}, "apm"),
            /**
             * The two timeslice constants use the six-argument constructor so that the chart
             * methods can read their legends. Their "timeslice" identifier switches
             * fetchDataFromApplogsScript to time buckets.
             */
            RESPONSETIME_PERCENTILE("rtandpercentile",      "get.topN.avg.metrics",   "total_txncount", new String[]{"average_responsetime", "responsetime_percentiles"}, "timeslice", new String[]{"Average Response Time", "p90", "p95", "p99"}),
            THROUGHPUT_ERRORRATE("tpanderrorrate",          "get.topN.avg.metrics",   "total_txncount", new String[]{"total_txncount", "errorCount_percentage"}, "timeslice",  new String[]{GraphInterface.GraphType.TXNTHROUGHPUT.getLegendName(), GraphInterface.GraphType.RATE.getLegendName()}),
            /**
             * The range constants have an empty condition and an empty script identifier. Their
             * chart methods run getQuery() directly through executeTraceQuery and never read those
             * two values.
             */
            REQUESTCOUNT_RANGE("reqcntrange",      "get.overall.requestcount.range",   "", new String[]{"_zlf_responsetime", "sum(requestcount)"}, "", new String[]{"Response time", "Request count"}),
            REQUESTCOUNT_SERIES("reqcntseries",      "get.overall.requestcount.series",   "", new String[]{"_zlf_responsetime", "sum(requestcount)"}, "", new String[]{"", "Time Range", "Request count"});

            final String metricAttribute;
            final String query;
            final String queryCondition;
            final String[] metricField;
            final String scriptIdentifier;
            /**
             * Not final, and left null by the five-argument constructor. Chart methods that pass
             * it to Arrays.asList therefore need a constant built with legends.
             */
            String[] legends;

            /**
             * Keyed by metricAttribute. It is filled in the static block because enum constants
             * are constructed before the enum's static initializers run, so a constructor could
             * not register itself here.
             */
            private static final Map<String, TransactionMetric> LOOKUP = new HashMap<>();

            // Static block to populate lookup map
            static {
                // The ten attribute codes are all distinct, so no constant overwrites another. A
                // duplicate code would make the later constant win silently.
                for (TransactionMetric metric : TransactionMetric.values()) {
                    LOOKUP.put(metric.metricAttribute, metric);
                }
            }

            // Constructor
            TransactionMetric(String metricAttribute, String query, String queryCondition, String[] metricField, String scriptIdentifier) {
                this.metricAttribute = metricAttribute;
                this.query = query;
                this.queryCondition = queryCondition;
                this.metricField = metricField;
                this.scriptIdentifier = scriptIdentifier;
            }

            // Constructor
            TransactionMetric(String metricAttribute, String query, String queryCondition, String[] metricField, String scriptIdentifier, String[] legends) {
                this.metricAttribute = metricAttribute;
                this.query = query;
                this.queryCondition = queryCondition;
                this.metricField = metricField;
                this.scriptIdentifier = scriptIdentifier;
                this.legends = legends;
            }

            /**
             * Matching is exact and case-sensitive. For example, "Count" or null finds nothing and
             * throws IllegalArgumentException instead of returning null, so callers never get a
             * null metric.
             */
            public static TransactionMetric from(String input) {
                TransactionMetric transactionMetric = LOOKUP.get(input);
                if (transactionMetric == null) {
                    throw new IllegalArgumentException("Invalid TransactionMetric: " + input);
                }
                return transactionMetric;
            }

            // Getters
            public String getQuery() {
                return query;
            }

            public String getQueryCondition() {
                return queryCondition;
            }

            /**
             * Returns the constant's own array, not a copy. A caller writing into it would change
             * the fields used by every later request.
             */
            public String[] getMetricField() {
                return metricField;
            }

            public String getScriptIdentifier() {
                return scriptIdentifier;
            }

            public String[] getLegends() {
                return legends;
            }
        }

        /**
         * Each row is [transaction or key-transaction id, name, request count, percent of
         * overall]. The percent uses a separate whole-scope count query as its denominator, so the
         * shares are of all requests and not only of the listed transactions.
         */
        public static Object processTopNTxnByRequestCount(RequestInfo requestInfo) {
            JSONArray result = new JSONArray();
            // Group detection relies on the enum name containing "GROUP", the same test that
            // getEntityTypeCriteria uses.
            boolean isGroup = requestInfo.getResourceType().name().contains("GROUP");
            TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
            // An empty array here covers both "no data" and a logged script failure, because the
            // fetch method swallows its exceptions.
            JSONArray overViewData = fetchDataFromApplogsScript(requestInfo, transactionMetric, transactionMetric.getScriptIdentifier(), isGroup);
            if(overViewData.isEmpty()) {
                return result;
            }
            final String[] metricFields = transactionMetric.getMetricField();
            // The -1 sentinel survives any failure in the count query below, which makes the
            // method return an empty result.
            long overAllRequestCount = -1;

            try {
                Map<String, String> queryCriteria = getEntityTypeCriteria(requestInfo.getResourceType());
                // The five template values are, in order: a fixed first value, the scope key
                // (instanceid when the scope is an instance, otherwise applicationid), the scope
                // id, the entity type list and the extra filter. Every query in this class uses
                // this same layout.
                String query = SQLQueryAPI.getSQLString("logs.get.txn.overview.requestcount", new Object[]{
                        "s247metricsapmdata",
                        ResourceType.INSTANCE.equals(requestInfo.getScope()) ? APMInsightConstants.APM_APPLOG_KEYS.instanceid : APMInsightConstants.APM_APPLOG_KEYS.applicationid,
                        requestInfo.getScopeId(),
                        queryCriteria.get("entityTypeCriteria"),
                        queryCriteria.get("dynamicQueryCriteria")
                });
                JSONArray countResult = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
                // Only the first row is read. An empty count result throws inside this try, is
                // logged, and leaves the sentinel at -1.
                JSONObject jsonObj = (JSONObject) countResult.get(0);
                // This assumes COUNT's field layout, where entries 1 and 2 are sum(requestcount)
                // and sum(errorcount). Example: 900 requests plus 100 errors gives an overall
                // count of 1000.
                overAllRequestCount = StringUtils.getAsLong(jsonObj.get(metricFields[1]), 0L) + StringUtils.getAsLong(jsonObj.get(metricFields[2]), 0L);
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching transaction request count data from APM Data Logs.", e);
            }
            // A zero overall count also stops here, which keeps the percentage below from dividing
            // by zero.
            if(overAllRequestCount<=0){
                return result;
            }

            // Key-transaction config is loaded only for groups. Otherwise it stays an empty map
            // that getTxnInfo never reads.
            Map keyTxnConfigData = new HashMap();
            Map allTransactionInfo = APMInsightDBUtil.getAllTransactionsByApp(requestInfo.getApplicationId());
            if(isGroup) {
                keyTxnConfigData = APMInsightDBUtil.getAllKeyTxnInfoByApp(requestInfo.getApplicationId());
            }

            for (Object eachArrData : overViewData) {
                JSONObject jsonObj = (JSONObject) eachArrData;
                ArrayList<Object> resultArray = new ArrayList<>();
                Long transactionId = StringUtils.getAsLong(jsonObj.get("key"));
                // getTxnInfo appends the id to resultArray as a side effect. That is why it runs
                // before the name is added, which keeps the id in the first column.
                TransactionInfo txnInfo = getTxnInfo(isGroup, keyTxnConfigData, allTransactionInfo, transactionId, resultArray);
                // A row whose transaction can't be resolved is dropped together with the list that
                // already holds its id.
                if (txnInfo == null) {
                    continue;
                }
                resultArray.add(txnInfo.getTransactionName());

                long totalRequestCount = BaseDataHelper.getMetricValue(jsonObj, metricFields[0], Long.class);
                // The script is asked for descending order, so the first zero count is taken to
                // mean all later rows are zero, and the loop ends instead of skipping.
                if (totalRequestCount == 0) {
                    break;
                }
                resultArray.add(totalRequestCount);
                // Dividing by a double avoids integer division. Example: 250 / 1000.0 * 100 = 25.0
                // before rounding.
                resultArray.add(StringUtils.roundOff(totalRequestCount / StringUtils.getAsDouble(overAllRequestCount) * 100));
                result.add(resultArray);
            }
            return result;
        }

        /**
         * Each row is [id, name, average response time, p95]. The p95 column is absent when the
         * bucket has no percentile object, so rows can have three or four entries.
         */
        public static Object processTopNTxnByResponseTime(RequestInfo requestInfo) {
            JSONArray result = new JSONArray();
            boolean isGroup = requestInfo.getResourceType().name().contains("GROUP");
            TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
            JSONArray overViewData = fetchDataFromApplogsScript(requestInfo, transactionMetric, transactionMetric.getScriptIdentifier(), isGroup);
            if(overViewData.isEmpty()) {
                return result;
            }
            final String[] metricFields = transactionMetric.getMetricField();
            Map keyTxnConfigData = new HashMap();
            Map allTransactionInfo = APMInsightDBUtil.getAllTransactionsByApp(requestInfo.getApplicationId());
            if(isGroup) {
                keyTxnConfigData = APMInsightDBUtil.getAllKeyTxnInfoByApp(requestInfo.getApplicationId());
            }

            for (Object eachArrData : overViewData) {
                JSONObject jsonObj = (JSONObject) eachArrData;
                ArrayList<Object> resultArray = new ArrayList<>();
                Long transactionId = StringUtils.getAsLong(jsonObj.get("key"));
                TransactionInfo txnInfo = getTxnInfo(isGroup, keyTxnConfigData, allTransactionInfo, transactionId, resultArray);
                if (txnInfo == null) {
                    continue;
                }
                resultArray.add(txnInfo.getTransactionName());

                double averageResponseTime = BaseDataHelper.getMetricValue(jsonObj, metricFields[0], Double.class);
                // Only a negative average ends the loop. Rows with a zero average are still kept,
                // unlike the count-based methods.
                if (averageResponseTime < 0) {
                    break;
                }
                resultArray.add(averageResponseTime);

                JSONObject percentiles = BaseDataHelper.getMetricsValue(jsonObj, metricFields[1]);
                if (percentiles != null) {
                    // Percentile maps are keyed by strings such as "95.0". No default is given
                    // here, unlike the graph method, which passes 0.0.
                    resultArray.add(StringUtils.roundOff(StringUtils.getAsDouble(percentiles.get("95.0"))));
                }
                result.add(resultArray);
            }
            return result;
        }

        /**
         * Each row is [id, name, requests per render interval, raw request count].
         */
        public static Object processTopNTxnByThroughput(RequestInfo requestInfo) {
            JSONArray result = new JSONArray();
            boolean isGroup = requestInfo.getResourceType().name().contains("GROUP");
            TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
            JSONArray overViewData = fetchDataFromApplogsScript(requestInfo, transactionMetric, transactionMetric.getScriptIdentifier(), isGroup);
            if(overViewData.isEmpty()) {
                return result;
            }
            final String[] metricFields = transactionMetric.getMetricField();
            Map allTransactionInfo = APMInsightDBUtil.getAllTransactionsByApp(requestInfo.getApplicationId());
            Map keyTxnConfigData = new HashMap();
            if(isGroup) {
                keyTxnConfigData = APMInsightDBUtil.getAllKeyTxnInfoByApp(requestInfo.getApplicationId());
            }

            for (Object eachArrData : overViewData) {
                JSONObject jsonObj = (JSONObject) eachArrData;
                ArrayList<Object> resultArray = new ArrayList<>();
                Long transactionId = StringUtils.getAsLong(jsonObj.get("key"));
                TransactionInfo txnInfo = getTxnInfo(isGroup, keyTxnConfigData, allTransactionInfo, transactionId, resultArray);

                if (txnInfo == null) {
                    continue;
                }
                resultArray.add(txnInfo.getTransactionName());

                Double requestCount = BaseDataHelper.getMetricValue(jsonObj, metricFields[0], Double.class);
                // The first zero count ends the list, on the same descending-order reasoning as
                // the request-count method.
                if (requestCount.doubleValue() == 0.0) {
                    break;
                }
                // Example: 600 requests with a render interval of 60 gives 10.0.
                resultArray.add(StringUtils.roundOff(requestCount.doubleValue() / requestInfo.getRenderInterval()));
                resultArray.add(requestCount);
                result.add(resultArray);
            }
            return result;
        }

        /**
         * Each row is [id, name, error or status-code count, its percentage]. This is the only
         * top-N method that also caps rows itself with the list size.
         */
        public static Object processTopNTxnByError(RequestInfo requestInfo) {
            JSONArray result = new JSONArray();
            boolean isGroup = requestInfo.getResourceType().name().contains("GROUP");
            TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
            JSONArray overViewData = fetchDataFromApplogsScript(requestInfo, transactionMetric, transactionMetric.getScriptIdentifier(), isGroup);
            if(overViewData.isEmpty()) {
                return result;
            }
            final String[] metricFields = transactionMetric.getMetricField();
            int rowCount = 0;
            int listSize = requestInfo.getListSize();

            Map allTransactionInfo = APMInsightDBUtil.getAllTransactionsByApp(requestInfo.getApplicationId());
            Map keyTxnConfigData = new HashMap();
            if(isGroup) {
                keyTxnConfigData = APMInsightDBUtil.getAllKeyTxnInfoByApp(requestInfo.getApplicationId());
            }

            for (Object eachArrData : overViewData) {
                JSONObject jsonObj = (JSONObject) eachArrData;
                ArrayList<Object> resultArray = new ArrayList<>();
                Long transactionId = StringUtils.getAsLong(jsonObj.get("key"));
                TransactionInfo txnInfo = getTxnInfo(isGroup, keyTxnConfigData, allTransactionInfo, transactionId, resultArray);

                if (txnInfo == null) {
                    continue;
                }
                resultArray.add(txnInfo.getTransactionName());

                long metricValueCount = BaseDataHelper.getMetricValue(jsonObj, metricFields[0], Long.class);
                // A zero count ends the list, because later rows in the descending result are
                // taken to be zero too.
                if (metricValueCount == 0) {
                    break;
                }
                resultArray.add(metricValueCount);
                resultArray.add(BaseDataHelper.getMetricValue(jsonObj, metricFields[1], Double.class));
                result.add(resultArray);
                // The pre-increment counts a row only after it is added. Example: with a list size
                // of 5, the loop stops after the fifth added row. A list size of 0 or less never
                // matches, so there is no cap.
                if(++rowCount == listSize) {
                    break;
                }
            }
            return result;
        }

        /**
         * Builds one response-time chart whose rows are [time, average, p90, p95, p99], one row
         * per timeslice bucket.
         */
        public static JSONObject getOverallResponseTimeGraph(RequestInfo requestInfo) {
            JSONObject result = new JSONObject();
            try {
                TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
                // This mutates the shared RequestInfo. The new value becomes both the "0-1000"
                // range and the row count sent to the script, and it stays 1000 for any later use
                // of the same request.
                requestInfo.setListSize(1000);
                // isGroup is false because the timeslice mode sends an empty grouping key
                // regardless.
                JSONArray queryResultArray = fetchDataFromApplogsScript(requestInfo, transactionMetric, transactionMetric.getScriptIdentifier(), false);
                if (queryResultArray == null || queryResultArray.isEmpty()) {
                    return result;
                }
                final String[] metricFields = transactionMetric.getMetricField();
                SimpleDateFormat isoFormatter = I18NHandlerApi.getISOFormatter();
                ArrayList<Object> chart = new ArrayList<>();

                for(Object eachTxnData : queryResultArray) {
                    JSONObject eachTxn = (JSONObject) eachTxnData;
                    // The bucket key is read as a millisecond timestamp and formatted as an ISO
                    // string.
                    String collectionTime = isoFormatter.format(StringUtils.getAsLong(eachTxn.get("key")));

                    // Five slots are pre-filled with 0, so missing percentiles show as 0. The
                    // order matches the constant's legends, with the time in front.
                    List<Object> resultValue = new ArrayList<>(Collections.nCopies(5, 0));
                    resultValue.set(0, collectionTime);
                    resultValue.set(1, BaseDataHelper.getMetricValue(eachTxn, metricFields[0], Double.class));

                    JSONObject percentiles = BaseDataHelper.getMetricsValue(eachTxn, metricFields[1]);
                    if(percentiles != null) {
                        // A missing percentile key falls back to 0.0 rather than failing the whole
                        // chart.
                        resultValue.set(2, StringUtils.roundOff(StringUtils.getAsDouble(percentiles.get("90.0"), 0.0)));
                        resultValue.set(3, StringUtils.roundOff(StringUtils.getAsDouble(percentiles.get("95.0"), 0.0)));
                        resultValue.set(4, StringUtils.roundOff(StringUtils.getAsDouble(percentiles.get("99.0"), 0.0)));
                    }
                    chart.add(resultValue);
                }
                if(chart.size() == 0) {
                    return result;
                }

                List<String> legends = Arrays.asList(transactionMetric.getLegends());
                JSONObject object = new JSONObject();
                // The graph key is the lowercased legend name followed by "graph". processRespData
                // receives the legends and the rows in matching column order.
                object.put(GraphInterface.GraphType.RESPONSETIME.getLegendName().toLowerCase() + "graph", AlltracesApplogQueryAPI.processRespData(legends, chart));
                result.put("0", object);
                result.put("legends", legends);
                // Two units entries, both response-time units.
                result.put("units", Arrays.asList(new String[] {GraphInterface.GraphType.RESPONSETIME.getUnits(), GraphInterface.GraphType.RESPONSETIME.getUnits()}));
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching transaction response time graph data from APM Data Logs.", e);
            }
            return result;
        }

        /**
         * Builds one chart whose rows are [time, throughput per render interval, error rate], one
         * row per timeslice bucket.
         */
        public static JSONObject getOverallThroughputAndErrorRate(RequestInfo requestInfo) {
            JSONObject result = new JSONObject();
            try {
                TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
                // Same shared-state change as in the response-time graph: the request's list size
                // stays 1000 afterwards.
                requestInfo.setListSize(1000);
                JSONArray queryResultArray = fetchDataFromApplogsScript(requestInfo, transactionMetric, transactionMetric.getScriptIdentifier(), false);
                if (queryResultArray == null || queryResultArray.isEmpty()) {
                    return result;
                }
                final String[] metricFields = transactionMetric.getMetricField();
                SimpleDateFormat isoFormatter = I18NHandlerApi.getISOFormatter();
                ArrayList<Object> chart = new ArrayList<>();

                for(Object eachTxnData : queryResultArray) {
                    JSONObject eachTxn = (JSONObject) eachTxnData;
                    String collectionTime = isoFormatter.format(StringUtils.getAsLong(eachTxn.get("key")));

                    // Three slots, filled in legend order: throughput first, then rate.
                    List<Object> resultValue = new ArrayList<>(Collections.nCopies(3, 0));
                    resultValue.set(0, collectionTime);
                    // Same per-interval division as the top-N throughput. Example: 1200 requests
                    // in a bucket with an interval of 60 gives 20.0.
                    resultValue.set(1, StringUtils.roundOff(BaseDataHelper.getMetricValue(eachTxn, metricFields[0], Double.class).doubleValue() / requestInfo.getRenderInterval()));
                    resultValue.set(2, BaseDataHelper.getMetricValue(eachTxn, metricFields[1], Double.class));
                    chart.add(resultValue);
                }

                if(chart.size() == 0) {
                    return result;
                }
                List<String> legends = Arrays.asList(transactionMetric.getLegends());
                JSONObject object = new JSONObject();
                object.put(GraphInterface.GraphType.TXNTHROUGHPUT.getLegendName().toLowerCase() + "graph", AlltracesApplogQueryAPI.processRespData(legends, chart));
                result.put("0", object);
                result.put("legends", legends);
                // The units are paired with the legends in order, throughput then rate.
                result.put("units", Arrays.asList(new String[] {GraphInterface.GraphType.TXNTHROUGHPUT.getUnits(), GraphInterface.GraphType.RATE.getUnits()}));
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching transaction throughput and error rate graph data from APM Data Logs.", e);
            }
            return result;
        }

        /**
         * Runs the range query directly, with no script and no list size. Each row becomes
         * [response-time value as returned, request count as a double], and there is no time
         * column.
         */
        public static JSONObject getOverallRequestCountRange(RequestInfo requestInfo) {
            JSONObject result = new JSONObject();
            try {
                TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
                Map<String, String> queryCriteria = getEntityTypeCriteria(requestInfo.getResourceType());
                Object[] queryParams = new Object[]{
                        "s247metricsapmdata",
                        ResourceType.INSTANCE.equals(requestInfo.getScope()) ? APMInsightConstants.APM_APPLOG_KEYS.instanceid : APMInsightConstants.APM_APPLOG_KEYS.applicationid,
                        requestInfo.getScopeId(),
                        queryCriteria.get("entityTypeCriteria"),
                        queryCriteria.get("dynamicQueryCriteria")
                };
                String query = SQLQueryAPI.getSQLString(transactionMetric.getQuery(), queryParams).trim();
                JSONArray queryResultArray = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
                if (queryResultArray == null || queryResultArray.isEmpty()) {
                    return result;
                }

                final String[] metricFields = transactionMetric.getMetricField();
                ArrayList<Object> chart = new ArrayList<>();

                for(Object eachTxnData : queryResultArray) {
                    JSONObject eachTxn = (JSONObject) eachTxnData;

                    List<Object> resultValue = new ArrayList<>();
                    // The first column is passed through as the query returned it, with no
                    // conversion.
                    resultValue.add(eachTxn.get(metricFields[0]));
                    resultValue.add(StringUtils.getAsDouble(eachTxn.get(metricFields[1])));
                    chart.add(resultValue);
                }
                if(chart.size() == 0) {
                    return result;
                }
                JSONObject chartObj = new JSONObject();
                chartObj.put("chart_data", chart);

                JSONObject object = new JSONObject();
                object.put(GraphInterface.GraphType.RESPONSETIME.getLegendName().toLowerCase() + "graph", chartObj);
                result.put("0", object);
                // Legends go in as the raw String[] here, whereas the timeslice graphs wrap them
                // in a List.
                result.put("legends", transactionMetric.getLegends());
                result.put("units", Arrays.asList(new String[] {GraphInterface.GraphType.RESPONSETIME.getUnits(), GraphInterface.GraphType.RESPONSETIME.getUnits()}));
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching transaction request count range data from APM Data Logs.", e);
            }
            return result;
        }
        /**
         * Like the range chart, but a sixth template value (the time window's render string)
         * splits the data into time buckets. Each time bucket holds several range entries.
         */
        public static JSONObject getOverallRequestCountBucket(RequestInfo requestInfo) {
            JSONObject result = new JSONObject();
            try {
                TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
                Map<String, String> queryCriteria = getEntityTypeCriteria(requestInfo.getResourceType());
                TimeWindow timeWindow = requestInfo.getTimeWindow();
                Object[] queryParams = new Object[]{
                        "s247metricsapmdata",
                        ResourceType.INSTANCE.equals(requestInfo.getScope()) ? APMInsightConstants.APM_APPLOG_KEYS.instanceid : APMInsightConstants.APM_APPLOG_KEYS.applicationid,
                        requestInfo.getScopeId(),
                        queryCriteria.get("entityTypeCriteria"),
                        queryCriteria.get("dynamicQueryCriteria"),
                        timeWindow.getRenderString()
                };
                String query = SQLQueryAPI.getSQLString(transactionMetric.getQuery(), queryParams).trim();
                JSONArray queryResultArray = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
                if (queryResultArray == null || queryResultArray.isEmpty()) {
                    return result;
                }

                final String[] metricFields = transactionMetric.getMetricField();
                ArrayList<Object> chart = new ArrayList<>();
                SimpleDateFormat isoFormatter = I18NHandlerApi.getISOFormatter();

                for(Object eachTxnData : queryResultArray) {
                    JSONObject eachTxn = (JSONObject) eachTxnData;
                    // Each outer row carries its bucket time under "timehisto_raw", read as a
                    // millisecond timestamp.
                    String collectionTime = isoFormatter.format(StringUtils.getAsLong(eachTxn.get("timehisto_raw")));
                    // A row without "Value(s)" makes the loop throw. The error is caught below, so
                    // the whole chart comes back empty.
                    JSONArray values = (JSONArray) eachTxn.get("Value(s)");
                    // Range entries are flattened to [time, response-time range, request count].
                    // Example: 2 time rows with 3 ranges each give 6 chart rows sharing 2
                    // timestamps.
                    for(Object eachRangeValue : values) {
                        JSONObject eachRangeData = (JSONObject) eachRangeValue;
                        List<Object> resultValue = new ArrayList<>();
                        resultValue.add(collectionTime);
                        resultValue.add(eachRangeData.get(metricFields[0]));
                        resultValue.add(eachRangeData.get(metricFields[1]));
                        chart.add(resultValue);
                    }
                }
                if(chart.size() == 0) {
                    return result;
                }
                JSONObject chartObj = new JSONObject();
                chartObj.put("chart_data", chart);

                JSONObject object = new JSONObject();
                object.put(GraphInterface.GraphType.RESPONSETIME.getLegendName().toLowerCase() + "graph", chartObj);
                result.put("0", object);
                result.put("legends", transactionMetric.getLegends());
                result.put("units", Arrays.asList(new String[] {GraphInterface.GraphType.RESPONSETIME.getUnits(), GraphInterface.GraphType.RESPONSETIME.getUnits()}));
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching transaction request count bucket data from APM Data Logs.", e);
            }
            return result;
        }

        /**
         * Resolves a bucket key to a TransactionInfo and appends the id for the first column, so
         * resultArray is expected to be empty on entry. For groups, the key is looked up in the
         * key-transaction config. That entry's transactionId becomes the row id, and its
         * TransactionInfo replaces the first lookup when the app map holds it.
         */
        public static TransactionInfo getTxnInfo(boolean isGroup, Map keyTxnConfigData, Map allTransactionInfo, Long transactionId, ArrayList<Object> resultArray) {
            TransactionInfo txnInfo;
            String jsonString = (String) allTransactionInfo.get(String.valueOf(transactionId));
            txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
            if(isGroup) {
                // String.valueOf turns a missing entry into the text "null" rather than a null
                // reference before conversion.
                jsonString = String.valueOf(keyTxnConfigData.get(String.valueOf(transactionId)));
                KeyTransactionInfo keyInfo = (KeyTransactionInfo) JSONConverter.getDataAsObject(jsonString, KeyTransactionInfo.class);
                long keyTxnId = keyInfo.getTransactionId();
                resultArray.add(keyTxnId);
                // When the key transaction's id is not in the app map, the result of the first
                // lookup by the group key is returned instead.
                if (allTransactionInfo.containsKey(String.valueOf(keyTxnId))) {
                    jsonString = String.valueOf(allTransactionInfo.get(String.valueOf(keyTxnId)));
                    txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                }
            }
            else resultArray.add(transactionId);
            return txnInfo;
        }

        /**
         * Fills the five-value query template, runs it through the applogs script and returns
         * tableValues[0].<bucket>.buckets. The bucket is "timeslices" in timeslice mode, otherwise
         * "by_entityid". Any exception, including missing keys or wrong types in the response, is
         * logged and yields an empty array.
         */
        public static JSONArray fetchDataFromApplogsScript(RequestInfo requestInfo, TransactionMetric transactionMetric, String scriptIdentifier, boolean isGroup) {
            JSONArray result = new JSONArray();
            try {
                // An empty identifier, as the range constants carry, selects the entity mode. A
                // null identifier throws here and is caught below.
                boolean isTimesliceScript = scriptIdentifier.equals("timeslice");
                String bucketName = isTimesliceScript ? "timeslices" : "by_entityid";
                Map<String, String> queryCriteria = getEntityTypeCriteria(requestInfo.getResourceType());

                Object[] queryParams = new Object[]{
                        "s247metricsapmdata",
                        ResourceType.INSTANCE.equals(requestInfo.getScope()) ? APMInsightConstants.APM_APPLOG_KEYS.instanceid : APMInsightConstants.APM_APPLOG_KEYS.applicationid,
                        requestInfo.getScopeId(),
                        queryCriteria.get("entityTypeCriteria"),
                        queryCriteria.get("dynamicQueryCriteria")
                };
                String query = SQLQueryAPI.getSQLString(transactionMetric.getQuery(), queryParams).trim();
                // The range is "0-<listSize>" and the sort is "desc". The grouping key is empty
                // for timeslices, _na_groupids for groups and entityid otherwise, and only the
                // timeslice mode sends the window's render string. The other literal arguments are
                // passed as they are.
                JSONObject response = InsightUtilApi.getApplogsScriptResponseData(
                        requestInfo, scriptIdentifier, query,
                        "0-" + requestInfo.getListSize(), "1000",
                        transactionMetric.getQueryCondition(), null, null, null,
                        "1", String.valueOf(requestInfo.getListSize()), "desc",
                        isTimesliceScript ? "" : isGroup ? APMInsightConstants.APM_APPLOG_KEYS._na_groupids.name()
                                : APMInsightConstants.APM_APPLOG_KEYS.entityid.name(), null,
                        isTimesliceScript ? requestInfo.getTimeWindow().getRenderString() : ""
                );

                // An empty response returns before any key lookup.
                if (response.isEmpty()) {
                    return result;
                }
                JSONArray queryResult = (JSONArray) response.get("tableValues");
                JSONObject tableValue = (JSONObject) queryResult.get(0);
                JSONObject data = (JSONObject) tableValue.get(bucketName);
                // The result is replaced by the response's own bucket array, not copied into the
                // array created above.
                result = (JSONArray) data.get("buckets");
            }
            catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching txn overview data from APM Data Logs.", e);
            }
            return result;
        }

        /**
         * Both keys are always present and default to empty strings, so every query template
         * receives its two values. Each non-empty filter begins with "and ". Example:
         * ERROR_TRANSACTION gives the entity list "TRANSACTIONS","BG_TRANSACTION" and the filter
         * "and errorcount>0".
         */
        public static Map<String, String> getEntityTypeCriteria(ResourceType resourceType){
            Map<String, String> entityCriteriaMap = new HashMap<>();
            entityCriteriaMap.put("entityTypeCriteria", "");
            entityCriteriaMap.put("dynamicQueryCriteria", "");

            // The explicit types are checked before the "GROUP" name test. None of their names
            // contain "GROUP", so this order never shadows a group type.
            if (ResourceType.KEY_TRANSACTION.equals(resourceType) || ResourceType.BUSINESS_TRANSACTION.equals(resourceType)) {
                entityCriteriaMap.put("entityTypeCriteria", "\"TRANSACTIONS\",\"BG_TRANSACTION\"");
                entityCriteriaMap.put("dynamicQueryCriteria", "and " + APMInsightConstants.APM_APPLOG_KEYS.iskeymetrics.name() + "=\"true\"");
            }
            else if(ResourceType.ERROR_TRANSACTION.equals(resourceType)) {
                entityCriteriaMap.put("entityTypeCriteria", "\"TRANSACTIONS\",\"BG_TRANSACTION\"");
                entityCriteriaMap.put("dynamicQueryCriteria", "and " + APMInsightConstants.APM_APPLOG_KEYS.errorcount.name() + ">0");
            }
            else if(resourceType.name().contains("GROUP")) {
                // GROUP_TRANSACTION selects only "TRANSACTIONS". Any other type whose name
                // contains "GROUP" selects only "BG_TRANSACTION".
                entityCriteriaMap.put("entityTypeCriteria", ResourceType.GROUP_TRANSACTION.equals(resourceType) ? "\"TRANSACTIONS\"" : "\"BG_TRANSACTION\"");
                entityCriteriaMap.put("dynamicQueryCriteria", "and isNotEmpty(" + APMInsightConstants.APM_APPLOG_KEYS.groupids.name() + ")");
            }
            else if(ResourceType.TRANSACTION.equals(resourceType)) {
                entityCriteriaMap.put("entityTypeCriteria", "\"TRANSACTIONS\"");
            }
            else if(ResourceType.BG_TRANSACTION.equals(resourceType)) {
                entityCriteriaMap.put("entityTypeCriteria", "\"BG_TRANSACTION\"");
            }
            return entityCriteriaMap;
        }
}
