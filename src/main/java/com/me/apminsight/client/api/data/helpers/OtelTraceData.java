/*
 * Turns a batch of span records for one trace into the JSON a trace view shows. getTraceDataJson
 * merges LLM records into their spans by span id and sorts the spans by start time. It then
 * normalizes each span in place, builds a summary from the root span and appends a hidden dummy
 * root that becomes the parent of spans with no parent in the batch.
 * getTraceDataJsonForAllTracesView instead indexes children by parent id, picks the earliest root
 * and lays the spans out depth-first with a nesting level. Both paths write into instance fields
 * that nothing resets, so a second call appends to the earlier results.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.APMInsightConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OtelTraceData {

    /**
     * Span id given to the synthetic root, and the npsid of every span whose real parent is not in
     * the batch.
     */
    private static final String DUMMY_PSID = "s247psid";
    /**
     * Times above 10^14 are taken as nanoseconds: a millisecond epoch has about 13 digits and a
     * nanosecond epoch about 19, so the two cannot be mixed up.
     */
    private static final long NS_MS_THRESHOLD = 100000000000000L;

    /**
     * Filled only by setSummary, and only when a root span was found, so it stays empty for a
     * batch without a root.
     */
    private Map<String,Object> summary = new HashMap<>();
    /**
     * The first record carrying a "root" key in the processed order; in the all-traces path it is
     * the root with the smallest s_time.
     */
    private JSONObject rootSpan = null;
    /**
     * Output list; spans are appended in processing order, or depth-first in the all-traces path.
     */
    private JSONArray arrangedSpans = new JSONArray();
    /**
     * Minimum start and maximum end across spans; -1 means no span has been seen yet.
     */
    private long traceStartTime = -1;
    private long traceEndTime = -1;
    /**
     * Largest raw "dur" seen, before any scaling by 1000; it picks the display unit in the
     * summary.
     */
    private Double maxDuration = 0.0;
    private boolean isOtTrace = true;
    /**
     * Cleared once any start or end time has to be converted from nanoseconds.
     */
    private boolean isIncludeDefaultExcl = true;
    /**
     * Maps a parent span id (psid as a string) to its child records; it is filled only by
     * processAllTraceSpans.
     */
    Map<String, ArrayList<JSONObject>> parentVsChild = new HashMap<String, ArrayList<JSONObject>>();

    public OtelTraceData(boolean isOtTrace) {
        this.isOtTrace = isOtTrace;
    }

    /**
     * The span ids are collected first so each record can tell whether its parent is in the batch.
     * The order of result decides which root record becomes rootSpan.
     */
    private void processTraceSpans(ArrayList<JSONObject> result) {
        Set<String> existingSpanIds = new HashSet<>();
        for (JSONObject record : result) {
            if (record.get("sid") != null) {
                existingSpanIds.add(record.get("sid").toString());
            }
        }
        
        result.forEach(record -> {
            long st = StringUtils.getAsLong(record.get("s_time"));
            long et = StringUtils.getAsLong(record.get("e_time"));
            // Example: an s_time of 1,700,000,000,000,000,000 is above the threshold and becomes
            // 1,700,000,000,000 ms; a value already in ms is left alone.
            if (st > NS_MS_THRESHOLD){
                isIncludeDefaultExcl = false;
                st /= 1000000; // Changing from nsec to msec
                record.remove("s_time");
                record.put("s_time",st);
            }
            if (et > NS_MS_THRESHOLD) {
                isIncludeDefaultExcl = false;
                et /= 1000000; // Changing from nsec to msec
                record.remove("e_time");
                record.put("e_time",et);
            }
            // The raw value feeds maxDuration; what is stored depends on the trace kind: 0.25
            // stays 0.25 for an OT trace and becomes 250.0 otherwise.
            Double duration = StringUtils.getAsDouble(record.get("dur"));
            if (duration > this.maxDuration) {
                this.maxDuration = duration;
            }
            if (this.isOtTrace) {
                record.put("duration", duration);
            } else {
                record.put("duration", duration * 1000);
            }
            // cloud_info and http arrive as key/value pair arrays and are replaced by flat maps; a
            // missing array gives an empty map, so setSummary can read "http" safely.
            Map<String, Object> aws = this.processKeyValue((JSONArray)record.remove("cloud_info"));
            record.put("aws", aws);
            Map<String, Object> http = this.processKeyValue((JSONArray)record.remove("http"));
            record.put("http", http);
            // npsid is the parent used for display: the real psid only when that span exists in
            // this batch, otherwise the dummy root, so no span points at an absent parent.
            if(record.get("psid")!= null){
                String psid = record.get("psid").toString();
                if (!existingSpanIds.contains(psid)) {
                    record.put("npsid", DUMMY_PSID);
                } else {
                    record.put("npsid", psid);
                }
            } else {
                record.put("npsid", DUMMY_PSID);
            }
            if (record.get("origin_hash") == null) {
                // Because JSONObject is a HashMap, this stores an explicit null under "parent"
                // rather than leaving the key absent.
                if (!(record.containsKey("root")) && !this.isOtTrace) {
                    record.put("parent", null);
                }
            }
            // The times compared here are already in milliseconds, because st and et were
            // converted above.
            if ((traceStartTime > -1 && traceStartTime > st) || traceStartTime == -1) {
                traceStartTime = st;
            }
            if ((traceEndTime > -1 && et > traceEndTime) || traceEndTime == -1) {
                traceEndTime = et;
            }

            Object lstObj = record.get("lst");
            String lstVal = lstObj != null ? lstObj.toString() : "";

            // For x-ray spans the title is set only when styp contains "::"; other x-ray spans get
            // no title. All other spans use their name.
            if (lstVal.equals("x-ray")) {
                Object service_type = record.get("styp");
                if (service_type != null && service_type.toString().contains("::")) {
                    record.put("tittle", record.get("styp"));
                }
            } else {
                record.put("tittle", record.get("name"));
            } 
            
            if (record.containsKey("root") && rootSpan == null) {
                rootSpan = record;
            }
            // Re-putting the value makes the "type" key present, holding null when it was absent.
            record.put("type", record.get("type"));
            record.put("hidden", false);
            record.put("toggled", false);
            // These internal storage fields are removed before the record goes out.
            record.remove("_zl_source");
            record.remove("_zl_received_time");
            record.remove("_zl_timestamp");
            record.remove("_zlf__zl_received_time");
            record.remove("_zlf__zl_timestamp");
            record.remove("_zlf__zl_source");
            record.remove("_zlf_e_time");
            record.remove("_zlf_s_time");
            record.remove("_zl_unique_id");
            record.remove("_zlf_dur");
            record.remove("_zl_logIdentifier");
            arrangedSpans.add(record);
        });
        // The summary is built before the dummy root is added, so span_count counts only real
        // spans; 5 spans give 5.
        setSummary(result.size());
        setDummyRoot();
    }
    
    /**
     * The clone of a HashMap-based JSONObject is shallow, so nested maps such as "http" are shared
     * with the real root. The clone gets the dummy id and has its npsid removed so it has no
     * parent. The real root is then pointed at it, making it the common parent of the root and of
     * every orphaned span.
     */
    private void setDummyRoot() {
        if (rootSpan != null) {
            JSONObject dummyRoot = (JSONObject) rootSpan.clone();
            dummyRoot.put("sid", DUMMY_PSID);
            dummyRoot.put("name", "Dummy Root Span");
            dummyRoot.put("hidden", true);
            dummyRoot.put("psid", "");
            dummyRoot.put("err", false);
            dummyRoot.remove("c_param");  
            dummyRoot.remove("npsid");
            arrangedSpans.add(dummyRoot);
            rootSpan.put("npsid", DUMMY_PSID);
        }
    }
    
    
    /**
     * Durations are the trace span in ms divided by 1000, so start 1000 and end 3500 give 2.5
     * seconds. The unit comes from the largest single span duration: 0.4 gives µs, 250 gives ms
     * and 1500 gives sec.
     */
    private void setSummary(int spanCount) {
        if (rootSpan != null) {
            summary.put("start_time", this.traceStartTime);
            summary.put("end_time", this.traceEndTime);
            summary.put("trace_id",rootSpan.get("tr_id"));
            summary.put("log_sub_type",rootSpan.get("lst"));
            // This map was put in place by processTraceSpans, so it exists even when the record
            // had no http data.
            Map<String, Object> http= (Map) rootSpan.get("http");
            summary.put("url",http.get("url"));
            summary.put("span_count", spanCount);
            summary.put("isIncludeDefaultExcl", this.isIncludeDefaultExcl);
            double diff = traceEndTime - traceStartTime;
            if (isOtTrace) {
                String unit = "";
                summary.put("duration", StringUtils.getAsDouble(diff / 1000));
                // OT traces read status and method from top-level root span fields; the other
                // branch reads them from the http map.
                summary.put("status", rootSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue()));
                summary.put("method", rootSpan.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue()));
                if (this.maxDuration < 1.0) {
                    unit = Character.toString('\u00B5') + "s";
                } else if (this.maxDuration < 1000) {
                    unit = "ms";
                } else {
                    unit = "sec";
                }
                summary.put("unit",unit);
            } else {
                summary.put("duration", StringUtils.getAsDouble(diff/1000));
                summary.put("method", http.get("method"));
                summary.put("status", http.get("status"));
            }
        }
    }

    /**
     * Each child list is sorted by start time, and then the tree is walked from rootSpan, which
     * must not be null. When the root has a psid, a copy that keeps the psid is emitted and the
     * psid is removed from the stored rootSpan.
     */
    private void sortAndAddLevelToSpanList() {

        Comparator<Object> compareByValue = new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Long value1 = StringUtils.getAsLong(((JSONObject) o1).get("s_time"));
                Long value2 = StringUtils.getAsLong(((JSONObject) o2).get("s_time"));
                return value1.compareTo(value2);
            }
        };

        for (Map.Entry<String, ArrayList<JSONObject>> childs : parentVsChild.entrySet()) {
            Collections.sort(childs.getValue(), compareByValue);
        }

        int level = 0;
        String parentSpanid = rootSpan.get("sid").toString();
        rootSpan.put("level", level++);

        if (rootSpan.get("psid") != null) {
            JSONObject rootSpanDetails = new JSONObject();
            rootSpanDetails.putAll(rootSpan);
            rootSpan.remove("psid");
            addspanLevel(level, parentSpanid, rootSpanDetails);
        } else {
            addspanLevel(level, parentSpanid, rootSpan);
        }
    }

    /**
     * Turns [{"key":k,"value":v}, ...] into {k:v}. A repeated key keeps its last value, and an
     * item with no "key" throws when toString is called on null.
     */
    @SuppressWarnings("unchecked")
	private Map<String, Object> processKeyValue(JSONArray data) {
        Map<String, Object> mapData = new HashMap<>();
        if (data != null) {
            for (Object i : data) {
                Map<Object, Object> item = (Map<Object, Object>) i;
                mapData.put(item.get("key").toString(), item.get("value"));
            }
        }
        return mapData;
    }

    /**
     * Pre-order walk: the span is appended first, then each child is given level, its id is added
     * to child_span_ids and it is visited at level+1. Example: root A with children C (s_time 3)
     * and B (s_time 5) gives the order A, C, B with levels 0, 1, 1.
     */
    private void addspanLevel(int level, String parentSpanid, JSONObject addSpan) {
        List<String> nextSpan = new ArrayList<>();
        ArrayList<JSONObject> childList = parentVsChild.get(parentSpanid);
        arrangedSpans.add(addSpan);
        if (childList != null && !childList.isEmpty()) {
            for (JSONObject child : childList) {
                nextSpan.add(child.get("sid").toString());
                child.put("level", level);
            }
            level++;
            addSpan.put("child_span_ids", nextSpan);
            addSpan.put("toggled", false);
            for (int index = 0; index < nextSpan.size(); index++) {
                addspanLevel(level, nextSpan.get(index), childList.get(index));
            }
        }
    }

    public JSONObject getTraceDataJson(ArrayList<JSONObject> result) throws IOException {
        JSONObject finalData = new JSONObject();
        // Merging and sorting must come before processing, because the first root record in
        // start-time order becomes rootSpan.
        this.processTraceSpans(mergeAndSortSpans(result));
        finalData.put("root_span", rootSpan);
        finalData.put("summary_data", summary);
        finalData.put("trace_data", arrangedSpans);
        return finalData;
    }

    /**
     * Records logged as "s247openai" are not spans themselves. Each is indexed by sid, a later one
     * with the same sid replaces an earlier one, and any without a sid or without a matching span
     * is dropped.
     */
    private ArrayList<JSONObject> mergeAndSortSpans(ArrayList<JSONObject> result) {
        Map<String, JSONObject> llmBySid = new HashMap<>();
        ArrayList<JSONObject> spanList = new ArrayList<>();

        for (JSONObject record : result) {
            if ("s247openai".equals(record.get("_zlf__zl_logtype"))) {
                if (record.get("sid") != null) {
                    llmBySid.put(record.get("sid").toString(), record);
                }
            } else {
                spanList.add(record);
            }
        }

        if (!llmBySid.isEmpty()) {
            for (int i = 0; i < spanList.size(); i++) {
                JSONObject span = spanList.get(i);
                if (span.get("sid") != null) {
                    JSONObject llmRecord = llmBySid.get(span.get("sid").toString());
                    if (llmRecord != null) {
                        JSONObject merged = new JSONObject();
                        // The LLM fields go in first and the span fields second, so the span's
                        // value wins on any key both records share.
                        merged.putAll(llmRecord);
                        merged.putAll(span);
                        spanList.set(i, merged);
                    }
                }
            }
        }

        // Collections.sort is stable, so spans with equal start times keep their input order.
        Collections.sort(spanList, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Long value1 = StringUtils.getAsLong(((JSONObject) o1).get("s_time"));
                Long value2 = StringUtils.getAsLong(((JSONObject) o2).get("s_time"));
                return value1.compareTo(value2);
            }
        });

        return spanList;
    }

    public JSONArray getTraceDataJsonForAllTracesView(ArrayList<JSONObject> result) throws IOException {
        this.processAllTraceSpans(result);
       return arrangedSpans;
    }

    /**
     * Unlike processTraceSpans, this path does no nanosecond conversion and writes the scaled
     * duration back into "dur" itself; a missing dur counts as 0.0.
     */
    private void processAllTraceSpans(ArrayList<JSONObject> result) {

        result.forEach(record -> {
            long st = StringUtils.getAsLong(record.get("s_time"));
            long et = StringUtils.getAsLong(record.get("e_time"));
            Double duration = record.get("dur") != null ? StringUtils.getAsDouble(record.get("dur")) : 0.0;
            if (duration > this.maxDuration) {
                this.maxDuration = duration;
            }
            if (this.isOtTrace) {
                record.put("dur", duration);
            } else {
                record.put("dur", duration * 1000);
            }
            if ((traceStartTime > -1 && traceStartTime > st) || traceStartTime == -1) {
                traceStartTime = st;
            }
            if ((traceEndTime > -1 && et > traceEndTime) || traceEndTime == -1) {
                traceEndTime = et;
            }

            if (record.get("lst") != null && record.get("lst").toString().equals("x-ray")) {
                Object service_type = record.get("styp");
                if (service_type != null && service_type.toString().contains("::")) {
                    record.put("tittle", record.get("styp"));
                }
            } else {
                record.put("tittle", record.get("name"));
            } 
            // Every root marker is normalized to the string "true", whatever value it had.
            if (record.containsKey("root")) {
                record.put("root", "true");
            }
            if (record.containsKey("root") && rootSpan == null) {
                rootSpan = record;
            } else if (record.containsKey("root") && rootSpan != null
                    && (Long) rootSpan.get("s_time") > (Long) record.get("s_time")) {
                rootSpan = record;
            }
            // The lookup uses the raw psid object and the insert uses its string, so the two agree
            // when psid is a String. A record with a null psid gets a list that is never stored,
            // so it is never anyone's child.
            if (parentVsChild.get(record.get("psid")) != null) {
                ArrayList<JSONObject> childList = parentVsChild.get(record.get("psid"));
                childList.add(record);
            } else {
                ArrayList<JSONObject> childList = new ArrayList<>();
                childList.add(record);
                if (record.get("psid") != null) {
                    parentVsChild.put(record.get("psid").toString(), childList);
                }
            }
            record.put("type", record.get("type"));
            record.put("hidden", false);
            record.remove("_zl_source");
            record.remove("_zl_received_time");
            record.remove("_zl_timestamp");
            record.remove("_zlf__zl_received_time");
            record.remove("_zlf__zl_timestamp");
            record.remove("_zlf__zl_source");
        });
        this.sortAndAddLevelToAllSpanList();
    }

    /**
     * Orders each child list by start time and then walks the tree from rootSpan at level 0, which
     * must be set. Spans whose parent chain does not reach this root never reach arrangedSpans.
     */
    private void sortAndAddLevelToAllSpanList() {

        Comparator<Object> compareByValue = new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Long value1 = StringUtils.getAsLong(((JSONObject) o1).get("s_time"));
                Long value2 = StringUtils.getAsLong(((JSONObject) o2).get("s_time"));
                return value1.compareTo(value2);
            }
        };

        for (Map.Entry<String, ArrayList<JSONObject>> childs : parentVsChild.entrySet()) {
            Collections.sort(childs.getValue(), compareByValue);
        }

        int level = 0;
        String parentSpanid = rootSpan.get("sid").toString();
        rootSpan.put("level", level++);
        addAllspanLevel(level, parentSpanid, rootSpan);
    }

    /**
     * Emits the root and its children and then hands each child to addallspanLevel, which repeats
     * the same step for every deeper level.
     */
    private void addAllspanLevel(int level, String parentSpanid, JSONObject addSpan) {
        List<String> nextSpan = new ArrayList<>();
        ArrayList<JSONObject> childList = parentVsChild.get(parentSpanid);
        arrangedSpans.add(addSpan);
        if (childList != null && !childList.isEmpty()) {
            for (JSONObject child : childList) {
                nextSpan.add(child.get("sid").toString());
                child.put("level", level);
            }
            level++;
            addSpan.put("child_span_ids", nextSpan);
            addSpan.put("toggled", false);
            for (int index = 0; index < nextSpan.size(); index++) {
                addallspanLevel(level, nextSpan.get(index), childList.get(index));
            }
        }
    }

    /**
     * Recursive depth-first step: the span is appended, its children are given the current level
     * and listed under child_span_ids, then each child is visited one level deeper in start-time
     * order.
     */
    private void addallspanLevel(int level, String parentSpanid, JSONObject addSpan) {
        List<String> nextSpan = new ArrayList<>();
        ArrayList<JSONObject> childList = parentVsChild.get(parentSpanid);
        arrangedSpans.add(addSpan);
        if (childList != null && !childList.isEmpty()) {
            for (JSONObject child : childList) {
                nextSpan.add(child.get("sid").toString());
                child.put("level", level);
            }
            level++;
            addSpan.put("child_span_ids", nextSpan);
            addSpan.put("toggled", false);
            for (int index = 0; index < nextSpan.size(); index++) {
                addallspanLevel(level, nextSpan.get(index), childList.get(index));
            }
        }
    }

}
