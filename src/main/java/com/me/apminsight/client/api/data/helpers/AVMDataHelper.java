/*
 * Builds the JSON payloads of a vulnerability dashboard: severity counts for a top band, top-ten
 * lists of libraries and applications, status and activity charts, and list and detail views for
 * libraries, CVEs, applications and instances. The data-fetching methods pull raw rows from
 * ApplogsQueryAPI queries built from named SQLQueryAPI templates, from APMInsightDBUtil and from
 * AVMUtilApi. They join those rows through maps keyed by dependency, CVE or application id, then
 * shape the result with the private item builders. Severity counts travel as int arrays ordered
 * critical, high, medium, low, produced by sumSeverityType or parseSeverityObj and summed per
 * entity. Every method is static and no field is kept, so calls need no order. Each data-fetching
 * method catches any Exception, logs it and returns whatever it had built by then.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.APMInsightConstants.ApmTimeUnit;
import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.framework.applogs.ApplogsQueryAPI;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.APMInsightConstants;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.avm.AVMUtilApi;
import com.manageengine.apminsight.server.dao.InstanceInfo;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AVMDataHelper extends BaseDataHelper {

    // function to sum the severity type
    public static int[] sumSeverityType(JSONArray topHits)
    {
        // Adds up the counts of one query row's tophits array into [critical, high, medium, low].
        // Each entry's "source" picks the bucket and its "field value" is parsed as an int.
        // Sources outside the four names are skipped, so entries critical_cve_count 2,
        // low_severity_cve_count 5 and some other source 9 give [2, 0, 0, 5]. A non-numeric field
        // value throws NumberFormatException, and a null array or missing key throws
        // NullPointerException; each caller here catches these in its own catch block.
        int critical = 0;
        int high = 0;
        int medium = 0;
        int low = 0;

        for(Object top : topHits)
        {
            JSONObject topObj = (JSONObject) top;
            switch(topObj.get("source").toString())
            {
                case "critical_cve_count"        : critical += Integer.parseInt(topObj.get("field value").toString());
                                                   break;
                case "high_severity_cve_count"   : high += Integer.parseInt(topObj.get("field value").toString());
                                                   break;
                case "medium_severity_cve_count" : medium += Integer.parseInt(topObj.get("field value").toString());
                                                   break;
                case "low_severity_cve_count"    : low += Integer.parseInt(topObj.get("field value").toString());
                                                   break;
            }
        }

        return new int[]{critical,high,medium,low};
    }
    /**
     * Builds one top-band cell of width, label and value. The value is stored as given, so a null
     * lookup in the caller ends up as a null value rather than the "-" placeholder that
     * createVulCountTopBandItem substitutes.
     */
    private static JSONObject createTopBandItem(String width, String label, Object value) {
        JSONObject obj = new JSONObject();
        obj.put("width", width);
        obj.put("label", label);
        obj.put("value", value);
        return obj;
    }

     /**
      * Returns the name of the most severe bucket whose count is above zero, checking critical
      * first. Counts (0, 3, 7, 1) therefore give "high" even though medium is larger. Zero and
      * negative counts are treated alike, and when no count is positive the empty string set at
      * the start is returned.
      */
     private static String getSeverity(int critical, int high, int medium, int low)
    {
        String severity = "";
        if(critical > 0)
        {
            severity = APMInsightConstants.AVM_SEVERITY_TYPE.critical.name();
        }
        else if(high > 0)
        {
            severity = APMInsightConstants.AVM_SEVERITY_TYPE.high.name();
        }
        else if(medium > 0)
        {
            severity = APMInsightConstants.AVM_SEVERITY_TYPE.medium.name();
        }
        else if(low > 0)
        {
            severity = APMInsightConstants.AVM_SEVERITY_TYPE.low.name();
        }
        return severity;
    }
    /**
     * Turns a severity-count object into a single display label: parseSeverityObj reads the four
     * counts, the int overload picks the top non-zero one and capitalize formats it. For example,
     * {"critical":"0","high":"4"} becomes "High". Any exception on the way is logged and the label
     * stays empty.
     */
    private static String getSeverity(JSONObject sevObj)
    {
        String severity = "";
        int[] severityCounts;
        try {
              severityCounts = parseSeverityObj(sevObj);
              severity = getSeverity(severityCounts[0], severityCounts[1], severityCounts[2], severityCounts[3]);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while parsing severity object.", e);
        }
        return capitalize(severity);
    }

    /**
     * Reads the four counts from an object keyed by the severity enum names into an array ordered
     * critical, high, medium, low. A null object yields [0, 0, 0, 0], which lets callers pass
     * severityCount.get(id) for an id the map lacks.
     */
    private static int[] parseSeverityObj(JSONObject sevObj) {
        int[] severity = new int[4];
        if (sevObj == null) return severity;
        // Extract values with default 0 if missing
        severity[0] = safeParseInt(sevObj.getOrDefault(APMInsightConstants.AVM_SEVERITY_TYPE.critical.name(), "0"));
        severity[1] = safeParseInt(sevObj.getOrDefault(APMInsightConstants.AVM_SEVERITY_TYPE.high.name(), "0"));
        severity[2] = safeParseInt(sevObj.getOrDefault(APMInsightConstants.AVM_SEVERITY_TYPE.medium.name(), "0"));
        severity[3] = safeParseInt(sevObj.getOrDefault(APMInsightConstants.AVM_SEVERITY_TYPE.low.name(), "0"));
        return severity;
    }

    /**
     * Parses any value through its trimmed string form, so Integer 3, "3" and " 3 " all give 3.
     * Null gives 0 without a log line. Text that is not an int, such as "3.5", is logged as a
     * warning and also gives 0, so one bad count never aborts a whole sum.
     */
    private static int safeParseInt(Object value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Invalid integer value: "+value, e);
            return 0;
        }
    }


    /**
     * Upper-cases the first character and lower-cases the rest, so "CRITICAL" becomes "Critical"
     * and "jackson-Databind" becomes "Jackson-databind". Null and empty input are returned as they
     * are. Several library names shown by this class pass through here, so any casing after their
     * first character is lost.
     */
    public static String capitalize(String str)
    {
        if(str == null || str.isEmpty())
        {
            return str;
        }

        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    //function to get the top band item for vulnerability count
    private static JSONObject createVulCountTopBandItem(String label, Object value,Object rawData,String severityType)
    {
        // Builds one cell of the vulnerability count band at a fixed 20% width, so the five cells
        // made by getVulCountTopBand fill the row. value is stored as text and raw_data keeps the
        // number. A null for either is replaced by "-", which is how the no-data band shows dashes
        // in every cell. severityType is stored under severity, and is empty for the total cell.
        JSONObject obj = new JSONObject();
        obj.put("unit", "");
        obj.put("width", "20%");
        obj.put("label", label);
        obj.put("value", value!=null? value.toString():"-");
        obj.put("raw_data", rawData!=null? rawData:"-");
        obj.put("base_unit", "");
        obj.put("severity", severityType);
        return obj;
    }

    //fuction to get the jsonArray for vulnerability count
    private static JSONArray createVulCountTopBandArray(String[] labels, int[] values, String[] severityTypes) {
        // Pairs labels[i], values[i] and severityTypes[i] by index, so all three arrays must be at
        // least as long as labels. With values null, every cell gets the "-" placeholder. With
        // values [3, 1, 0, 4, 8], the first cell holds value "3" and raw_data 3.
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < labels.length; i++) {
            if(values!= null)
            {
                jsonArr.add(createVulCountTopBandItem(labels[i], ""+values[i], values[i],severityTypes[i]));
            }
            else
            {
                jsonArr.add(createVulCountTopBandItem(labels[i], null, null, severityTypes[i]));
            }

        }
        return jsonArr;
    }

    /**
     * Same as the three-argument form with status included. The CVE views use this form, while the
     * library and application views call the other one with false.
     */
    private static void copyEntityDetails(JSONObject entityDetails,JSONObject tempObj)
    {
        copyEntityDetails(entityDetails,tempObj, true);
    }

    /**
     * Copies last_modified, detected_on and age_in_days, plus status when statusNeeded, from an
     * entity-details object into tempObj. Reads use the enum name() strings, while writes use the
     * enum constants themselves as keys, so later code must read tempObj with the constant.
     * Missing fields are copied as null. Any exception is logged, and the fields already copied
     * stay in place.
     */
    private static void copyEntityDetails(JSONObject entityDetails,JSONObject tempObj,boolean statusNeeded)
    {
        try
        {
            tempObj.put(APMInsightConstants.AVM_CLIENT_KEYS.last_modified,entityDetails.get(APMInsightConstants.AVM_CLIENT_KEYS.last_modified.name()));
            tempObj.put(APMInsightConstants.AVM_CLIENT_KEYS.detected_on,entityDetails.get(APMInsightConstants.AVM_CLIENT_KEYS.detected_on.name()));
            tempObj.put(APMInsightConstants.AVM_CLIENT_KEYS.age_in_days,entityDetails.get(APMInsightConstants.AVM_CLIENT_KEYS.age_in_days.name()));
            if (statusNeeded)
            {
                tempObj.put(APMInsightConstants.AVM_CLIENT_KEYS.status, entityDetails.get(APMInsightConstants.AVM_CLIENT_KEYS.status.name()));
            }

        } catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while copying entity details.", e);
        }

    }


    // this function is used to get Vulnerability data of the top band from applogs api
    public static JSONObject getVulCountTopBand(RequestInfo requestInfo) {
        // Sums the severity counts of every dependency row the query returns, then adds a fifth
        // total cell. For one row giving critical 2 and high 1 and another giving critical 1 and
        // low 4, the band holds 3, 1, 0, 4 and 8. A result with no "values" key still yields the
        // five cells filled with "-". An exception, such as a bad count in one row, leaves the
        // returned object without any top_band entry.
        JSONObject vulObject = new JSONObject();
        try {
           
            Long[] timeWindow = requestInfo.getTimePair();
            String indexName = "s247apmavmdependencies";
            Object[] queryParams = new Object[] {indexName};
            // The named template takes the index name as its single parameter.
            // getMostVulnerableLibrary uses the same template and arguments, so both methods read
            // the same per-dependency rows.
            String query = SQLQueryAPI.getSQLString("avm.get.total.vulnerability.count",queryParams).trim();
            JSONObject totalVulCount = ApplogsQueryAPI.executeVulnerablityCountQuery(query,timeWindow,"1-1000");

            // The five labels line up by index with severity_type and with value_count, the last
            // one being the total, which is why severity_type ends with an empty name.
            String[] labels = new String[]{"monitor.status.critical","practice.severity.high","rum.analytics.medium","practice.severity.low", "global.total"};
            String[] severity_type = new String[]{ APMInsightConstants.AVM_SEVERITY_TYPE.critical.name(),
                                                   APMInsightConstants.AVM_SEVERITY_TYPE.high.name(),
                                                   APMInsightConstants.AVM_SEVERITY_TYPE.medium.name(),
                                                   APMInsightConstants.AVM_SEVERITY_TYPE.low.name(),
                                                   ""
                                                };
            int[] value_count = null;

            int critical = 0;
            int high = 0;
            int medium = 0;
            int low = 0;

            if(totalVulCount != null && totalVulCount.containsKey("values"))
            {
                JSONArray values = (JSONArray) totalVulCount.get("values");
                for(Object obj : values)
                {
                    JSONObject depObj = (JSONObject) obj;
                    JSONArray tophits = (JSONArray) depObj.get("tophits(source)");
                    int[] severityCount = sumSeverityType(tophits);
                    critical += severityCount[0];
                    high += severityCount[1];
                    medium += severityCount[2];
                    low += severityCount[3];
                }
                int total=critical+high+medium+low;
                value_count = new int[]{critical,high,medium,low,total};
                vulObject.put(APMInsightConstants.AVM_CLIENT_KEYS.top_band, createVulCountTopBandArray(labels, value_count, severity_type));
            }
            else
            {
                vulObject.put(APMInsightConstants.AVM_CLIENT_KEYS.top_band, createVulCountTopBandArray(labels, null, severity_type));
            }

         } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching vulnerability count for top band from applogs.", e);
        }

        return vulObject;
    }

    /**
     * Ranks dependencies by total vulnerability count and returns at most ten library objects,
     * highest first. Counts are kept per dependency_id, and a repeated id replaces the earlier row
     * instead of adding to it. The library object from AVMUtilApi.getDependencyObject is edited in
     * place: product, vendor and version become one name, and the count split is attached. Ids
     * with no library data are skipped, so fewer than ten entries can come back.
     */
    public static Object getMostVulnerableLibrary(RequestInfo requestInfo)
    {
        JSONArray libObj = new JSONArray();
        try
        {
            Long[] timeWindow = requestInfo.getTimePair();
            String indexName = "s247apmavmdependencies";
            Object[] queryParams = new Object[] {indexName};
            String query = SQLQueryAPI.getSQLString("avm.get.total.vulnerability.count",queryParams).trim();
            JSONObject totalVulCount = ApplogsQueryAPI.executeVulnerablityCountQuery(query,timeWindow, "1-1000");
            Set<String> dependencyIds = new HashSet<>();
            Map<String, JSONObject> countObj = new HashMap<>();
            Map<String, Integer> libTotalCountMap = new HashMap<>();

            if(totalVulCount != null && totalVulCount.containsKey("values"))
            {
                JSONArray values = (JSONArray) totalVulCount.get("values");
                for(Object obj : values)
                {
                    JSONObject countData = new JSONObject();
                    JSONObject depObj = (JSONObject) obj;
                    String dependencyId = depObj.get("dependency_id").toString();
                    JSONArray tophits = (JSONArray) depObj.get("tophits(source)");
                    int critical = 0;
                    int high = 0;
                    int medium = 0;
                    int low = 0;
                    int[] severityCount = sumSeverityType(tophits);
                    critical += severityCount[0];
                    high += severityCount[1];
                    medium += severityCount[2];
                    low += severityCount[3];
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.critical,critical);
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.high,high);
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.medium,medium);
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.low,low);
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.total_count,critical+high+medium+low);
                    countObj.put(dependencyId,countData);
                    libTotalCountMap.put(dependencyId,critical+high+medium+low);
                }

                // Sorting is descending by total, and the LinkedHashMap keeps that order. Entries
                // with equal totals stay in the HashMap's iteration order, so which of several
                // equal totals makes the top ten is not fixed by this code.
                Map<String, Integer> sortedCount = libTotalCountMap.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new
                    ));
                // The LinkedHashSet keeps the ranked order, which the output loop below follows.
                dependencyIds = sortedCount.keySet().stream().limit(10)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
                Map<String, JSONObject> libNames = AVMUtilApi.getDependencyObject(dependencyIds);

                for(String depId : dependencyIds)
                {
                    // An empty object, whether from the default or from the lookup itself, means
                    // no library data, and the id is dropped from the output.
                    JSONObject libData = libNames.getOrDefault(depId, new JSONObject());
                    if(libData.isEmpty())
                    {
                        continue;
                    }
                    // The display name is the capitalized product, a hyphen and the raw version,
                    // so product "foo" with version "1.2" gives "Foo-1.2". A missing product
                    // throws here, and the outer catch then returns the list built so far.
                    libData.put(APMInsightConstants.AVM_CLIENT_KEYS.name, capitalize(libData.get(APMInsightConstants.AVM_LIBRARY_KEYS.product.name()).toString()) + "-" + libData.get(APMInsightConstants.AVM_LIBRARY_KEYS.version.name()));
                    libData.remove(APMInsightConstants.AVM_LIBRARY_KEYS.product.name());
                    libData.remove(APMInsightConstants.AVM_LIBRARY_KEYS.vendor.name());
                    libData.remove(APMInsightConstants.AVM_LIBRARY_KEYS.version.name());
                    libData.put(APMInsightConstants.AVM_LIBRARY_KEYS.lib_id, depId);
                    JSONObject tempObj = countObj.get(depId);
                    if(tempObj != null)
                    {
                        // total_count is moved out of the split into count, so severity_split
                        // carries only the four severity counts, keyed by the severity enum
                        // constants.
                        Object total_count = tempObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.total_count);
                        tempObj.remove(APMInsightConstants.AVM_SEVERITY_TYPE.total_count);
                        libData.put(APMInsightConstants.AVM_SEVERITY_TYPE.count, total_count);
                        libData.put(APMInsightConstants.AVM_CLIENT_KEYS.severity_split, tempObj);
                    }
                    libObj.add(libData);
                }
            }
        }
        catch(Exception e)
        {
             APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching most vulnerable library (getMostVulnerableLibrary).", e);
        }
        return libObj;
    }



    /**
     * Works like getMostVulnerableLibrary but per application. A different template returns one
     * row per application_id, and all the dependency rows nested in that row are summed into one
     * count set per app. The ten highest totals are kept in order, and names come from
     * APMInsightDBUtil.getApplicationNames keyed by the id's string form. Unlike the library list,
     * an app with no name is still added, with a null name.
     */
    public static Object getMostVulnerableApps(RequestInfo requestInfo)
    {
        List<JSONObject> appArr = new ArrayList<>();
        try
        {
            Long[] timeWindow = requestInfo.getTimePair();
            String indexName = "s247apmavmdependencies";
            Object[] queryParams = new Object[] {indexName};
            String query = SQLQueryAPI.getSQLString("avm.get.app.vulnerability.count",queryParams).trim();
            JSONObject appVulCount = ApplogsQueryAPI.executeVulnerablityCountQuery(query,timeWindow, "1-1000");
            List<Long> appIds = new ArrayList<>();

            if(appVulCount != null && appVulCount.containsKey("values"))
            {
                JSONArray values = (JSONArray) appVulCount.get("values");
                Map<Long, JSONObject> countObj = new HashMap<>();
                Map<Long, Integer> appTotalCountMap = new HashMap<>();
                for(Object obj : values)
                {
                    JSONObject countData = new JSONObject();
                    JSONObject appObj = (JSONObject) obj;
                    // application_id must parse as a long. Any other value throws, and because
                    // appArr is filled only after the ranking, the method then returns an empty
                    // list.
                    Long appId = Long.parseLong(appObj.get("application_id").toString());
                    int critical =0;
                    int high =0;
                    int medium =0;
                    int low =0;
                    // Each application row nests its dependency rows under "Value(s)", each with
                    // its own tophits array, so an app's counts are the sum over all its
                    // dependency rows.
                    JSONArray depArr = (JSONArray) appObj.get("Value(s)");
                    for(Object dep : depArr)
                    {
                        JSONObject depObj = (JSONObject) dep;
                        JSONArray tophits = (JSONArray) depObj.get("tophits(source)");
                        int[] severityCount = sumSeverityType(tophits);
                        critical = critical + severityCount[0];
                        high = high + severityCount[1];
                        medium = medium + severityCount[2];
                        low = low + severityCount[3];
                    }
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.critical,critical);
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.high,high);
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.medium,medium);
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.low,low);
                    countData.put(APMInsightConstants.AVM_SEVERITY_TYPE.total_count,critical+high+medium+low);
                    countObj.put(appId,countData);
                    appTotalCountMap.put(appId,critical+high+medium+low);
                }
                // Ranked as in getMostVulnerableLibrary: descending total, with ties in HashMap
                // iteration order, and then the first ten ids are kept.
                Map<Long, Integer> sortedCount = appTotalCountMap.entrySet().stream()
                    .sorted(Map.Entry.<Long, Integer>comparingByValue().reversed())
                    .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (e1, e2) -> e1,
                        LinkedHashMap::new
                    ));
                appIds = sortedCount.keySet().stream().limit(10).collect(Collectors.toList());
                JSONObject appNames = APMInsightDBUtil.getApplicationNames(appIds);

                for(Long appId : appIds)
                {
                    JSONObject appData = new JSONObject();
                    appData.put(APMInsightConstants.AVM_CLIENT_KEYS.name, appNames.get(appId.toString()));
                    appData.put(APMInsightConstants.AVM_CLIENT_KEYS.app_id, appId);
                    JSONObject tempObj = countObj.get(appId);
                    // Moves total_count into count as in the library ranking, leaving the four
                    // severity counts in severity_split.
                    if(tempObj != null)
                    {
                        Object total_count = tempObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.total_count);
                        tempObj.remove(APMInsightConstants.AVM_SEVERITY_TYPE.total_count);
                        appData.put(APMInsightConstants.AVM_SEVERITY_TYPE.count, total_count);
                        appData.put(APMInsightConstants.AVM_CLIENT_KEYS.severity_split, tempObj);
                    }
                    appArr.add(appData);
                }
            }
        }catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching getMostVulnerableApps.", e);
        }
        return appArr;
    }

    /**
     * Turns a status-to-count map from AVMUtilApi into chart data, where each key becomes a
     * [status, count] pair in the map's key order. The result has the shape {"0":
     * {"collectioncountdialgraph": {"chart_data": [...]}}, "legends": ["Count"], "keys":
     * ["Count"], "units": [""]}. Every entry of the result is put only after the loop, so a null
     * count or one that is not an int leaves the returned object empty.
     */
    public static JSONObject getVulnerabilityStatusCount(RequestInfo requestInfo)
    {
        JSONObject statusCountChart = new JSONObject();
        try
        {
            Long[] timeWindow = requestInfo.getTimePair();
            JSONArray chartDataArray = new JSONArray();
            JSONObject vulObj = AVMUtilApi.getVulnerabilityStatusCount(timeWindow);
            for(Object key : vulObj.keySet())
            {
                List<Object> chartDataList = new ArrayList<>();
                chartDataList.add(key);
                // String.valueOf followed by parseInt accepts either a number or numeric text, so
                // Integer 5 and "5" both give 5. A value beyond int range throws.
                chartDataList.add(Integer.parseInt(String.valueOf(vulObj.get(key))));
                chartDataArray.add(chartDataList);
            }
            
            JSONObject collectioncountdialgraph = new JSONObject();
            collectioncountdialgraph.put("chart_data", chartDataArray);
            JSONObject countData = new JSONObject();
            countData.put("collectioncountdialgraph", collectioncountdialgraph);
            statusCountChart.put("0", countData);
            List<String> legendsArray = new ArrayList<>();
            List<String> keysArray = new ArrayList<>();
            List<String> unitsArray = new ArrayList<>();
            legendsArray.add("Count");
            keysArray.add("Count");
            unitsArray.add("");
            statusCountChart.put("legends", legendsArray);
            statusCountChart.put("keys", keysArray);
            statusCountChart.put("units", unitsArray);
        }
        catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching vulnerability status count from cassandra.", e);
        }
        return statusCountChart;
    }
    /**
     * Lists the latest CVEs. A query over another index, with its own range argument, yields rows
     * whose "message" holds a CVE id and whose tophits include an "_zl_timestamp" entry. The ids
     * go to AVMUtilApi.getCVEDetails, and each returned CVE gets the timestamp recorded for its
     * id, or null when the query gave none.
     */
    public static Object getLatestCVEs(RequestInfo requestInfo)
    {
        JSONArray cveArray = new JSONArray();
        try
        {
            Long[] timeWindow = requestInfo.getTimePair();
            String indexName = "s247oneindex";
            Object[] queryParams = new Object[] {indexName};
            String query = SQLQueryAPI.getSQLString("avm.get.latest.vulnerability",queryParams).trim();
            JSONObject cveDetails = ApplogsQueryAPI.executeVulnerablityCountQuery(query,timeWindow, "1-100");
            Set<String> cveIds = new HashSet<>();
            Map<String, Object> cveTsMap = new HashMap<>();

            if(cveDetails != null && cveDetails.containsKey("values"))
            {
                JSONArray values = (JSONArray) cveDetails.get("values");
                for(Object obj : values)
                {
                    JSONObject cveObj = (JSONObject) obj;
                    // The CVE id is read from the row's message field. Repeated ids collapse in
                    // the set, and the map keeps the timestamp seen last for each id.
                    String cveId = cveObj.get("message").toString();
                    cveIds.add(cveId);
                    JSONArray tsObj = (JSONArray) cveObj.get("tophits(source)");
                    for(Object ts : tsObj)
                    {
                        JSONObject tsData = (JSONObject) ts;
                        if(tsData.get("source").toString().equals("_zl_timestamp"))
                        {
                            cveTsMap.put(cveId, tsData.get("field value"));
                        }
                    }
                }
            }
            // getCVEDetails is called even when the query returned no rows, with an empty id set.
            // cveArray is reassigned here, so an exception in the loop below returns the array
            // from getCVEDetails with only some entries stamped. An exception before this line
            // returns the initial empty array.
            cveArray = AVMUtilApi.getCVEDetails(cveIds);
            for(Object obj : cveArray)
            {
                JSONObject cveObj = (JSONObject) obj;
                String cveId = cveObj.get("cve_id").toString();
                cveObj.put("timestamp", cveTsMap.get(cveId));
            }
            return cveArray;
        }
        catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching cve details from applogs.", e);
        }
        return cveArray;
    }

    /**
     * Maps each feed row to message, timestamp and app_id, taken from the row's message,
     * _zl_timestamp and monitorid fields, in the order the query returns them. Missing fields
     * become null values, and no sorting or deduplication happens here.
     */
    public static Object getActivityFeed(RequestInfo requestInfo)
    {
        JSONArray activityFeed = new JSONArray();
        try
        {
            Long[] timeWindow = requestInfo.getTimePair();
            String indexName = "s247oneindex";
            Object[] queryParams = new Object[] {indexName};
            String query = SQLQueryAPI.getSQLString("avm.get.vulnerability.activity.feed",queryParams).trim();
            JSONObject feedDetails = ApplogsQueryAPI.executeVulnerablityCountQuery(query,timeWindow, "1-100");

            if(feedDetails != null && feedDetails.containsKey("values"))
            {
                JSONArray values = (JSONArray) feedDetails.get("values");
                for(Object obj : values)
                {
                    JSONObject feedsObj = new JSONObject();
                    JSONObject cveObj = (JSONObject) obj;
                    feedsObj.put(APMInsightConstants.AVM_APPLOGS_KEYS.message, cveObj.get("message"));
                    feedsObj.put(APMInsightConstants.AVM_APPLOGS_KEYS.timestamp, cveObj.get("_zl_timestamp"));
                    feedsObj.put(APMInsightConstants.AVM_CLIENT_KEYS.app_id, cveObj.get("monitorid"));
                    activityFeed.add(feedsObj);
                }
            }
        }
        catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching activity feed from applogs", e);
        }
        return activityFeed;
    }
 
     /**
     * function to get the vulnerable libraries of the time window
     * return: list of library objects with severity, impacted apps, detection details, library name and vendor
     */
    public static Object getVulnerableLibraryList(RequestInfo requestInfo){

        // Works in two passes. First, for each dependency in the time window, it records the
        // affected app ids, their count and a severity label from getSeverity. Then
        // AVMUtilApi.getVulnerableEntityDetails for "library" decides the final set, with one
        // entry per id in that map, so a dependency without entity details is left out. Each entry
        // merges the first-pass data, the detection fields without status, and the library name
        // and vendor. Unlike the top-ten view, the product here is not capitalized.
        List<JSONObject> vulObject = new ArrayList<>();
        try {

            // get current time window
            Long[] timeWindow = requestInfo.getTimePair();
            Map<String, JSONObject> libData = new HashMap<>();
            Map<String, Set<String>> libAppMap = APMInsightDBUtil.getVulDepIds(timeWindow);
            // An empty map returns at once, before any AVMUtilApi call.
            if(libAppMap.isEmpty()) return vulObject;
            Set<String> dependencyIds = libAppMap.keySet();
            Map<String, JSONObject> severityCount = AVMUtilApi.getSeverityCount(dependencyIds);
            for(String depId : dependencyIds)
            {
                JSONObject libObj = new JSONObject();
                Set<String> appIds = libAppMap.get(depId);
                libObj.put(APMInsightConstants.AVM_CLIENT_KEYS.affected_app_count, appIds.size());
                libObj.put(APMInsightConstants.AVM_TOP_BAND_KEYS.AFFECTED_APPLICATIONS.getName(), appIds);
                // A dependency missing from severityCount gets zero counts from parseSeverityObj,
                // and therefore an empty label.
                libObj.put(APMInsightConstants.AVM_CVE_KEYS.severity, getSeverity(severityCount.get(depId)));
                libData.put(depId, libObj);
            }

            Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("library", dependencyIds);
            // dependencyIds now points at the entity-details key set, so the library lookup and
            // the output loop both follow that set rather than libAppMap.
            dependencyIds = vulEntityDetails.keySet();
            Map<String, JSONObject> libDetails = AVMUtilApi.getDependencyObject(dependencyIds);

            for(String depId : dependencyIds)
            {
                JSONObject tempObj = new JSONObject();
                JSONObject entityDetails = libData.get(depId);
                // libData is read with the enum constants and the AFFECTED_APPLICATIONS name, the
                // same keys written in the first pass. Reading with other keys would give null.
                if(entityDetails != null)
                {
                    tempObj.put(APMInsightConstants.AVM_CVE_KEYS.severity, entityDetails.get(APMInsightConstants.AVM_CVE_KEYS.severity));
                    tempObj.put(APMInsightConstants.AVM_CLIENT_KEYS.impacted_apps_count, entityDetails.get(APMInsightConstants.AVM_CLIENT_KEYS.affected_app_count));
                    tempObj.put(APMInsightConstants.AVM_CLIENT_KEYS.impacted_apps, entityDetails.get(APMInsightConstants.AVM_TOP_BAND_KEYS.AFFECTED_APPLICATIONS.getName()));
                    tempObj.put(APMInsightConstants.AVM_LIBRARY_KEYS.lib_id, depId);
                }
                entityDetails = vulEntityDetails.get(depId);
                if(entityDetails != null)
                {
                    copyEntityDetails(entityDetails,tempObj, false);
                }
                entityDetails = libDetails.get(depId);
                if(entityDetails != null)
                {
                    tempObj.put(APMInsightConstants.AVM_LIBRARY_KEYS.library_name, entityDetails.get(APMInsightConstants.AVM_LIBRARY_KEYS.product.name()) + "-" + entityDetails.get(APMInsightConstants.AVM_LIBRARY_KEYS.version.name()));
                    tempObj.put(APMInsightConstants.AVM_LIBRARY_KEYS.vendor, entityDetails.get(APMInsightConstants.AVM_LIBRARY_KEYS.vendor.name()));
                }
                vulObject.add(tempObj);
            }

        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching vulnerability count for dependency from applogs.", e);
        }
        return vulObject;
    }

    /**
     * function to get the top band of a vulnerable library
     * Params: dependencyId - Long
     * return: json Object contains the library name, the top band (version, severity, first detected, last scanned, days) and the affected applications
     */
    
    public static JSONObject getVulnerableLibTopBand(RequestInfo requestInfo,Long dependencyId){

        // Builds the detail header of one library, with the affected application ids from
        // APMInsightDBUtil.getAppIdsByDepIds returned as they are. Version and severity cells (12%
        // each) appear only when library data exists. First detected, last scanned and days cells
        // (26%, 26% and 12%) appear only when entity details exist. The band can therefore hold
        // zero, two, three or five cells. A null dependencyId throws at once and returns an empty
        // object.
        JSONObject libObject = new JSONObject();
        try {

            List<?> appIds = APMInsightDBUtil.getAppIdsByDepIds(null, Collections.singleton(dependencyId.toString()));
            Map<String, JSONObject> severityCount = AVMUtilApi.getSeverityCount(Collections.singleton(dependencyId.toString()));
            JSONObject libObj = new JSONObject();
            libObj.put(APMInsightConstants.AVM_CLIENT_KEYS.affected_app_count, appIds.size());
            JSONArray jsonArr = new JSONArray();
            Map<String, JSONObject> libDetails = AVMUtilApi.getDependencyObject(Collections.singleton(dependencyId.toString()));
            if(libDetails!=null && libDetails.containsKey(dependencyId.toString()))
            {
                JSONObject tempObj = libDetails.get(dependencyId.toString());
                // library_name is the capitalized product alone, because the version is shown in
                // its own cell.
                libObject.put(APMInsightConstants.AVM_LIBRARY_KEYS.library_name, capitalize(tempObj.get(APMInsightConstants.AVM_LIBRARY_KEYS.product.name()).toString()));
                jsonArr.add(createTopBandItem("12%", APMInsightConstants.AVM_TOP_BAND_KEYS.VERSION.getClientKey(),tempObj.get(APMInsightConstants.AVM_LIBRARY_KEYS.version.name())));
                jsonArr.add(createTopBandItem("12%",APMInsightConstants.AVM_TOP_BAND_KEYS.SEVERITY.getClientKey(), getSeverity(severityCount.get(dependencyId.toString()))));
            }
            Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("library", Collections.singleton(dependencyId.toString()));
            if(vulEntityDetails!=null && vulEntityDetails.containsKey(dependencyId.toString()))
            {
                JSONObject tempObj = vulEntityDetails.get(dependencyId.toString());
                jsonArr.add(createTopBandItem("26%", APMInsightConstants.AVM_TOP_BAND_KEYS.FIRST_DETECTED.getClientKey(), tempObj.get(APMInsightConstants.AVM_CLIENT_KEYS.detected_on.name())));
                jsonArr.add(createTopBandItem("26%", APMInsightConstants.AVM_TOP_BAND_KEYS.LAST_SCANNED.getClientKey(), tempObj.get(APMInsightConstants.AVM_CLIENT_KEYS.last_modified.name())));
                jsonArr.add(createTopBandItem("12%", APMInsightConstants.AVM_TOP_BAND_KEYS.DAYS.getClientKey(), tempObj.get(APMInsightConstants.AVM_CLIENT_KEYS.age_in_days.name())));
            }
            libObject.put(APMInsightConstants.AVM_CLIENT_KEYS.top_band, jsonArr);
            libObject.put(APMInsightConstants.AVM_TOP_BAND_KEYS.AFFECTED_APPLICATIONS.getName(), appIds);
           

        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching vulnerability count for dependency from applogs.", e);
        }
        return libObject;
    }

    /**
     * function to get CVE Details for vulnerable library
     * Params: dependencyId - Long,
     * return: list of CVE objects of the library with their detection details and status
     */

    public static Object getCVEDetailsForVulLibrary(Long dependencyId){

        // Lists the CVEs of one library. Each CVE object from AVMUtilApi.getCVEDetailsByDepId is
        // edited in place: it gains cve_id and loses dependency_id and cve_time. The detection
        // fields and status are then copied in when entity details exist. The order follows the
        // CVE map's key order. A CVE without entity details still appears, just without those
        // fields.
        List<JSONObject> cveDetails = new ArrayList<>();

        try {
            Map<String, JSONObject> cveObj = AVMUtilApi.getCVEDetailsByDepId(Collections.singleton(dependencyId.toString()),true);
            Set<String> cveIds = cveObj.keySet();

            Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("cve", cveIds);
            for(String cveId : cveIds)
            {
                JSONObject tempObj = cveObj.get(cveId);
                tempObj.put(APMInsightConstants.AVM_CVE_KEYS.cve_id, cveId);
                tempObj.remove("dependency_id");
                tempObj.remove("cve_time");
                JSONObject entityDetails = vulEntityDetails.get(cveId);
                if(entityDetails != null)
                {
                    copyEntityDetails(entityDetails,tempObj);
                }
                cveDetails.add(tempObj);
            }
            
        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching cve details for vulnerable library from DB", e);
        }
        return cveDetails;
    }

    /**
     * function to get APP Details List for vulnerable library from DB
     * Params: appIds - List of application ids,
     * return: list of app objects with name, app id, detection details and instance type
     */

    public static Object getAppDetailsForVulLibrary(List<String> appIds){

        // Builds one object per app id, in the given order, with name, app_id, detection fields
        // without status, and instance type. Names, types and entity details are all looked up by
        // the string id. Every id must parse as a long; one that does not throws before the output
        // loop, and the method returns an empty list. Duplicate ids give duplicate entries.
        List<JSONObject> appDetails = new ArrayList<>();
        try {
            List<Long> longAppIds = new ArrayList<>();
            for(String appId : appIds)
            {
                longAppIds.add(Long.parseLong(appId));
            }
            JSONObject appNames = APMInsightDBUtil.getApplicationNames(longAppIds);
            JSONObject appTypes = APMInsightDBUtil.getInstanceTypeByAppId(longAppIds);

            Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("application", new HashSet<>(appIds));

            for(String appId : appIds){
                JSONObject appData = new JSONObject();
                appData.put(APMInsightConstants.AVM_CLIENT_KEYS.name, appNames.get(appId));
                appData.put(APMInsightConstants.AVM_CLIENT_KEYS.app_id, appId);
                JSONObject entityDetails = vulEntityDetails.get(appId);
                if(entityDetails != null)
                {
                    copyEntityDetails(entityDetails,appData, false);
                }
                appData.put(APMInsightConstants.AVM_TOP_BAND_KEYS.INSTANCE_TYPE.getClientKey(), appTypes.get(appId));

                appDetails.add(appData);
            }

        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching app details for vulnerable library from DB", e);
        }

        return appDetails;
    }

    /**
     * function to get the CVE list for the vulnerable dependencies of the time window
     * Params: timewindows,
     * return: list of CVE objects with their detection details and status
     */

    public static Object getVulnerabilityList(RequestInfo requestInfo){

        // Collects every CVE of every vulnerable dependency in the window. Both empty checks
        // return before the entity-details call. Each CVE object is edited in place: dependency_id
        // is dropped, cve_id is set, and the detection fields with status are copied when present.
        // CVEs without entity details are still listed. Unlike the per-library view, this method
        // passes false to getCVEDetailsByDepId and leaves cve_time in place.
        List<JSONObject> vulList = new ArrayList<>();
        try {

            Long[] timeWindow = requestInfo.getTimePair();
            Map<String, Set<String>> libAppMap = APMInsightDBUtil.getVulDepIds(timeWindow);
            if(libAppMap.isEmpty()) return vulList;
            Set<String> dependencyIds = libAppMap.keySet();
            Map<String, JSONObject> cveMap = AVMUtilApi.getCVEDetailsByDepId(dependencyIds,false);
            Set<String> cveIds = cveMap.keySet();
            if(cveIds.isEmpty())  return vulList;

            Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("cve", cveIds);
            for(String cveId : cveIds)
            {
                JSONObject tempObj = cveMap.get(cveId);
                tempObj.remove("dependency_id");
                tempObj.put(APMInsightConstants.AVM_CVE_KEYS.cve_id, cveId);
                JSONObject entityDetails = vulEntityDetails.get(cveId);
                if(entityDetails != null)
                {
                    copyEntityDetails(entityDetails,tempObj);
                }
                vulList.add(tempObj);
            }

        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching vulnerability list from applogs.", e);
        }
        return vulList;
    }

    /**
     * function to get the details of a cve
     * Params: cveId- String,
     * return: json Object contains the top band, the vulnerability title and the vulnerability info (description, affected libraries, affected applications)
     */

    public static JSONObject getDetailsForCVE(String cveId){

        // Builds the full view of one CVE: a seven-cell band, a title and an info section. Both
        // the CVE map and the entity details must hold cveId, otherwise an empty object comes
        // back. The band widths are 10, 10, 10, 10, 20, 20 and 10 percent. Status and severity are
        // capitalized, so "open" shows as "Open". A missing status or severity throws before the
        // band is stored, leaving the result empty.
        JSONObject cveDetails = new JSONObject();

        try {
            Map<String, JSONObject> cveMap = AVMUtilApi.getCVEDetailsBycveId(Collections.singleton(cveId));
            Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("cve", Collections.singleton(cveId));
            if(cveMap.isEmpty() || vulEntityDetails.isEmpty()) return cveDetails;
            JSONObject tempObj = cveMap.get(cveId);
            JSONObject vulObj = vulEntityDetails.get(cveId);
            if(vulObj == null || tempObj == null)  return cveDetails;
            JSONArray jsonArr = new JSONArray();
            jsonArr.add(createTopBandItem("10%", APMInsightConstants.AVM_TOP_BAND_KEYS.STATUS.getClientKey(), capitalize((vulObj.get("status").toString()))));
            jsonArr.add(createTopBandItem("10%", APMInsightConstants.AVM_TOP_BAND_KEYS.SCORE.getClientKey(),tempObj.get(APMInsightConstants.AVM_CVE_KEYS.score.name())));
            jsonArr.add(createTopBandItem("10%", APMInsightConstants.AVM_TOP_BAND_KEYS.SEVERITY.getClientKey(), capitalize(tempObj.get(APMInsightConstants.AVM_CVE_KEYS.severity.name()).toString())));
            jsonArr.add(createTopBandItem("10%",APMInsightConstants.AVM_TOP_BAND_KEYS.CVSS_VERSION.getClientKey(), tempObj.get(APMInsightConstants.AVM_CVE_KEYS.cvss_version.name())));
            jsonArr.add(createTopBandItem("20%", APMInsightConstants.AVM_TOP_BAND_KEYS.FIRST_DETECTED.getClientKey(), vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.detected_on.name())));
            jsonArr.add(createTopBandItem("20%", APMInsightConstants.AVM_TOP_BAND_KEYS.LAST_SCANNED.getClientKey(), vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.last_modified.name())));
            jsonArr.add(createTopBandItem("10%", APMInsightConstants.AVM_TOP_BAND_KEYS.DAYS.getClientKey(), vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.age_in_days.name())));
            cveDetails.put(APMInsightConstants.AVM_CLIENT_KEYS.top_band, jsonArr);
            // The title is "<id> - <cwe name>" when a non-null cwe_name is present, otherwise just
            // the id.
            if(tempObj.containsKey(APMInsightConstants.AVM_CVE_KEYS.cwe_name.name()) && tempObj.get(APMInsightConstants.AVM_CVE_KEYS.cwe_name.name()) != null)
            {
                cveDetails.put(APMInsightConstants.AVM_CLIENT_KEYS.vulnerability, cveId+" - "+tempObj.get(APMInsightConstants.AVM_CVE_KEYS.cwe_name.name()).toString());
            }
            else
            {
                cveDetails.put(APMInsightConstants.AVM_CLIENT_KEYS.vulnerability, cveId);
            }

            //add vulnerability info section
           JSONObject vulInfo = new JSONObject();
           vulInfo.put(APMInsightConstants.AVM_CVE_KEYS.description, tempObj.get(APMInsightConstants.AVM_CVE_KEYS.description.name()));
           Set<String> depIds = null;
           // dependency_id must hold a HashSet when present, and the cast fails for other
           // collection types. Each id that getDependencyObject knows becomes a library entry with
           // capitalized product, version and lib_id; unknown ids are skipped. Without
           // dependency_id the libraries list is empty, and depIds stays null for the app lookup
           // below.
           if(tempObj.containsKey("dependency_id") && tempObj.get("dependency_id") != null)
           {
                depIds =(HashSet) tempObj.get("dependency_id");
                Map<String, JSONObject> depObj = AVMUtilApi.getDependencyObject(depIds);
                JSONArray libArr = new JSONArray();
                for(Object depId: depIds)
                {
                    JSONObject libraryObj = depObj.get(depId.toString());
                    if(libraryObj != null)
                    {
                        JSONObject libInfo = new JSONObject();
                        libInfo.put(APMInsightConstants.AVM_LIBRARY_KEYS.library, capitalize(libraryObj.get(APMInsightConstants.AVM_LIBRARY_KEYS.product.name()).toString()));
                        libInfo.put(APMInsightConstants.AVM_LIBRARY_KEYS.version, libraryObj.get(APMInsightConstants.AVM_LIBRARY_KEYS.version.name()));
                        libInfo.put(APMInsightConstants.AVM_LIBRARY_KEYS.lib_id, depId);
                        libArr.add(libInfo);
                    }
                }
                vulInfo.put(APMInsightConstants.AVM_TOP_BAND_KEYS.AFFECTED_LIBRARIES.getClientKey(), libArr);  
           }
           else
           {
              vulInfo.put(APMInsightConstants.AVM_TOP_BAND_KEYS.AFFECTED_LIBRARIES.getClientKey(), new JSONArray());
           }
           
           // Affected applications are resolved from the same dependency ids, turned into strings
           // and passed to getAppDetailsForVulLibrary, so each app entry carries name, id,
           // detection fields and instance type. A null or empty id list gives an empty app list.
           List<?> appIds = APMInsightDBUtil.getAppIdsByDepIds(null, depIds);
           List<String> newAppIds = new ArrayList<>();
           if(appIds!= null && !appIds.isEmpty())
           {
                for(Object appId : appIds)
                {
                    newAppIds.add(appId.toString());
                }
            }
             vulInfo.put(APMInsightConstants.AVM_TOP_BAND_KEYS.AFFECTED_APPLICATIONS.getClientKey(), getAppDetailsForVulLibrary(newAppIds));
           cveDetails.put(APMInsightConstants.AVM_TOP_BAND_KEYS.VULNERABILITY_INFO.getClientKey(), vulInfo);

        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching cve details from DB", e);
        }
        return cveDetails;
    }

    /**
     * function to get the vulnerable applications of the time window
     * Params: timewindows,
     * return: list of app objects with app id, app info (name, type, status), detection details and severity counts
     */

    public static Object getVulnerableAppList(RequestInfo requestInfo) {

        // Lists the vulnerable apps in the window. appLibMap maps each app id to its dependency
        // ids. Severity counts are fetched once for the union of those ids, then summed per app
        // with parseSeverityObj, so a dependency shared by two apps counts fully in each. For
        // example, an app with d1 {critical 1, high 2} and d2 {low 3} gets critical 1, high 2,
        // medium 0, low 3 and total 6. Names, instance types, entity details and current status
        // are then fetched for all apps at once and merged per app.
        List<JSONObject> appList = new ArrayList<>();
        try {

            Long[] timeWindow = requestInfo.getTimePair();
            Map<String, Set<String>> appLibMap = APMInsightDBUtil.getVulAppIds(timeWindow);
            if(appLibMap.isEmpty()) return appList;
            Set<String> appIds = appLibMap.keySet();
            // The HashSet merges the dependency ids of all apps, so a shared id is requested only
            // once.
            Set<String> dependencyIds = new HashSet<>();
            List<Long> longAppIds = new ArrayList<>();
            for(String appId : appIds)
            {
                longAppIds.add(Long.parseLong(appId));
                dependencyIds.addAll(appLibMap.get(appId));
            }

            Map<String, JSONObject> severityCount = AVMUtilApi.getSeverityCount(dependencyIds);
            Map<String,JSONObject> countData = new HashMap<>();

            for(String appId : appIds)
            {
                JSONObject countObj = new JSONObject();
                int critical =0;
                int high =0;
                int medium =0;
                int low =0;
                Set<String> depIds = appLibMap.get(appId);
                for(String depId : depIds)
                {
                    int[] severityCountArr = parseSeverityObj(severityCount.get(depId));
                    critical+= severityCountArr[0];
                    high+= severityCountArr[1];
                    medium+= severityCountArr[2];
                    low+= severityCountArr[3];
                }
                countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.critical,critical);
                countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.high,high);
                countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.medium,medium);
                countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.low,low);
                countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.total_count,critical+high+medium+low);
                countData.put(appId,countObj);
            }

            JSONObject appNames = APMInsightDBUtil.getApplicationNames(longAppIds);
            JSONObject appTypes = APMInsightDBUtil.getInstanceTypeByAppId(longAppIds);
            Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("application", appIds);
            // The status map is keyed by Long, hence the parseLong at lookup; the other lookups
            // use the string id.
            Map<Long, Integer> monitorStatus = AVMUtilApi.getCurrentStatusFromCass(longAppIds);

            for(String appId : appIds)
            {
                JSONObject appData = new JSONObject();
                appData.put(APMInsightConstants.AVM_CLIENT_KEYS.app_id, appId);
                JSONObject appInfo = new JSONObject();
                appInfo.put(APMInsightConstants.AVM_CLIENT_KEYS.name, appNames.get(appId));
                appInfo.put(APMInsightConstants.AVM_TOP_BAND_KEYS.INSTANCE_TYPE.getClientKey(), appTypes.get(appId));
                appInfo.put(APMInsightConstants.AVM_CLIENT_KEYS.status, monitorStatus.get(Long.parseLong(appId)));
                appData.put(APMInsightConstants.AVM_CLIENT_KEYS.app_info, appInfo);
                // appInfo is reused: after the app_info object is stored, the variable points
                // first to the entity details and then to the count object. The stored app_info is
                // not changed by these reassignments.
                appInfo = vulEntityDetails.get(appId);
                if(appInfo != null)
                {
                    copyEntityDetails(appInfo,appData, false);
                }
                  appInfo = countData.get(appId);
                if(appInfo!= null)
                {
                    appData.put(APMInsightConstants.AVM_SEVERITY_TYPE.critical, appInfo.get(APMInsightConstants.AVM_SEVERITY_TYPE.critical));
                    appData.put(APMInsightConstants.AVM_SEVERITY_TYPE.high, appInfo.get(APMInsightConstants.AVM_SEVERITY_TYPE.high));
                    appData.put(APMInsightConstants.AVM_SEVERITY_TYPE.medium, appInfo.get(APMInsightConstants.AVM_SEVERITY_TYPE.medium));
                    appData.put(APMInsightConstants.AVM_SEVERITY_TYPE.low, appInfo.get(APMInsightConstants.AVM_SEVERITY_TYPE.low));
                    appData.put(APMInsightConstants.AVM_SEVERITY_TYPE.total_count, appInfo.get(APMInsightConstants.AVM_SEVERITY_TYPE.total_count));
                    appList.add(appData);
                }  
               
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured in getVulnerableAppList.", e);
        }
        return appList;
    }

    /**
     * function to get the vulnerability details of an application
     * Params: applicationId - Long
     *         timewindows,
     * return: json Object contains the top band (version, severity counts, first detected, last scanned, days), the app name and the vulnerabilities
     */

    public static JSONObject getVulnerableAppDetails(RequestInfo requestInfo,Long applicationId)
    {
        // Builds one app's detail view for the window. getVulDepIdsByAppId maps each dependency to
        // a Long that getVulnerabilityDetailsForDepIds reads as its close time. The four severity
        // totals are summed over those dependencies. If the app has no entity details, the empty
        // object is returned even though the counts were computed. Otherwise an eight-cell band
        // (version, four counts, first detected, last scanned, days) and the app name are stored,
        // and the vulnerabilities list is added.
        JSONObject appDetails = new JSONObject();
        try{

            Long[] timeWindow = requestInfo.getTimePair();
            Map<String, Long> depIdsList = APMInsightDBUtil.getVulDepIdsByAppId(null,applicationId, timeWindow);
            Map<String, JSONObject> severityCount = new HashMap<>();
            Set<String> depIds = depIdsList.keySet();
            severityCount = AVMUtilApi.getSeverityCount(depIds);
            JSONObject countObj = new JSONObject();           
            int critical=0;
            int high=0; 
            int medium=0;
            int low=0;

            // A null or empty count map skips the loop, and the band then shows four zeros.
            if(severityCount != null && !severityCount.isEmpty()){
                for(String depId : depIds){
                    int[] severityCountArr = parseSeverityObj(severityCount.get(depId));
                    critical += severityCountArr[0];
                    high += severityCountArr[1];
                    medium += severityCountArr[2];
                    low += severityCountArr[3];
                }
            }

            countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.critical,critical);
            countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.high,high);
            countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.medium,medium);
            countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.low,low);

            JSONObject appNames = APMInsightDBUtil.getApplicationNames(Collections.singletonList(applicationId));
            JSONObject appVersion = APMInsightDBUtil.getAgentVersionByAppId(Collections.singletonList(applicationId));
            Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("application", Collections.singleton(applicationId.toString()));
            JSONObject vulObj = vulEntityDetails.get(applicationId.toString());
            if(vulObj == null) return appDetails;
            JSONArray jsonArr = new JSONArray();
            jsonArr.add(createTopBandItem("15%", APMInsightConstants.AVM_TOP_BAND_KEYS.VERSION.getClientKey(),appVersion.get(applicationId.toString())));
            jsonArr.add(createTopBandItem("15%",APMInsightConstants.AVM_TOP_BAND_KEYS.CRITICAL.getClientKey(),countObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.critical)));
            jsonArr.add(createTopBandItem("15%",APMInsightConstants.AVM_TOP_BAND_KEYS.HIGH.getClientKey(),countObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.high)));
            jsonArr.add(createTopBandItem("15%",APMInsightConstants.AVM_TOP_BAND_KEYS.MEDIUM.getClientKey(),countObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.medium)));
            jsonArr.add(createTopBandItem("15%",APMInsightConstants.AVM_TOP_BAND_KEYS.LOW.getClientKey(),countObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.low)));
            jsonArr.add(createTopBandItem("20%", APMInsightConstants.AVM_TOP_BAND_KEYS.FIRST_DETECTED.getClientKey(),vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.detected_on.name())));
            jsonArr.add(createTopBandItem("20%", APMInsightConstants.AVM_TOP_BAND_KEYS.LAST_SCANNED.getClientKey(),vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.last_modified.name())));
            jsonArr.add(createTopBandItem("15%", APMInsightConstants.AVM_TOP_BAND_KEYS.DAYS.getClientKey(),vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.age_in_days.name())));
            appDetails.put(APMInsightConstants.AVM_CLIENT_KEYS.top_band, jsonArr);
            appDetails.put(APMInsightConstants.AVM_APPLOGS_KEYS.app_name, appNames.get(applicationId.toString()));
            getVulnerabilityDetailsForDepIds(appDetails, depIds,depIdsList);
        } 
        catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured in getVulnerableAppDetails.", e);
        }
         return appDetails;
    }

    /**
     * Adds a "vulnerabilities" list to appDetails, with one entry per CVE that touches the given
     * dependencies. A CVE is kept only when it has entity details and at least one of its
     * dependencies is in depIds and has library data. Its status is "open" when the rule below
     * yields -1 and "close" otherwise. The method writes into appDetails and returns nothing; on
     * an exception no list is added.
     */
    public static void getVulnerabilityDetailsForDepIds(JSONObject appDetails , Set<String> depIds, Map<String, Long> depIdsList)
    {
        try{
                Map<String, JSONObject> cveMap = AVMUtilApi.getCVEDetailsByDepId(depIds,true);
                Map<String, JSONObject> libDetails = AVMUtilApi.getDependencyObject(depIds);
                Set<String> cveIds = new HashSet<>();
                for (Map.Entry<String, JSONObject> entry : cveMap.entrySet()) {
                    cveIds.add(entry.getKey());
                    }
                Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("cve", cveIds);
                List<JSONObject> cveDetails = new ArrayList<>();
                JSONObject vulObj = new JSONObject();
            for (String cveId : cveIds) {
                JSONObject tempObj = new JSONObject();
                vulObj = cveMap.get(cveId);
                // This has the same HashSet requirement as in getDetailsForCVE. Dependencies
                // outside depIds are ignored, so only the dependencies passed in shape the status
                // and the library list.
                Set<?> depList = (HashSet) vulObj.get("dependency_id");
                List<JSONObject> libArr = new ArrayList<>();
                Long closetime = null;
                String status = "";
                for(Object depIdObj : depList){
                    String depId = depIdObj.toString(); 
                    if(!depIds.contains(depId))
                    {
                        continue;
                    }
                    JSONObject libObj = libDetails.get(depId);
                    // Over the considered dependencies, the result is -1 if any of them has -1,
                    // otherwise the largest non-null close time, otherwise null; a null close time
                    // never changes it. Traced over 100, -1 and 250: 100 is taken first, -1
                    // replaces it through the else branch, and 250 cannot replace -1, so the CVE
                    // is open. Over 100 and 250 alone, the result is 250 and the status is close.
                    Long tempclosetime = depIdsList.get(depId);
                    // The latest close time is kept; a close time of -1 marks a dependency that
                    // is still open, and wins over any other
                    if(closetime == null || (tempclosetime != null && Long.compare(tempclosetime, closetime) > 0 && !closetime.equals(-1L))){
                        closetime = tempclosetime;
                    }
                    else if(tempclosetime != null && tempclosetime.equals(-1L)){
                        closetime = -1L;
                    }
                    if(libObj!=null){
                          JSONObject libInfo = new JSONObject();
                          libInfo.put(APMInsightConstants.AVM_LIBRARY_KEYS.library, capitalize(libObj.get(APMInsightConstants.AVM_LIBRARY_KEYS.product.name()).toString()));
                          libInfo.put(APMInsightConstants.AVM_LIBRARY_KEYS.version, libObj.get(APMInsightConstants.AVM_LIBRARY_KEYS.version.name()));
                          libInfo.put(APMInsightConstants.AVM_LIBRARY_KEYS.lib_id,depId);
                          libArr.add(libInfo);
                    }
                  }
                  // A CVE whose in-set dependencies all lack library data is skipped before any
                  // output is built.
                  if(libArr.isEmpty()){
                    continue;
                  }
                  // A null close time, which comes from dependencies that have none, counts as
                  // closed.
                  if(closetime!= null && closetime.equals(-1L)){
                    status = "open";
                  }else{
                    status = "close";
                  }
                  
                tempObj.put(APMInsightConstants.AVM_TOP_BAND_KEYS.AFFECTED_LIBRARIES.getClientKey(), libArr);
                if(vulObj.containsKey(APMInsightConstants.AVM_CVE_KEYS.cwe_name.name()) && vulObj.get(APMInsightConstants.AVM_CVE_KEYS.cwe_name.name()) != null)
                {
                    String cwe_name = vulObj.get(APMInsightConstants.AVM_CVE_KEYS.cwe_name.name()).toString();
                    tempObj.put(APMInsightConstants.AVM_CVE_KEYS.cwe_name, cwe_name);
                }
                tempObj.put(APMInsightConstants.AVM_CVE_KEYS.description,vulObj.get(APMInsightConstants.AVM_CVE_KEYS.description.name()));

                // vulInfo groups the CVE's scoring fields with the detection fields. Severity is
                // copied raw here, unlike the capitalized form in getDetailsForCVE.
                JSONObject vulInfo = new JSONObject();
                vulInfo.put(APMInsightConstants.AVM_CVE_KEYS.cve_id, cveId);
                vulInfo.put(APMInsightConstants.AVM_CVE_KEYS.score, vulObj.get(APMInsightConstants.AVM_CVE_KEYS.score.name()));
                vulInfo.put(APMInsightConstants.AVM_CVE_KEYS.severity, vulObj.get(APMInsightConstants.AVM_CVE_KEYS.severity.name()));
                vulInfo.put(APMInsightConstants.AVM_CVE_KEYS.cvss_version, vulObj.get(APMInsightConstants.AVM_CVE_KEYS.cvss_version.name()));
                JSONObject entityDetails = vulEntityDetails.get(cveId);
                // CVEs without entity details are dropped here, after their library list was
                // already built.
                if(entityDetails == null)
                {
                    continue;
                }
                String tempStatus =  entityDetails.get(APMInsightConstants.AVM_CLIENT_KEYS.status.name()).toString();
                // Only a change to "close" is written back; a stored "close" with a computed
                // "open" is left as stored. The age is the whole number of ApmTimeUnit.Day units
                // between detected_on and the close time, with a floor of 1. A gap of 2.5 days
                // gives 2, and a gap of a few hours gives 0, which is raised to 1. These writes
                // change the object held in the AVMUtilApi map itself, and copyEntityDetails below
                // reads the new values.
                if(!tempStatus.equals(status) && status.equals("close")){
                    entityDetails.put(APMInsightConstants.AVM_CLIENT_KEYS.status.name(), status);
                    // detected_on must be a number or numeric text. parseLong throws otherwise,
                    // which ends the method for every CVE and leaves no list in appDetails.
                    Long detectedTime = Long.parseLong(entityDetails.get(APMInsightConstants.AVM_CLIENT_KEYS.detected_on.name()).toString());
                    Long last_modified = closetime;
                    entityDetails.put(APMInsightConstants.AVM_CLIENT_KEYS.last_modified.name(), last_modified);
                    int age = (int)((last_modified - detectedTime)/ApmTimeUnit.Day.getValue());
                     if(age == 0) age =1;
                    entityDetails.put(APMInsightConstants.AVM_CLIENT_KEYS.age_in_days.name(),age);
                }
                copyEntityDetails(entityDetails,vulInfo);
                tempObj.put(APMInsightConstants.AVM_TOP_BAND_KEYS.VULNERABILITY_INFO.getClientKey(), vulInfo);
                cveDetails.add(tempObj);
            }
            appDetails.put(APMInsightConstants.AVM_LIBRARY_KEYS.vulnerabilities,cveDetails);
        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured in getVulnerabilityDetailsForDepIds.", e);
        }
    }

     /*
     * function to get the vulnerability details of an instance
     * Params: instanceId- Long
     *         timewindows,
     * return: json Object contains the top band (version, severity counts, first detected, last scanned, days), the instance name and the vulnerabilities
     */

    public static JSONObject getVulnerabilityDetailsForInstance(RequestInfo requestInfo,Long instanceId)
    {
        // Works like getVulnerableAppDetails but is scoped to one instance. Dependencies and their
        // close times come from getVulDepIdsByInstanceId. The version is the instance's agent
        // version, and the detection dates come from the entity details of the instance's
        // application. The name stored is the instance name. Without application entity details,
        // the empty object is returned. If the instance lookup yields null, the call on it throws,
        // and the result is also empty.
        JSONObject instanceDetails = new JSONObject();
        try{

        Long[] timeWindow = requestInfo.getTimePair();
        Map<String, Long> depIdsList = APMInsightDBUtil.getVulDepIdsByInstanceId(null,instanceId, timeWindow);
        Set<String> depIds = depIdsList.keySet();
        Map<String, JSONObject> severityCount = AVMUtilApi.getSeverityCount(depIds);
        JSONObject countObj = new JSONObject();
        int critical=0;
        int high=0; 
        int medium=0;
        int low=0;
        if(severityCount != null && !severityCount.isEmpty()){
            for(String depId : depIds){
                int[] severityCountArr = parseSeverityObj(severityCount.get(depId));
                critical += severityCountArr[0];
                high += severityCountArr[1];
                medium += severityCountArr[2];
                low += severityCountArr[3];
            }
        }
        countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.critical,critical);
        countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.high,high);
        countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.medium,medium);
        countObj.put(APMInsightConstants.AVM_SEVERITY_TYPE.low,low);
        InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        Long applicationId = instanceInfo.getApplicationId();
        Map<String, JSONObject> vulEntityDetails = AVMUtilApi.getVulnerableEntityDetails("application", Collections.singleton(applicationId.toString()));
        JSONObject vulObj = vulEntityDetails.get(applicationId.toString());
        if(vulObj == null) return instanceDetails;
        JSONArray jsonArr = new JSONArray();
        jsonArr.add(createTopBandItem("15%", APMInsightConstants.AVM_TOP_BAND_KEYS.VERSION.getClientKey(),instanceInfo.getAgentVersion()));
        jsonArr.add(createTopBandItem("15%",APMInsightConstants.AVM_TOP_BAND_KEYS.CRITICAL.getClientKey(),countObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.critical)));
        jsonArr.add(createTopBandItem("15%",APMInsightConstants.AVM_TOP_BAND_KEYS.HIGH.getClientKey(),countObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.high)));
        jsonArr.add(createTopBandItem("15%",APMInsightConstants.AVM_TOP_BAND_KEYS.MEDIUM.getClientKey(),countObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.medium)));
        jsonArr.add(createTopBandItem("15%",APMInsightConstants.AVM_TOP_BAND_KEYS.LOW.getClientKey(),countObj.get(APMInsightConstants.AVM_SEVERITY_TYPE.low)));
        jsonArr.add(createTopBandItem("20%", APMInsightConstants.AVM_TOP_BAND_KEYS.FIRST_DETECTED.getClientKey(),vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.detected_on.name())));
        jsonArr.add(createTopBandItem("20%", APMInsightConstants.AVM_TOP_BAND_KEYS.LAST_SCANNED.getClientKey(),vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.last_modified.name())));
        jsonArr.add(createTopBandItem("15%", APMInsightConstants.AVM_TOP_BAND_KEYS.DAYS.getClientKey(),vulObj.get(APMInsightConstants.AVM_CLIENT_KEYS.age_in_days.name())));
        instanceDetails.put(APMInsightConstants.AVM_CLIENT_KEYS.top_band, jsonArr);
        instanceDetails.put(APMInsightConstants.AVM_APPLOGS_KEYS.instance_name, instanceInfo.getInstanceName());
        getVulnerabilityDetailsForDepIds(instanceDetails, depIds, depIdsList);
  
             
        } catch(Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured in getVulnerabilityDetailsForSecurityTab.", e);
        }
        return instanceDetails;
    }
}
