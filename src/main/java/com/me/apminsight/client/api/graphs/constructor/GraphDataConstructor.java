/*
 * Builds chart JSON for line and split-up charts from maps keyed by ISO time or by label.
 * setTimeWindow must be called first for time-series charts to be padded with every bucket of the
 * window; without it only times that have data appear. Every chart variant funnels into getChart,
 * which wraps the rows and puts one legend and one unit per series. Time-series rows are built
 * from the sorted union of all series' times, with one column per series in list order.
 */
package com.me.apminsight.client.api.graphs.constructor;

import com.manageengine.apminsight.common.APMInsightConstants;
import com.manageengine.apminsight.server.I18NHandlerApi;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builds charts as {"0": {"<graph type>graph": {"chart_data": rows}}, "legends": [...], "units":
 * [...]}, the graph type's name lowercased (for example "memorygraph"), with one unit per legend.
 * A time-series row is [ISO time, one value per series], null where a series has no value, and
 * the rows cover every render-interval bucket of the time window once any series has data.
 */
public class GraphDataConstructor implements GraphInterface
{

    /**
     * Stays null until setTimeWindow runs, which turns off bucket padding.
     */
    private Long[] timePair;

    private long renderInterval;

    public void setTimeWindow(RequestInfo requestInfo)
    {
        this.timePair = requestInfo.getTimePair();
        this.renderInterval = requestInfo.getRenderInterval();
    }

    public JSONObject getLineChart(Map<String, Double> valuesArray, GraphInterface.GraphType graphType) throws Exception
    {
        // A single series is charted under the graph type's own legend name.
        return getMultilineChart(Collections.singletonList(valuesArray), Collections.singletonList(graphType.getLegendName()), graphType);
    }

    public JSONObject getLineChartCassandra(Map<String, Double> valuesArray, GraphInterface.GraphType graphType) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The series names may hold more slots than there are series; the unused ones at the end are
     * left out.
     */
    public JSONObject getMultilineChart(List<Map<String, Double>> valuesArray, String[] seriesKeys, GraphInterface.GraphType graphType) throws Exception
    {
        // If there are fewer names than series, the legends list is shorter than each row's value
        // columns.
        return getMultilineChart(valuesArray, Arrays.asList(seriesKeys).subList(0, Math.min(seriesKeys.length, valuesArray.size())), graphType);
    }

    public JSONObject getMultilineChart(List<Map<String, Double>> valuesArray, String[] seriesKeys, GraphInterface.GraphType graphType, String labelToSkip) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getMultilineChartCassandra(List<Map<String, Double>> valuesArray, List<String> seriesKeys, GraphInterface.GraphType graphType) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getMultilineChart(List<Map<String, Double>> valuesArray, List<String> seriesKeys, GraphInterface.GraphType graphType) throws Exception
    {
        // The sorted set merges times from all series, so a time present in several series yields
        // one row.
        TreeSet<String> times = new TreeSet<>();
        for (Map<String, Double> series : valuesArray)
        {
            times.addAll(series.keySet());
        }
        // ISO times in UTC sort as text in time order.
        if (!times.isEmpty() && timePair != null && renderInterval > 0)
        {
            SimpleDateFormat iso = I18NHandlerApi.getISOFormatter();
            // renderInterval is scaled by the Minute unit's value to get the bucket width.
            long step = renderInterval * APMInsightConstants.ApmTimeUnit.Minute.getValue();
            // The first bucket is floored to a multiple of step; for example step 300000 with a
            // start of 1000000 begins at 900000. Padding lines up with data only when the data
            // keys fall on these same bucket times.
            for (long time = timePair[0] / step * step; time <= timePair[1]; time += step)
            {
                times.add(iso.format(time));
            }
        }
        JSONArray rows = new JSONArray();
        for (String time : times)
        {
            JSONArray row = new JSONArray();
            row.add(time);
            for (Map<String, Double> series : valuesArray)
            {
                // Series without a value at this time add null, so each column stays aligned with
                // its legend.
                row.add(series.get(time));
            }
            rows.add(row);
        }
        return getChart(rows, seriesKeys, graphType);
    }

    public JSONObject getMultilineChart(List<Map<String, Double>> valuesArray, List<String> seriesKeys, GraphInterface.GraphType graphType, JSONArray markings) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getMultiAreaChart(List<Map<String, Double>> valuesArray, String[] seriesKeys, GraphInterface.GraphType graphType, Map<String, Double> seriesTotal) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getMultilineChart(JSONArray rowsArray, List<String> seriesKeys, String selectedParam, List<String> rowKeys) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getlineWithBarChart(List<Map<String, Double>> valuesArray, List<GraphInterface.GraphType> graphType) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    /**
     * One row [name, value] for each entry, in the map's order.
     */
    public JSONObject getSplitupChart(Map<String, Double> splitupData, GraphInterface.GraphType graphType) throws Exception
    {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, Double> entry : splitupData.entrySet())
        {
            JSONArray row = new JSONArray();
            row.add(entry.getKey());
            row.add(entry.getValue());
            rows.add(row);
        }
        // Each row is [label, value] and the chart has a single legend, so labels act as the x
        // values.
        return getChart(rows, Collections.singletonList(graphType.getLegendName()), graphType);
    }

    public JSONObject getSplitupChartWithDrillDown(List<Object[]> responsedata, Map parameterData, ResourceType resourceType) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getSunBurstChart(List<Map<String, Double>> sunBurstData, List<String> seriesKey) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getlineWithBarChartCassandra(List<Map<String, Double>> valuesArray, List<GraphInterface.GraphType> graphType) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getHistoChart(List<ArrayList<Object>> rows, GraphInterface.GraphType graphType, String seriesNames[]) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public JSONObject getDonutChart(List<ArrayList<Object>> rows, GraphInterface.GraphType graphType) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    private JSONObject getChart(JSONArray rows, List<String> legends, GraphInterface.GraphType graphType)
    {
        JSONObject chartData = new JSONObject();
        chartData.put("chart_data", rows);
        JSONObject graph = new JSONObject();
        // For example a graph type named MEMORY gives the key "memorygraph".
        graph.put(graphType.name().toLowerCase() + "graph", chartData);
        List<String> units = new ArrayList<>();
        for (int i = 0; i < legends.size(); i++)
        {
            // Every legend gets the graph type's unit, so all series share one unit.
            units.add(graphType.getUnits());
        }
        JSONObject chart = new JSONObject();
        chart.put("0", graph);
        // Legends are copied into a new list, so the subList views made above do not end up in the
        // JSON.
        chart.put("legends", new ArrayList<>(legends));
        chart.put("units", units);
        return chart;
    }

}
