/*
 * Builds chart data for JVM monitoring: garbage-collection counts and times, CPU and JIT time,
 * loaded classes, memory pools, threads and CPU/user time, all for the time window and resource
 * held in a RequestInfo. Each getter first stores a data table type on the request's
 * PartitionContext, then builds its parameter array with getQueryParamsForGCQueries and passes
 * both to constructQuery. constructQuery reads that table type back from the context to pick the
 * partition tables and lookup info, so the table type must be set before the query is built. Rows
 * from the raw-data database are reshaped into maps keyed by ISO-formatted time, and multi-column
 * rows are split into one series per column. Failures are logged at FINE, and the caller gets an
 * empty map or list, or whatever was built before the error.
 */
package com.me.apminsight.client.api.graphs;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.metric.MetricConstants;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.datamgmt.DataTableType;
import com.manageengine.apminsight.framework.datamgmt.DataType;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.framework.mo.APMDataTableType;
import com.manageengine.apminsight.server.I18NHandlerApi;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.InstanceInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.db.APMInsightQueryConstructor;
import com.manageengine.apminsight.server.db.DefaultPartitionHandler;
import com.manageengine.apminsight.server.db.PartitionContext;
import com.manageengine.apminsight.server.util.InsightUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.graphs.constructor.GraphDataConstructor;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * Every member is static and the class keeps no state of its own; the only state it writes is the
 * PartitionContext inside the RequestInfo a caller passes in, and that change is still there after
 * each method returns.
 */
public class JVMGraphsDataHelper extends GraphDataHelper implements MetricConstants {

    /**
     * The list always holds two maps in a fixed order: index 0 is the total collection count and
     * index 1 the total collection time, both for the collector named by gcToLoad. Each getter
     * catches its own exceptions and returns an empty map, so a failed query still yields a
     * two-entry list.
     */
    public static List<Map<String, Double>> totalObjCollectionsCtAndTime(String gcToLoad, RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = new ArrayList<>();
        mapsList.add(getTotObjCollectionCount(gcToLoad, requestInfo));
        mapsList.add(getTotObjCollectionTime(gcToLoad, requestInfo));
        return mapsList;
    }

    /**
     * This has the same two-entry layout, count first and then time, but covers all collectors;
     * the overall getters pass a null collector, so the parameter array is one slot shorter.
     */
    public static List<Map<String, Double>> overallTotalObjCollectionsCtAndTime(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = new ArrayList<>();
        mapsList.add(getOverallTotObjCollectionCount(requestInfo));
        mapsList.add(getOverallTotObjCollectionTime(requestInfo));
        return mapsList;
    }

    /**
     * Runs the instance-level query that was passed in and, for application scope only, adds the
     * rows of the matching application-level query. Rows of either width are kept, and
     * loadGCDataSetToHashMapForTimeSeries later files three-column rows under their second column
     * and two-column rows under the Total key.
     */
    public static ArrayList<Object[]> getApplicationLevelDataForObjectCollection(RequestInfo requestInfo, Object[] queryParams, String queryKey, String query) {
        try {
            ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // For any scope other than APPLICATION, only the instance rows come back.
            if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
                // The key is derived by text replacement of every "ins": for example
                // "get.graphdata.gcobjcollectiontime.forins" becomes
                // "get.graphdata.gcobjcollectiontime.forapp". The same parameter array is reused,
                // so the application query must take the same parameter layout.
                query = constructQuery(queryKey.replace("ins", "app"), queryParams, requestInfo, 2);
                dataSet.addAll(SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
            }
            return dataSet;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch current collection graph data", e);
            return new ArrayList<>();
        }
    }

    /**
     * Current collection time per collector, grouped by instance and then by time; for application
     * scope, aggregate rows are added under Total.
     */
    public static Map getObjCollectionTime(String gcToLoad, RequestInfo requestInfo) {
        try {
			/* Fetch the GC Object Collection Time */
            String queryKey = "get.graphdata.gcobjcollectiontime.forins";
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            // This must come before constructQuery, which reads the table type from this shared
            // context to choose tables and lookup info.
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            // A non-empty gcToLoad produces the nine-slot parameter array that carries the
            // collector name.
            Object[] params = getQueryParamsForGCQueries(gcToLoad, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            ArrayList<Object[]> dataSet = getApplicationLevelDataForObjectCollection(requestInfo, params, queryKey, query);
            return loadGCDataSetToHashMapForTimeSeries(dataSet);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch current collection time graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * Total collection time for one collector; unlike the current-time variant, it makes no
     * application-level query and hands the query to getResultAsMap with the label "time".
     */
    public static Map getTotObjCollectionTime(String gcToLoad, RequestInfo requestInfo) {
        try {
			/* Fetch the GC Total Object Collection Time */
            String queryKey = "get.graphdata.gctotalobjcollectiontime.forins";
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(gcToLoad, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            return getResultAsMap(query, "time");
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch total collection time graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * Overall variant across collectors: gcToLoad is null, giving the eight-slot parameter array,
     * and only the instance-level query runs.
     */
    public static Map getOverallObjCollectionTime(RequestInfo requestInfo) {
        try {
			/* Fetch the GC Object Collection Time */
            String queryKey = "get.graphdata.gcoverallcurrentcollectiontime.forins";
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return loadGCDataSetToHashMapForTimeSeries(dataSet);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch overall current collection time graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * Overall total collection time across collectors, built the same way as
     * getTotObjCollectionTime but without a collector parameter.
     */
    public static Map getOverallTotObjCollectionTime(RequestInfo requestInfo) {
        try {
			/* Fetch the GC Total Object Collection Time */
            String queryKey = "get.graphdata.gcoveralltotalcollectiontime.forins";
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            return getResultAsMap(query, "time");
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch overall total collection time graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * This mirrors getObjCollectionTime with a count query key, so the same instance and Total
     * grouping applies.
     */
    public static Map getObjCollectionCount(String gcToLoad, RequestInfo requestInfo) {
        try {
			/* Fetch the GC Object Collection Count */

            String queryKey = "get.graphdata.gcobjcollectioncount.forins";
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(gcToLoad, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            ArrayList<Object[]> dataSet = getApplicationLevelDataForObjectCollection(requestInfo, params, queryKey, query);
            return loadGCDataSetToHashMapForTimeSeries(dataSet);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch current collection count graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * Total collection count for one collector, passed to getResultAsMap with the label "count".
     */
    public static Map getTotObjCollectionCount(String gcToLoad, RequestInfo requestInfo) {
        try {
			/* Fetch the GC Total Object Collection Count */
            String queryKey = "get.graphdata.gctotalobjcollectioncount.forins";
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(gcToLoad, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            return getResultAsMap(query, "count");
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch total collection count graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * This mirrors getOverallObjCollectionTime with a count query key, and it makes no
     * application-level query.
     */
    public static Map getOverallObjCollectionCount(RequestInfo requestInfo) {
        try {
			/* Fetch the GC Object Collection Count */

            String queryKey = "get.graphdata.gcoverallcurrentcollectioncount.forins";
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return loadGCDataSetToHashMapForTimeSeries(dataSet);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch overall current collection count graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * Overall total collection count across collectors, built the same way as
     * getTotObjCollectionCount without a collector parameter.
     */
    public static Map getOverallTotObjCollectionCount(RequestInfo requestInfo) {
        try {
			/* Fetch the GC Total Object Collection Count */
            String queryKey = "get.graphdata.gcoveralltotalcollectioncount.forins";
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            return getResultAsMap(query, "count");
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch overall total collection count graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * JVM CPU utilisation from the JVM metric table. It reuses the GC parameter layout with no
     * collector and labels the values "CpuUtil".
     */
    public static Map getJvmCpuUtil(RequestInfo requestInfo) {
        try {
			/* Fetch the JVM CPU Utilization data */
            String queryKey = "get.graphdata.jvmcpuutil.forins";
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            return getResultAsMap(query, "CpuUtil");
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch jvm cpu util graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * Snapshot data for a memory pie chart rather than a time series, so it skips the
     * render-interval parameters.
     */
    public static Map getJvmRuntimeMemoryInfo(RequestInfo requestInfo) {
        try {
            Map memoryMap = new HashMap();
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            String queryKey = "get.graphdata.jvmruntimememory.forins";
            Long[] time = requestInfo.getTimePair();
            // Four slots: index 0 is left null, matching the tableNameIndex of 0 passed to
            // constructQuery, followed by the resource parameter and the start and end of the
            // window.
            Object[] params = {null, processParamsForApp(requestInfo), time[0], time[1]};
            String query = constructQuery(queryKey, params, requestInfo, 0);
            // The query result is filled into memoryMap; if the query throws, an empty map is
            // returned instead.
            SQLQueryAPI.fillFirstResultInMap(query, memoryMap, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return memoryMap;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch jvm run time memory pie chart data", e);
            return new HashMap<>();
        }
    }

    /**
     * JIT compiler time from the JVM metric table, labelled "time".
     */
    public static Map getJitCompilerTime(RequestInfo requestInfo) {
        try {
			/* Fetch the JIT compiler time data */
            String queryKey = "get.graphdata.jittime.forins";
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            return getResultAsMap(query, "time");
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch jit time graph data", e);
            return new HashMap<>();
        }
    }

    /**
     * Returns two series in fixed order, loaded classes at index 0 and unloaded classes at index
     * 1, or an empty list on any failure.
     */
    public static List<Map<String, Double>> getClassesInfo(RequestInfo requestInfo) {
        try {
			/* Fetch the Classes Count */
            String queryKey = "get.graphdata.classescount.forins";
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            ArrayList<Object[]> loadedDataList = new ArrayList<>(), unloadedDataList = new ArrayList<>();
            // Each row is read as [time, loaded, unloaded]. The row is split into two [time,
            // value] lists, so both series share the same time points.
            for (Object[] eachRow : resultSet) {
                loadedDataList.add(new Object[]{eachRow[0], eachRow[1]});
                unloadedDataList.add(new Object[]{eachRow[0], eachRow[2]});
            }
            List<Map<String, Double>> mapsList = new ArrayList<>();    // map[0]-- loadedclassesmap , map[1]-- unloadedclassesmap
            mapsList.add(loadDataSetToHashMapForTimeSeries(loadedDataList, "count"));
            mapsList.add(loadDataSetToHashMapForTimeSeries(unloadedDataList, "count"));
            return mapsList;
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch jvm classes graph data", ex);
            return new ArrayList<>();
        }
    }

    /**
     * Heap memory series, one per memory pool. The result holds "series_names" and "graph_data"
     * lists whose positions match; the map is empty if anything fails before they are stored.
     */
    public static Map<String, List> getHeapMemoryDetails(RequestInfo requestInfo) {
        Map<String, List> heapMemoryDetails = new HashMap<>();
        Map<String, List<Object[]>> allHeapMemoryDetails = new HashMap<>();
        try {
			/* Fetch the JVM Heap Memory data */
            String queryKey = "get.newgraphdata.heapmemory.forins";
            DataTableType dtType = APMDataTableType.JVM_MEMORY_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(dtType);
            Object[] queryParams = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, queryParams, requestInfo, 2);
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for(Object[] eachRow : queryResult) {
                // Rows are [poolId, time, value]; a row with a null in any of these is dropped
                // rather than plotted as a gap.
                if(eachRow[0] == null || eachRow [1] == null || eachRow [2] == null) {
                    continue;
                }
                // The cast requires the pool column to arrive as an Integer. Ids that map to no
                // name come back as an empty string and are skipped on the next line.
                String poolName = MemoryPool.getPoolNameForValue((Integer) eachRow[0]);
                if(StringUtils.isEmptyString(poolName)) {
                    continue;
                }
                // Rows are grouped per pool name, keeping each row's [time, value] pair in row
                // order.
                if(allHeapMemoryDetails.get(poolName) == null) {
                    allHeapMemoryDetails.put(poolName, new ArrayList<>());
                }
                allHeapMemoryDetails.get(poolName).add(new Object[] {eachRow[1], eachRow[2]});
            }
            List<Map<String, Double>> graphData = new ArrayList<>();
            List<String> seriesNames = new ArrayList<>();
            // HashMap iteration gives no fixed pool order, but names and data are appended in the
            // same pass, so index i of series_names always labels index i of graph_data.
            for(Map.Entry<String, List<Object[]>> eachMemoryPool : allHeapMemoryDetails.entrySet())
            {
                seriesNames.add(eachMemoryPool.getKey());
                graphData.add(loadDataSetToHashMapForTimeSeries(eachMemoryPool.getValue(), "count"));
            }
            heapMemoryDetails.put("series_names", seriesNames);
            heapMemoryDetails.put("graph_data", graphData);
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch heap memory graph data", ex);
        }
        return heapMemoryDetails;
    }

    /**
     * Reads JVM pool memory metrics (used/committed/max) and builds one
     * multiline time-series chart per pool.
     *
     * Returns: { "pool_graphs": { "<poolName>": <multiline JSONObject> } }
     */
    public static Map<String, Object> getHeapMemoryDetailsV2(RequestInfo requestInfo) {
        // Stays empty, with no "pool_graphs" key, if the query or row parsing fails; a failure on
        // one pool's chart only drops that pool.
        Map<String, Object> result = new HashMap<>();
        try {
            String queryKey = "get.newgraphdata.heapmemory.v2.forins";
            DataTableType dtType = APMDataTableType.JVM_MEMORY_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(dtType);
            Object[] queryParams = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, queryParams, requestInfo, 2);
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

            // Build per-pool maps keyed by time. Preserve pool iteration order by collecting names first.
            TreeMap<Long, Map<String, double[]>> bucketed = new TreeMap<>();
            LinkedHashSet<String> poolOrder = new LinkedHashSet<>();

            for (Object[] eachRow : queryResult) {
                // Rows are read as [poolId, bucketTime, max, committed, used]. Only the pool id
                // and bucket time are required, and null metric columns are plotted as 0.
                if (eachRow[0] == null || eachRow[1] == null) continue;
                String poolName = MemoryPool.getPoolNameForValue((Integer) eachRow[0]);
                if (StringUtils.isEmptyString(poolName)) continue;
                // The bucket time is taken as epoch milliseconds; it is later formatted with new
                // Date(bucket).
                Long bucket = ((Number) eachRow[1]).longValue();
                double max = eachRow[2] == null ? 0D : ((Number) eachRow[2]).doubleValue();
                double committed = eachRow[3] == null ? 0D : ((Number) eachRow[3]).doubleValue();
                double used = eachRow[4] == null ? 0D : ((Number) eachRow[4]).doubleValue();
                poolOrder.add(poolName);
                // The TreeMap keeps buckets in ascending time order, so every series is built
                // chronologically. A second row for the same bucket and pool replaces the first.
                Map<String, double[]> perPool = bucketed.get(bucket);
                if (perPool == null) {
                    perPool = new HashMap<>();
                    bucketed.put(bucket, perPool);
                }
                // The stored order is [max, committed, used], the reverse of the series order used
                // below. For example, a row {pool, 60000, 512, 256, 128} stores {512, 256, 128},
                // which is plotted as Used 128, Committed 256 and Max 512.
                perPool.put(poolName, new double[]{max, committed, used});
            }

            SimpleDateFormat iso = I18NHandlerApi.getISOFormatter();
            Map<String, JSONObject> poolGraphs = new LinkedHashMap<>();
            // The position of each name must match the order in which the three maps are added to
            // perPoolMaps below.
            List<String> poolSeriesNames = Arrays.asList("Used", "Committed", "Max");

            // Pools are visited in the order they first appeared in the query result, and
            // poolGraphs is a LinkedHashMap, so that order reaches the output.
            for (String poolName : poolOrder) {
                Map<String, Double> usedSeries = new LinkedHashMap<>();
                Map<String, Double> committedSeries = new LinkedHashMap<>();
                Map<String, Double> maxSeries = new LinkedHashMap<>();
                for (Map.Entry<Long, Map<String, double[]>> bucketEntry : bucketed.entrySet()) {
                    double[] vals = bucketEntry.getValue().get(poolName);
                    if (vals == null) continue; // leave gaps for buckets with no sample
                    // Distinct bucket times become distinct ISO strings, and LinkedHashMap keeps
                    // their ascending order.
                    String time = iso.format(new Date(bucketEntry.getKey()));
                    usedSeries.put(time, vals[2]);
                    committedSeries.put(time, vals[1]);
                    maxSeries.put(time, vals[0]);
                }
                if (usedSeries.isEmpty()) continue;
                List<Map<String, Double>> perPoolMaps = new ArrayList<>();
                perPoolMaps.add(usedSeries);
                perPoolMaps.add(committedSeries);
                perPoolMaps.add(maxSeries);
                // Each pool gets its own GraphDataConstructor configured with the request's time
                // window, and an error is caught per pool so other pools still render.
                try {
                    GraphDataConstructor constructor = new GraphDataConstructor();
                    constructor.setTimeWindow(requestInfo);
                    JSONObject poolGraph = constructor.getMultilineChart(perPoolMaps, poolSeriesNames, GraphInterface.GraphType.MEMORY);
                    poolGraphs.put(poolName, poolGraph);
                } catch (Exception poolEx) {
                    APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to build pool graph for " + poolName, poolEx);
                }
            }
            // Only pools whose chart was built appear here; the map may be empty but the key is
            // always present once this line runs.
            result.put("pool_graphs", poolGraphs);
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch heap memory v2 graph data", ex);
        }
        return result;
    }

    /**
     * Non-heap counterpart of getHeapMemoryDetails, with the same "series_names"/"graph_data"
     * result shape and the same index pairing.
     */
    public static Map<String, List> getNonHeapMemoryDetails(RequestInfo requestInfo) {
        Map<String, List> nonHeapMemoryDetails = new HashMap<>();
        Map<String, List<Object[]>> allNonHeapMemoryDetails = new HashMap<>();
        try {
            /* Fetch the JVM NonHeap Memory data */
            String queryKey = "get.newgraphdata.nonheapmemory.forins";
            DataTableType dtType = APMDataTableType.JVM_MEMORY_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(dtType);
            Object[] queryParams = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, queryParams, requestInfo, 2);
            List<Object[]> queryResult = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // Rows are [poolId, time, value]. Unlike the heap version, there is no null check on
            // the columns before they are read and grouped.
            for(Object[] eachRow : queryResult) {
                // Pool ids whose name lookup is empty are skipped; the rest are grouped by name
                // into [time, value] pairs.
                String poolName = MemoryPool.getPoolNameForValue((Integer) eachRow[0]);
                if(StringUtils.isEmptyString(poolName)) {
                    continue;
                }
                if(allNonHeapMemoryDetails.get(poolName) == null) {
                    allNonHeapMemoryDetails.put(poolName, new ArrayList<>());
                }
                allNonHeapMemoryDetails.get(poolName).add(new Object[] {eachRow[1], eachRow[2]});
            }
            List<Map<String, Double>> graphData = new ArrayList<>();
            List<String> seriesNames = new ArrayList<>();
            for(Map.Entry<String, List<Object[]>> eachMemoryPool : allNonHeapMemoryDetails.entrySet())
            {
                seriesNames.add(eachMemoryPool.getKey());
                graphData.add(loadDataSetToHashMapForTimeSeries(eachMemoryPool.getValue(), "count"));
            }
            nonHeapMemoryDetails.put("series_names", seriesNames);
            nonHeapMemoryDetails.put("graph_data", graphData);
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch non-heap memory graph data", ex);
        }
        return nonHeapMemoryDetails;
    }

    /**
     * Returns four series in fixed order: live, daemon, peak and sleeping threads, or an empty
     * list on failure.
     */
    public static List<Map<String, Double>> getLiveandDaemonThreads(RequestInfo requestInfo) {
        try {
			/* Fetch the Live, Daemon, Peak and Sleeping Threads */
            String queryKey = "get.graphdata.threads.forins";
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            ArrayList<Object[]> liveDataList = new ArrayList<>(), daemonDataList = new ArrayList<>(), peakDataList = new ArrayList<>(), sleepingDataList = new ArrayList<>();    // liveThreadsList, daemonThreadsList, peakThreadsList, sleepingThreadsList
            // Each row is read as [time, live, daemon, peak, sleeping] and fanned out into four
            // [time, value] lists that share time points.
            for (Object[] eachRow : resultSet) {
                liveDataList.add(new Object[]{eachRow[0], eachRow[1]});
                daemonDataList.add(new Object[]{eachRow[0], eachRow[2]});
                peakDataList.add(new Object[]{eachRow[0], eachRow[3]});
                sleepingDataList.add(new Object[]{eachRow[0], eachRow[4]});
            }
            List<Map<String, Double>> mapsList = new ArrayList<>();    // map[0]-- liveThreadsMap , map[1]-- daemonThreadsMap, map[2]--peakThreadsMap, map[3]--sleepingThreadsMap
            mapsList.add(loadDataSetToHashMapForTimeSeries(liveDataList, "count"));
            mapsList.add(loadDataSetToHashMapForTimeSeries(daemonDataList, "count"));
            mapsList.add(loadDataSetToHashMapForTimeSeries(peakDataList, "count"));
            mapsList.add(loadDataSetToHashMapForTimeSeries(sleepingDataList, "count"));
            return mapsList;
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch threads graph data", ex);
            return new ArrayList<>();
        }
    }

    /**
     * Returns CPU time at index 0 and user time at index 1, both labelled "time", or an empty list
     * on failure.
     */
    public static List<Map<String, Double>> getCpuandUserTime(RequestInfo requestInfo) {
        try {
			/* Fetch the CPU and User Time */
            String queryKey = "get.graphdata.cpuandusertime.forins";
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = getQueryParamsForGCQueries(null, requestInfo);
            String query = constructQuery(queryKey, params, requestInfo, 2);
            List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            ArrayList<Object[]> cpuTimeDataList = new ArrayList<>(), userTimeDataList = new ArrayList<>();    // cpuTimeList, userTimeList
            // Each row is read as [time, cpuTime, userTime] and split into two [time, value]
            // lists.
            for (Object[] eachRow : resultSet) {
                cpuTimeDataList.add(new Object[]{eachRow[0], eachRow[1]});
                userTimeDataList.add(new Object[]{eachRow[0], eachRow[2]});
            }
            List<Map<String, Double>> mapsList = new ArrayList<>();    // map[0]-- cpuTimeMap , map[1]-- userTimeMap
            mapsList.add(loadDataSetToHashMapForTimeSeries(cpuTimeDataList, "time"));
            mapsList.add(loadDataSetToHashMapForTimeSeries(userTimeDataList, "time"));
            return mapsList;
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "Unable to fetch cpu and user time graph data", ex);
            return new ArrayList<>();
        }
    }

    /**
     * Builds the positional parameter array shared by most queries here. The slot order must match
     * the placeholders of the chosen query key.
     */
    public static Object[] getQueryParamsForGCQueries(String gcToLoad, RequestInfo requestInfo) {
        Long[] time = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = processParamsForApp(requestInfo);
        // A null or empty gcToLoad takes the shorter form, so queries without a collector
        // placeholder get one slot fewer.
        if (!StringUtils.isEmptyString(gcToLoad)) {
            // The nine slots are: render interval twice, a null at index 2 (the tableNameIndex
            // callers pass as 2), the resource parameter, the collector name, window start, window
            // end, and render interval twice more.
            return new Object[]{rInterval, rInterval, null, resIdParam, gcToLoad, time[0], time[1], rInterval, rInterval};
        }
        // The eight-slot form is identical except that the collector name is omitted, so the
        // window start moves to index 4.
        return new Object[]{rInterval, rInterval, null, resIdParam, time[0], time[1], rInterval, rInterval};
    }

    /**
     * Turns a query key into SQL by resolving partition tables for the request's time window and
     * the table type stored on its context. Callers must set the data table type on the
     * PartitionContext first.
     */
    public static String constructQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext();
        long uid = InsightUtilApi.getActualUserId();
        DataTableType cdtType = context.getDataTableType();
        // Lookup info is taken for RAW data of the current actual user id.
        String lookupInfo = cdtType.getLookupInfo(DataType.RAW, uid);
        Long[] time = requestInfo.getTimePair();
        // Both outcomes of the collector check call DefaultPartitionHandler.getTables with the
        // same context and window, so the tables depend only on the context and the two times.
        String[] tableNames = InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) ? DefaultPartitionHandler.getTables(context, time[0], time[1]) : DefaultPartitionHandler.getTables(context, time[0], time[1]);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
        // tableNameIndex tells the constructor which parameter slot corresponds to the table
        // names; every caller leaves that slot null.
        return qC.constructQuery(queryKey, tableNames, queryParams, tableNameIndex, null);
    }

    /**
     * Groups GC rows into series keyed by instance or by Total, each a map from ISO time to value.
     * Rows of any width other than 2 or 3 are ignored, and rows with a null value are skipped.
     */
    public static Map<String, HashMap<String, Double>> loadGCDataSetToHashMapForTimeSeries(List<Object[]> dataSet) {
        Map<String, HashMap<String, Double>> instanceDataMap = new HashMap<>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            if (data.length == 3) {
            	if(data[2] != null)	{
                // The time column goes through BigDecimal, so numeric types or numeric strings are
                // accepted and any fraction is dropped before the value is formatted as epoch
                // milliseconds.
                String collectionTime = local.format(new BigDecimal(data[0].toString()).longValue());
                Double value = StringUtils.getAsDouble(data[2].toString());
                // In three-column rows [time, key, value], the key's string form names the series,
                // and a repeated time for the same key overwrites the earlier value.
                if (instanceDataMap.containsKey(data[1].toString())) {
                    instanceDataMap.get(data[1].toString()).put(collectionTime, value);
                } else {
                    HashMap<String, Double> dataSetHM = new HashMap<>();
                    dataSetHM.put(collectionTime, value);
                    instanceDataMap.put(data[1].toString(), dataSetHM);
                }
            }
            } else if (data.length == 2) {
            	if(data[1] != null)	{
                String collectionTime = local.format(new BigDecimal(data[0].toString()).longValue());
                Double value = StringUtils.getAsDouble(data[1].toString());
                // Two-column rows [time, value] carry no key, so they all go to the Total series.
                if (instanceDataMap.containsKey(APMInsightAPIConstants.COMMON_DATA_KEYS.Total.name())) {
                    instanceDataMap.get(APMInsightAPIConstants.COMMON_DATA_KEYS.Total.name()).put(collectionTime, value);
                } else {
                    HashMap<String, Double> dataSetHM = new HashMap<>();
                    dataSetHM.put(collectionTime, value);
                    instanceDataMap.put(APMInsightAPIConstants.COMMON_DATA_KEYS.Total.name(), dataSetHM);
                }
            }
            }
        }
        // Total is dropped when at most one other series exists. For example, {"7", Total} has
        // size 2 and loses Total, and {Total} alone becomes empty, while {"7", "8", Total} keeps
        // it.
        if (instanceDataMap.size() <= 2 && instanceDataMap.containsKey(APMInsightAPIConstants.COMMON_DATA_KEYS.Total.name())) {
            instanceDataMap.remove(APMInsightAPIConstants.COMMON_DATA_KEYS.Total.name());
        }
        APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched data for plotting GC graph is {0}",new Object[]{instanceDataMap});
        return instanceDataMap;
    }

    /**
     * Turns grouped series into a list and writes a display label for each into instanceNames at
     * the same index. The caller must size the array for every instance plus Total, and the Total
     * entry is removed from the passed-in map.
     */
    public static List<Map<String, Double>> getMapList(Map<String, HashMap<String, Double>> instanceDataMap, String[] instanceNames) {
        List<Map<String, Double>> mapsList = new ArrayList<>();
        // Total is taken out first so that the loop sees only instance keys and Total can be
        // appended last.
        HashMap<String, Double> totalData = instanceDataMap.keySet().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.Total.name()) ? instanceDataMap.remove(APMInsightAPIConstants.COMMON_DATA_KEYS.Total.name()) : null;
        if (instanceDataMap != null && !instanceDataMap.isEmpty()) {
            // The port-number setting is read once, from the agent config of the first key, and is
            // applied to every instance in the map. Each key must parse as an instance id.
            Boolean showInstancePortNumber = APMInsightDBUtil.getAgentConfigForInstanceId(StringUtils.getAsLong(instanceDataMap.keySet().iterator().next())).isShowInstancePortNumber();
            for (String instance : instanceDataMap.keySet()) {
                try {
                    InstanceInfo insInfo = APMInsightDBUtil.getInstanceInfoForInsId(StringUtils.getAsLong(instance));
                    // Labels are written at mapsList.size() before adding, so an instance whose
                    // lookup throws is skipped without leaving a hole in either the labels or the
                    // list.
                    instanceNames[mapsList.size()] = showInstancePortNumber ? insInfo.getInstanceName() : insInfo.getHost();
                    mapsList.add(instanceDataMap.get(instance));
                } catch (Exception ex) {
                    APMInsightLogger.getClientLogger().log(Level.INFO, "Exception in getting Instance name for ID " + instance, ex);
                }
            }
            // An empty or absent Total series is left out, so the Total label appears only when
            // there is Total data to go with it.
            if (totalData != null && !totalData.isEmpty()) {
                instanceNames[mapsList.size()] = APMInsightAPIConstants.COMMON_DATA_KEYS.Total.name();
                mapsList.add(totalData);
            }
        }
        return mapsList;
    }

}
