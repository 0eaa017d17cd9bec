/*
 * Declares the contract for chart builders that turn value maps, row lists or JSON rows into a
 * JSONObject chart description, along with fixed label arrays and the GraphType enum. Most
 * builders take a GraphType to choose a legend name and unit. GraphType pairs each constant with a
 * legend label and a unit string taken from I18NHandlerApi.getString when the enum initializes, so
 * units are resolved once and shared by every caller.
 */
package com.me.apminsight.client.api.graphs.constructor;

import com.manageengine.apminsight.server.I18NHandlerApi;
import com.manageengine.apminsight.server.dao.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface GraphInterface
{

    public JSONObject getLineChart(Map<String, Double> valuesArray, GraphInterface.GraphType graphType) throws Exception;

    public JSONObject getLineChartCassandra(Map<String, Double> valuesArray, GraphInterface.GraphType graphType) throws Exception;

    /**
     * The getMultilineChart overloads differ in whether series keys arrive as an array or a List,
     * and in the extra labelToSkip or markings argument. The JSONArray overload further down takes
     * rows, a selected parameter and row keys instead of value maps.
     */
    public JSONObject getMultilineChart(List<Map<String, Double>> valuesArray, String[] seriesKeys, GraphInterface.GraphType graphType) throws Exception;

    public JSONObject getMultilineChart(List<Map<String, Double>> valuesArray, String[] seriesKeys, GraphInterface.GraphType graphType, String labelToSkip) throws Exception;

    public JSONObject getMultilineChartCassandra(List<Map<String, Double>> valuesArray, List<String> seriesKeys, GraphInterface.GraphType graphType) throws Exception;

    public JSONObject getMultilineChart(List<Map<String, Double>> valuesArray, List<String> seriesKeys, GraphInterface.GraphType graphType) throws Exception;

    public JSONObject getMultilineChart(List<Map<String, Double>> valuesArray, List<String> seriesKeys, GraphInterface.GraphType graphType, JSONArray markings) throws Exception;

    public JSONObject getMultiAreaChart(List<Map<String, Double>> valuesArray, String[] seriesKeys, GraphInterface.GraphType graphType, Map<String, Double> seriesTotal) throws Exception;

    public JSONObject getMultilineChart(JSONArray rowsArray, List<String> seriesKeys, String selectedParam, List<String> rowKeys) throws Exception;

    /**
     * Takes a list of GraphType values rather than a single one, as getlineWithBarChartCassandra
     * does.
     */
    public JSONObject getlineWithBarChart(List<Map<String, Double>> valuesArray, List<GraphInterface.GraphType> graphType) throws Exception;

    public JSONObject getSplitupChart(Map<String, Double> splitupData, GraphInterface.GraphType graphType) throws Exception;

    public JSONObject getSplitupChartWithDrillDown(List<Object[]> responsedata, Map parameterData, ResourceType resourceType) throws Exception;

    public JSONObject getSunBurstChart(List<Map<String, Double>> sunBurstData, List<String> seriesKey) throws Exception;

    public JSONObject getlineWithBarChartCassandra(List<Map<String, Double>> valuesArray, List<GraphInterface.GraphType> graphType) throws Exception;

    public JSONObject getHistoChart(List<ArrayList<Object>> rows, GraphInterface.GraphType graphType, String seriesNames[]) throws Exception;

    public JSONObject getDonutChart(List<ArrayList<Object>> rows, GraphInterface.GraphType graphType) throws Exception;

    /**
     * Interface fields are implicitly public static final, so these label arrays are shared
     * constants with one string per series label.
     */
    public static final String DBOPN_SERIES[] = {"select", "insert", "update", "delete"};

    public static final String MEM_NONHEAP_SERIES[] = {"Codecache", "Perm", "Permro", "Permrw"};

    public static final String MEM_HEAP_SERIES[] = {"Eden", "Survivor", "Tenured"};

    public static final String THREAD_APP_SERIES[] = {"live", "daemon", "peak", "sleeping"};

    public static final String THREAD_DEV_SERIES[] = {"cputime", "usertime"};

    public static final String CLASS_SERIES[] = {"Loaded", "Unloaded"};

    public static final String EXC_SERIES[] = {"Warning", "Fatal"};

    public static final String HTTP_SERIES[] = {"Bytes In", "Bytes Out"};

    public static final String VULNERABILITY_SERIES[] = {"Critical", "High", "Medium", "Low"};

    /**
     * Each constant is built once when the enum class initializes, so I18NHandlerApi must be
     * usable before GraphType is first touched. An exception thrown from getString there surfaces
     * as an initialization error for the whole enum.
     */
    public enum GraphType
    {

        /**
         * Legend names are not unique: TXNTHROUGHPUT and DBTHROUGHPUT both read "Throughput", and
         * COLLECTIONCOUNT and COUNTDONUT both read "Count", so a constant cannot be recovered from
         * its legend. The second argument is the key passed to getString.
         */
        APDEX("Apdex Score", ""),
        RESPONSETIME("ResponseTime", "apminsight.units.ms"),
        AVGRESPONSETIME("Avg. Response Time", "apminsight.units.ms"),
        TXNTHROUGHPUT("Throughput", "apminsight.units.rpm"),
        DBTHROUGHPUT("Throughput", "apminsight.units.cpm"),
        TIMESPENT("Time Spent", "apminsight.units.ms"),
        DATATHROUGHPUT("DataThroughPut", "apminsight.units.mb"),
        COLLECTIONCOUNT("Count", ""),
        FAILEDCOUNT("Total Failed Count", ""),
        USAGE("Usage", "apminsight.units.percent"),
        MEMORY("Memory", "apminsight.units.mb"),
        SPILITUP("Splitup", ""),
        SUNBURST("SunBurst", ""),
        PARAMVALUESTOTAL("Total", ""),
        PARAMVALUESAVG("Average", ""),
        RATE("Rate", "apminsight.units.percent"),
        REQUESTCOUNT("Total Request count", ""),
        ERRORHISTO("Total count vs Error Count", ""),
        COUNTDONUT("Count", ""),
        AVGRTDONUT("Avg Duration", ""),
        ERRORDONUT("Error Percentage", ""),
        ELEMENTSIZE("Element Size", ""),
        RESPONSETIMESPLITUP("Splitup", "apminsight.units.ms");
        private String legendName;

        private String units;

        private GraphType(String legendName, String units)
        {
            this.legendName = legendName;
            // Stores the value getString returns for the key, not the key itself, so getUnits
            // yields that looked-up string.
            this.units = I18NHandlerApi.getString(units);
        }

        public String getLegendName()
        {
            return this.legendName;
        }

        public String getUnits()
        {
            return this.units;
        }

        /**
         * Enum constants are single shared instances, so this changes the units every caller sees
         * for that constant, not a per-chart copy. The new value is again passed through
         * getString.
         */
        public void setUnits(String unit)
        {
            this.units = I18NHandlerApi.getString(unit);
        }
    }

}
