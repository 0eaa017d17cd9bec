/*
 * Builds the data behind a transactions dashboard: top-N transaction tables ranked by request
 * count, throughput, average response time or errors, plus a throughput-vs-error-rate line chart
 * and request-count-vs-response-time bar and heat-map charts. Most public methods call
 * buildTxnQueryContext, which sets the table type on the request's partition context and gathers
 * the time pair, query constructor, parent id and transaction-id filter. They then fill a named
 * query with positional parameters, run it on the raw-data DB adapter and shape the rows into
 * JSON. Top-N rows get names through getTxnInfo. Each public method logs any exception and returns
 * whatever it had built so far, possibly empty.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.datamgmt.DataType;
import com.manageengine.apminsight.framework.db.DefaultRSHandlers;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.framework.mo.APMDataTableType;
import com.manageengine.apminsight.server.APMInsightConstants;
import com.manageengine.apminsight.server.I18NHandlerApi;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.JSONConverter;
import com.manageengine.apminsight.server.dao.KeyTransactionInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.dao.TransactionInfo;
import com.manageengine.apminsight.server.dao.TransactionType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.db.APMInsightQueryConstructor;
import com.manageengine.apminsight.server.db.PartitionContext;
import com.me.apminsight.client.api.AlltracesApplogQueryAPI;
import com.me.apminsight.client.api.data.helpers.APMTransactionsDashboardHelper.TransactionMetric;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class APMTransactionsDashboardTableDataHelper {

	/**
	 * Per-request query inputs shared by the top-N and chart methods, so each of them builds the
	 * same context only once.
	 */
	private static class TxnQueryContext {
	    final PartitionContext partitionContext;
	    /**
	     * Time pair from the request; element 0 and element 1 are passed as the two time bounds of
	     * every query, in that order.
	     */
	    final Long[] timeWindow;
	    final APMInsightQueryConstructor queryConstructor;
	    final Object parentIdParam;
	    /**
	     * Operator symbol passed as a query parameter: GREATER_THAN for error-transaction
	     * resources, GREATER_THAN_OR_EQUALS for all others.
	     */
	    final String errorTxnCriteria;
	    /**
	     * Either an "AND transactionid IN(...)" clause or an empty string; it is never null,
	     * because a null filter stops the context from being built.
	     */
	    final String txnCriteria;
	    
	    private TxnQueryContext(PartitionContext partitionContext, Long[] timeWindow, APMInsightQueryConstructor queryConstructor, Object parentIdParam, String errorTxnCriteria, String txnCriteria) {
	        this.partitionContext = partitionContext;
	        this.timeWindow = timeWindow;
	        this.queryConstructor = queryConstructor;
	        this.parentIdParam = parentIdParam;
	        this.errorTxnCriteria = errorTxnCriteria;
	        this.txnCriteria = txnCriteria;
	    }
	}
	
	/**
	 * Sets the data table type on the partition context that the request holds, so later users of
	 * the same RequestInfo see the change. configureDataTableType must run before getLookupInfo,
	 * because the lookup is read from the table type it sets. Returns null when the transaction
	 * filter is null, which callers turn into an empty result.
	 */
	private static TxnQueryContext buildTxnQueryContext(RequestInfo requestInfo) throws Exception {
	    PartitionContext context = requestInfo.getPartitionContext();
	    configureDataTableType(requestInfo, context);
	    Long[] timeWindow = requestInfo.getTimePair();
	    String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
	    APMInsightQueryConstructor queryConstructor = new APMInsightQueryConstructor(lookupInfo, timeWindow);
	    Object parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
	    // Resource types are compared by name. Only ERROR_TRANSACTION gets the strict comparison.
	    String errorTxnCriteria = requestInfo.getResourceType().name().equals(ResourceType.ERROR_TRANSACTION.name()) ?
	            APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN.getSymbol()
	            : APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getSymbol();
	    // Passing isError as false means only KEY_TRANSACTION resources get a restricting clause
	    // here; they can also yield null when the app has no key transactions.
	    String txnCriteria = getTxnCriteria(false, requestInfo);
	    if(txnCriteria == null) {
	        return null;
	    }
	    return new TxnQueryContext(context, timeWindow, queryConstructor, parentIdParam, errorTxnCriteria, txnCriteria);
	}
	
	private static void buildAndAddTopNRows(List<Object[]> rawData, RequestInfo requestInfo, JSONArray result) {
	    buildAndAddTopNRows(rawData, requestInfo, result, false);
	}
	
	/**
	 * Expects each raw row as [transactionId, metricValue, metricRate] and appends [id, name,
	 * value, rate]. A row whose id has no TransactionInfo is logged and skipped, so the result can
	 * be shorter than the query limit. The id written out comes from the resolved TransactionInfo,
	 * so for group resources it can be the key transaction's id rather than the queried one.
	 */
	private static void buildAndAddTopNRows(List<Object[]> rawData, RequestInfo requestInfo, JSONArray result, boolean isDecimalMetricValue) {
	    for (Object[] eachTxnData : rawData) {
	        Long transactionId = StringUtils.getAsLong(eachTxnData[0]);
	        // Throughput keeps its decimal part as a Double; the other metrics are boxed as Long.
	        Number metricValue = isDecimalMetricValue ? StringUtils.getAsDouble(eachTxnData[1]).doubleValue() : (Number) StringUtils.getAsLong(eachTxnData[1]);
	        Double metricRate = StringUtils.getAsDouble(eachTxnData[2]);
	        TransactionInfo txnInfo = getTxnInfo(requestInfo, transactionId);
	        if (txnInfo == null) {
	            APMInsightLogger.getClientLogger().log(Level.WARNING, "Transaction info not found for transactionId: " + transactionId);
	            continue;
	        }
	        List<Object> txnDataRow = new ArrayList<>();
	        txnDataRow.add(txnInfo.getTransactionId());
	        txnDataRow.add(txnInfo.getTransactionName());
	        txnDataRow.add(metricValue);
	        txnDataRow.add(metricRate);
	        result.add(txnDataRow);
	    }
	}
	
	/**
	 * Rows are capped at the request's list size by executeQueryWithLimit.
	 */
	public static Object getTopNTxnByRequestCount(RequestInfo requestInfo) {
		
		JSONArray result = new JSONArray();
		try {
		    TxnQueryContext qCtx = buildTxnQueryContext(requestInfo);
		    if(qCtx == null) {
			    return result;
		    }
		    // Parameter order must match the named query: placeholder, parent id, the two time
		    // bounds, operator symbol, transaction filter.
		    Object[] queryParams = { null, qCtx.parentIdParam, qCtx.timeWindow[0], qCtx.timeWindow[1], qCtx.errorTxnCriteria, qCtx.txnCriteria };
	        // The integer argument here equals the position of the null slot in queryParams (0
	        // here, 1 in the throughput query, 2 and 3 in the charts); keep them in step when
	        // parameters are added or moved.
	        String query = qCtx.queryConstructor.constructQuery("get.topn.txn.by.req.cnt", qCtx.partitionContext, queryParams, 0, null);
	        List<Object[]> rawData = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, requestInfo.getListSize(), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null,
	                SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	        buildAndAddTopNRows(rawData, requestInfo, result);
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch top N transactions list by request count.",e);
		}
		return result;
	}
	
	public static Object getTopNTxnByThroughput(RequestInfo requestInfo) {
		
		JSONArray result = new JSONArray();
		try {
		    TxnQueryContext qCtx = buildTxnQueryContext(requestInfo);
		    if(qCtx == null) {
			    return result;
		    }
		    // Clamps the interval so that any result of 0 or below is passed as 1; a positive
		    // interval is passed unchanged.
		    int timeInterval = Math.max(1, requestInfo.getTimeWindow().getTimeIntervalInMinutes(qCtx.timeWindow));
		    Object[] queryParams = { timeInterval, null, qCtx.parentIdParam, qCtx.timeWindow[0], qCtx.timeWindow[1], qCtx.errorTxnCriteria, qCtx.txnCriteria };
	        // Index 1 matches the null slot that follows the leading interval.
	        String query = qCtx.queryConstructor.constructQuery("get.topn.txn.by.throughput", qCtx.partitionContext, queryParams, 1, null);
	        List<Object[]> rawData = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, requestInfo.getListSize(), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null,
	                SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	        // True keeps the throughput value as a decimal.
	        buildAndAddTopNRows(rawData, requestInfo, result, true);
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch top N transactions list by throughput.",e);
		}
		return result;
	}
	
	public static Object getTopNTxnByAvgRespTime(RequestInfo requestInfo) {
    
		JSONArray result = new JSONArray();
		try {
    	    TxnQueryContext qCtx = buildTxnQueryContext(requestInfo);
		    if(qCtx == null) {
			    return result;
		    }
    	    Object[] queryParams = { null, qCtx.parentIdParam, qCtx.timeWindow[0], qCtx.timeWindow[1], qCtx.errorTxnCriteria, qCtx.txnCriteria };
	        String query = qCtx.queryConstructor.constructQuery("get.topn.txn.by.avg.rt", qCtx.partitionContext, queryParams, 0, null);
	        List<Object[]> rawData = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, requestInfo.getListSize(), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null,
	                SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	        buildAndAddTopNRows(rawData, requestInfo, result);
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch top N transactions list by average response time.",e);
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static Object getTopNTxnByError(RequestInfo requestInfo){
    
		JSONArray result = new JSONArray();
		try {
        // Uses contains, so BGT_GROUP_TRANSACTION also counts as a group, since its name contains
        // GROUP_TRANSACTION. It builds its own context because it reads the error tables instead
        // of the tables chosen by configureDataTableType.
        boolean isGroup = requestInfo.getResourceType().name().contains(ResourceType.GROUP_TRANSACTION.name());
        // A null attribute makes equals throw here; the catch below logs it and the empty array is
        // returned.
        boolean isException = requestInfo.getAttribute().equals(TransactionMetric.EXCEPTIONS.metricAttribute);
        boolean is4xx = requestInfo.getAttribute().equals(TransactionMetric.FOURXX.metricAttribute);
        PartitionContext context = requestInfo.getPartitionContext();
        context.setDataTableType(isGroup ? APMDataTableType.ERRORS_GROUP_RAW : APMDataTableType.ERRORS_RAW); 
        Long[] timeWindow = requestInfo.getTimePair();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        APMInsightQueryConstructor queryConstructor = new APMInsightQueryConstructor(lookupInfo, timeWindow);
        Object parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        // isError is true, so web and background transaction resources are restricted to the app's
        // HTTP or BGT transaction ids.
        String txnCriteria = getTxnCriteria(true, requestInfo);
        if(txnCriteria == null) {
		    return result;
        }
        // No operator symbol in this query. The last two values bound the status code range: 400
        // to 499 when the attribute is the 4xx metric, 500 to 599 otherwise. The range is passed
        // to the exception query too.
        Object[] queryParams = { null, parentIdParam, timeWindow[0], timeWindow[1], txnCriteria, is4xx ? 400 : 500, is4xx ? 499 : 599 };
        // The exception attribute selects the exception query; every other attribute uses the
        // error query.
        String query = queryConstructor.constructQuery(isException ? "get.topn.txn.by.exp" : "get.topn.txn.by.error", context, queryParams, 0, null);
        List<Object[]> rawData = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, requestInfo.getListSize(), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null,
                SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        buildAndAddTopNRows(rawData, requestInfo, result);
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch top N transactions list by error/exception.",e);
		}
		return result;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object getThroughputVsErrorRateChartData(RequestInfo requestInfo) {
	    
	    JSONObject result = new JSONObject();
	    try {
	    	// Read before the context is built, so its legends are ready once rows come back.
	    	TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
	    	TxnQueryContext qCtx = buildTxnQueryContext(requestInfo);
	    	if(qCtx == null) {
			    return result;
		    }
	    	long renderInterval = requestInfo.getRenderInterval() ;
	    	// Three render intervals come before the null slot and two after the filter, hence
	    	// index 3 below; all five carry the same value.
	    	Object params[] = {renderInterval, renderInterval, renderInterval , null , qCtx.parentIdParam, qCtx.timeWindow[0], qCtx.timeWindow[1] , qCtx.errorTxnCriteria , qCtx.txnCriteria , renderInterval , renderInterval} ;
	    	String query = qCtx.queryConstructor.constructQuery("get.tp.vs.errrate.graphdata", qCtx.partitionContext, params, 3, null);
	    	// Not limited by list size: one row per time point, read as [epoch millis, throughput,
	    	// error rate].
	    	List<Object[]> rawData = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
	    	// No rows gives an empty object without legends or units.
	    	if(rawData.isEmpty()) {
				return result;
			}
	    	SimpleDateFormat isoFormatter = I18NHandlerApi.getISOFormatter();
	    	List<Object> chart = new ArrayList<>();
	    	
	    	for(Object[] eachTxnData : rawData) {
	    		// The millisecond timestamp is rendered as an ISO string for the chart's x axis.
	    		String collectionTime = isoFormatter.format(StringUtils.getAsLong(eachTxnData[0]));
	    		Float throughput = StringUtils.getAsFloat(eachTxnData[1]);
	    		Float errorRate = StringUtils.getAsFloat(eachTxnData[2]);
                List<Object> dataPoint = new ArrayList<>();
                dataPoint.add(collectionTime);
                dataPoint.add(throughput);
                dataPoint.add(errorRate);
	    		chart.add(dataPoint);
	    	}
	    	
	    	List<String> legends = Arrays.asList(transactionMetric.getLegends());
	    	JSONObject graphDataObj = new JSONObject();
	    	// The graph key is the lower-cased TXNTHROUGHPUT legend name followed by "graph". The
	    	// points go through processRespData together with the legends.
	    	graphDataObj.put(GraphType.TXNTHROUGHPUT.getLegendName().toLowerCase() + "graph", AlltracesApplogQueryAPI.processRespData(legends, chart));
	    	
	    	// The graph object sits under the key "0" next to the legends and units.
	    	result.put("0", graphDataObj);
	    	result.put("legends", legends);
	    	// Units follow the series order: throughput first, then rate for the error-rate
	    	// series.
	    	result.put("units", Arrays.asList(new String[]{GraphType.TXNTHROUGHPUT.getUnits(), GraphType.RATE.getUnits()}));
	    } catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch throughput vs error rate chart data.",e);
		}
	    return result;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object getReqCntVsRespTimeBarChart(RequestInfo requestInfo) {
		
		JSONObject result = new JSONObject();
		try {
			TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
			TxnQueryContext qCtx = buildTxnQueryContext(requestInfo);
			if(qCtx == null) {
				return result;
			}
			// No render interval here: one row per response-time range, not per time bucket, so
			// the null slot stays at index 0.
			Object params[] = {null, qCtx.parentIdParam, qCtx.timeWindow[0], qCtx.timeWindow[1], qCtx.errorTxnCriteria, qCtx.txnCriteria};
			String query = qCtx.queryConstructor.constructQuery("get.reqcntvsrt.bar.chartdata", qCtx.partitionContext, params, 0, null);
			List<Object[]> rawData = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			List<Object> chart = new ArrayList<>();
			
			for(Object[] eachTxnData : rawData) {
				// The range label is used exactly as the query returns it, and request counts
				// become Doubles.
				String responseTimeRange = String.valueOf(eachTxnData[0]);
				Double requestCount = StringUtils.getAsDouble(eachTxnData[1]);
				List<Object> dataPoint = new ArrayList<>();
				dataPoint.add(responseTimeRange);
				dataPoint.add(requestCount);
				chart.add(dataPoint);
			}
			
			if(chart.isEmpty()) {
				return result;
			}
			
			// Unlike the throughput chart, the points are stored as raw chart_data without going
			// through processRespData.
			JSONObject chartObj = new JSONObject();
			chartObj.put("chart_data", chart);
			JSONObject graphDataObj = new JSONObject();
			graphDataObj.put(GraphType.RESPONSETIME.getLegendName().toLowerCase() + "graph", chartObj);
			
			result.put("0", graphDataObj);
			result.put("legends", transactionMetric.getLegends());
			// Both series report response-time units.
			result.put("units", Arrays.asList(new String[]{GraphType.RESPONSETIME.getUnits(), GraphType.RESPONSETIME.getUnits()}));
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch request count vs response time bar chart data.",e);
		}
		return result;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object getReqCntVsRespTimeHeatMapChart(RequestInfo requestInfo) {
		JSONObject result = new JSONObject();
		try {
			TransactionMetric transactionMetric = TransactionMetric.from(requestInfo.getAttribute());
			TxnQueryContext qCtx = buildTxnQueryContext(requestInfo);
			if(qCtx == null) {
				return result;
			}
			long renderInterval = requestInfo.getRenderInterval();
			// Two render intervals before the null slot (index 2) and two after the filter.
			Object[] params = {renderInterval, renderInterval, null, qCtx.parentIdParam, qCtx.timeWindow[0], qCtx.timeWindow[1], qCtx.errorTxnCriteria, qCtx.txnCriteria, renderInterval, renderInterval};
			String query = qCtx.queryConstructor.constructQuery("get.reqcntvsrt.heatmap.chartdata", qCtx.partitionContext, params, 2, null);
			List<Object[]> rawData = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			SimpleDateFormat isoFormatter = I18NHandlerApi.getISOFormatter();
			// Fixed bucket labels that set both the order and the set of points emitted. A range
			// the query returns that is not in this list is stored but never output.
			String[] responseTimeRanges = {"0s - 50ms","50ms - 100ms","100ms - 250ms","250ms - 500ms","500ms - 1s","1s - 2s","2s - *"};
			// LinkedHashMap keeps the time buckets in the order the query returned them.
			Map<String, Map<String, Double>> collectionTimeBucketMap = new LinkedHashMap<>();
			for(Object[] eachTxnData : rawData) {
				String collectionTime = isoFormatter.format(StringUtils.getAsLong(eachTxnData[0]));
				String responseTimeRange = String.valueOf(eachTxnData[1]);
				Double requestCount = StringUtils.getAsDouble(eachTxnData[2]);
				// Keyed by the formatted time, so a later row with the same time and range
				// overwrites the earlier count.
				collectionTimeBucketMap.computeIfAbsent(collectionTime, timeKey -> new HashMap<>()).put(responseTimeRange, requestCount);
			}
			List<Object> chart = new ArrayList<>();
			// Emits seven points per time bucket and fills missing ranges with 0.0. For example, a
			// bucket holding only "50ms - 100ms"=12 gives one point of 12.0 and six points of 0.0.
			for(Map.Entry<String, Map<String, Double>> entry : collectionTimeBucketMap.entrySet()) {
				String collectionTime = entry.getKey();
				Map<String, Double> buckets = entry.getValue();
				for(String responseTimeRange : responseTimeRanges) {
					List<Object> dataPoint = new ArrayList<>();
					dataPoint.add(collectionTime);
					dataPoint.add(responseTimeRange);
					dataPoint.add(buckets.getOrDefault(responseTimeRange, 0.0));
					chart.add(dataPoint);
				}
			}
			// The chart is empty only when the query returned no rows.
			if(chart.isEmpty()) {
				return result;
			}
			JSONObject chartObj = new JSONObject();
			chartObj.put("chart_data", chart);
			JSONObject graphDataObj = new JSONObject();
			graphDataObj.put(GraphType.RESPONSETIME.getLegendName().toLowerCase() + "graph", chartObj);
			result.put("0", graphDataObj);
			result.put("legends", transactionMetric.getLegends());
			result.put("units", Arrays.asList(new String[]{GraphType.RESPONSETIME.getUnits(), GraphType.RESPONSETIME.getUnits()}));
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch request count vs response time heatmap chart data.",e);
		}
		return result;
	}
	
	/**
	 * Loads the app's whole transaction map on every call, and buildAndAddTopNRows calls it once
	 * per row. Map values are JSON strings keyed by the id as text. For resource types whose name
	 * contains "GROUP", the same id is looked up in the key-transaction config. When an entry
	 * exists and its transaction id is in the map, that transaction's info is returned instead.
	 * Callers treat a null result as not found.
	 */
	public static TransactionInfo getTxnInfo(RequestInfo requestInfo, Long transactionId) {
	    Map allTransactionInfo = APMInsightDBUtil.getAllTransactionsByApp(requestInfo.getApplicationId());
	    TransactionInfo txnInfo = (TransactionInfo)JSONConverter.getDataAsObject(((String) allTransactionInfo.get(String.valueOf(transactionId))), TransactionInfo.class);
	    if(requestInfo.getResourceType().name().contains("GROUP")){
	      Map keyTxnConfigData = APMInsightDBUtil.getAllKeyTxnInfoByApp(requestInfo.getApplicationId());
	      String jsonString = String.valueOf(keyTxnConfigData.get(String.valueOf(transactionId)));
	      KeyTransactionInfo keyInfo = (KeyTransactionInfo)JSONConverter.getDataAsObject(jsonString, KeyTransactionInfo.class);
	      // No key-transaction entry for this id means the directly resolved info is returned.
	      if(keyInfo == null) {
		    return txnInfo;
	      }
	      long keyTxnId = keyInfo.getTransactionId();
	      // If the mapped key transaction is absent from the app's map, the directly resolved info
	      // is kept.
	      if(allTransactionInfo.containsKey(String.valueOf(keyTxnId))){
	       jsonString = String.valueOf(allTransactionInfo.get(String.valueOf(keyTxnId)));
	       txnInfo = (TransactionInfo)JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
	      }
	    }
	    return txnInfo;
	}
	
	/*
	 * Builds an "AND transactionid IN(...)" clause for the resource type:
	 * web or background transaction ids for error queries, key transaction ids for key transactions.
	 * Returns null when there are no matching ids, an empty string when no restriction applies.
	 */
	private static String getTxnCriteria(boolean isError, RequestInfo requestInfo) throws Exception{
		String txnCriteria = "" ;
		// Resource types are matched by name. The web and background branches apply only to error
		// queries.
		if(isError && requestInfo.getResourceType().name().equals(ResourceType.TRANSACTION.name())){
			// Application scope uses the request's app id; any other scope resolves the app from
			// the scope id.
			Long applicationId = requestInfo.getScope().equals(ResourceType.APPLICATION) ? requestInfo.getApplicationId() : APMInsightDBUtil.getAppIdForInsId(requestInfo.getScopeId());
			Map webTxn = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
			if(webTxn.isEmpty()) {
				// Null, rather than an empty string, tells callers there is nothing to match, so
				// they return an empty result instead of running an unrestricted query.
				return null;
			}
			// The ids come from the keys of the HTTP transaction map.
			txnCriteria = "AND transactionid IN("+ StringUtils.getAsCSV(new ArrayList(webTxn.keySet()),false) + ")";
		}else if(isError && requestInfo.getResourceType().name().equals(ResourceType.BG_TRANSACTION.name())){
			Long applicationId = requestInfo.getScope().equals(ResourceType.APPLICATION) ? requestInfo.getApplicationId() : APMInsightDBUtil.getAppIdForInsId(requestInfo.getScopeId());
			Map backgroundTxn = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false);
			if(backgroundTxn.isEmpty()) {
				return null;
			}
			// Same as the web branch, but with BGT transaction ids.
			txnCriteria = "AND transactionid IN("+ StringUtils.getAsCSV(new ArrayList(backgroundTxn.keySet()),false) + ")";
		}else if (requestInfo.getResourceType().name().equals(ResourceType.KEY_TRANSACTION.name())) {
		    Long applicationId = requestInfo.getScope().equals(ResourceType.APPLICATION) ? requestInfo.getApplicationId() : APMInsightDBUtil.getAppIdForInsId(requestInfo.getScopeId());
		    List<Long> keyTxnIds = APMInsightDBUtil.getKeyTxnIds(applicationId);
		    // Both a null and an empty id list end the query.
		    if(keyTxnIds == null || keyTxnIds.isEmpty()) {
		        return null;
		    }
			txnCriteria = "AND transactionid IN("+ StringUtils.getAsCSV(keyTxnIds,false) + ")";
		}
		return txnCriteria;
	}

	/**
	 * Web, error and key transactions share WT_APDEX_DATA. Group and background types get their
	 * own tables. An unknown type is logged and leaves the table type null for the lookup that
	 * follows in buildTxnQueryContext.
	 */
	private static void configureDataTableType(RequestInfo requestInfo, PartitionContext context) {
        APMDataTableType tableType = null;
        String resourceType = requestInfo.getResourceType().name();
        if (resourceType.equals(ResourceType.TRANSACTION.name())) {
            tableType = APMDataTableType.WT_APDEX_DATA;
        } else if (resourceType.equals(ResourceType.BG_TRANSACTION.name())) {
            tableType = APMDataTableType.BGT_TIME_DATA;
        } else if (resourceType.equals(ResourceType.ERROR_TRANSACTION.name())) {
            tableType = APMDataTableType.WT_APDEX_DATA;
        } else if (resourceType.equals(ResourceType.KEY_TRANSACTION.name())) {
            tableType = APMDataTableType.WT_APDEX_DATA;
        } else if (resourceType.equals(ResourceType.GROUP_TRANSACTION.name())) { 
            tableType = APMDataTableType.WT_GROUP_APDEX_DATA;
        } else if (resourceType.equals(ResourceType.BGT_GROUP_TRANSACTION.name())) {
            tableType = APMDataTableType.BGT_GROUP_TIME_DATA;
        } else {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unknown resource type, cannot configure data table type: " + resourceType);
        }
        context.setDataTableType(tableType);
    }

}
