/*
 * Links the spans of one payload into a tree by their ids and annotates each span in place, with
 * what the trace view reads: its child positions, its own time without children, and whether it is
 * recorded. applyConfigInfo must run before getMethodInfo is read, since the shared JSON object is
 * only changed by it.
 */
package com.me.apminsight.client.api.data.processor;

import com.manageengine.apminsight.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Turns the span list (span_info) of one agent payload into the tree TraceSpanProcessor walks:
 * each span's childIndex, exclusiveTime and pr, and the root's index.
 */
public class MethodInfoProcessor {

    private final JSONObject methodInfo;

    public MethodInfoProcessor(JSONObject methodInfo) {
        this.methodInfo = methodInfo;
    }

    /**
     * A span's parent is the span whose si is its psi, and rootspanindex is the first span without
     * a parent in the list. exclusiveTime is the span's md less its children's md (at least 0). pr
     * is 1 (recorded) for the span at position 0, which carries the transaction's fields, for a
     * span with exceptions (ei), and for one whose exclusive time reaches the agent config's
     * transaction.trace.span.threshold (ms); else 0.
     */
    public void applyConfigInfo(HashMap agentConfig, JSONObject appInfo) {
        JSONArray spans = (JSONArray) methodInfo.get("span_info");
        // Maps each span id to its position so that parent lookups are constant time; a repeated
        // si leaves the later position.
        Map<Object, Integer> indexById = new HashMap<Object, Integer>();
        for (int i = 0; i < spans.size(); i++) {
            JSONObject span = (JSONObject) spans.get(i);
            indexById.put(span.get("si"), i);
            // Every span gets an empty child list first, so the parent pass below can add to any
            // span.
            span.put("childIndex", new ArrayList<Integer>());
        }
        Integer rootIndex = null;
        for (int i = 0; i < spans.size(); i++) {
            // A psi that matches no si, including a missing one, gives null and treats the span as
            // a root candidate.
            Integer parent = indexById.get(((JSONObject) spans.get(i)).get("psi"));
            if (parent != null) {
                ((List<Integer>) ((JSONObject) spans.get(parent)).get("childIndex")).add(i);
            } else if (rootIndex == null) {
                // Only the first parentless span counts; when every span has a parent,
                // rootspanindex stays null.
                rootIndex = i;
            }
        }
        methodInfo.put("rootspanindex", rootIndex);
        // The threshold is read once and used for every span.
        long threshold = StringUtils.getAsLong(agentConfig.get("transaction.trace.span.threshold"));
        for (int i = 0; i < spans.size(); i++) {
            JSONObject span = (JSONObject) spans.get(i);
            long exclusiveTime = StringUtils.getAsLong(span.get("md"));
            // Children are the direct ones only, so each span's md is subtracted once, from its
            // own parent.
            for (Integer child : (List<Integer>) span.get("childIndex")) {
                exclusiveTime -= StringUtils.getAsLong(((JSONObject) spans.get(child)).get("md"));
            }
            // Children that overlap can together outlast their parent; for example md 100 with
            // children of 70 and 50 gives -20, kept as 0.
            exclusiveTime = Math.max(exclusiveTime, 0L);
            span.put("exclusiveTime", exclusiveTime);
            // Example: exclusive time 20 with a threshold of 25 gives 0 unless the span is at
            // position 0 or has ei.
            span.put("pr", i == 0 || span.get("ei") != null || exclusiveTime >= threshold ? 1L : 0L);
        }
    }

    public JSONObject getMethodInfo() {
        return methodInfo;
    }
}
