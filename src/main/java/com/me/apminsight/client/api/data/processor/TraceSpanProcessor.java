/*
 * Flattens one transaction's tree of spans into flat span records, exception and HTTP-error
 * records, and funnel events, and returns all three lists in one JSON object. processInstanceTrace
 * starts the walk at the root span, spanFilter recurses depth-first through each span's child
 * indices, and appendSpan builds one record per kept span. While it does so, appendSpan updates
 * the instance fields: the span list, the exception-class tallies, the total exception count, the
 * HTTP-error flag and the funnel events. After the walk, processInstanceTrace turns those tallies
 * into per-class exception records and, when the flag is set, one status-code error record. None
 * of these fields is ever cleared, so each call adds to whatever earlier calls on the same
 * instance left behind.
 */
package com.me.apminsight.client.api.data.processor;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.APMInsightConstants;
import com.manageengine.apminsight.server.dao.APMRequestAttributeResult;
import com.manageengine.apminsight.server.dataprocessor.APMTraceSpanProcessor;
import com.manageengine.apminsight.server.util.APMInsightUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TraceSpanProcessor {	
    /**
     * Span records in the order appendSpan finishes them. A parent is always added before its
     * children, so when the root passes the filter it sits at position 0 and later spans update it
     * there.
     */
    JSONArray tracespanMetrics = new JSONArray();
    JSONArray errorAndExceptionMetrics = new JSONArray();
    /**
     * Funnel events: one "txn" event for the root span and one "exception" event for each span
     * whose record carries an exception list, both only for transactions named under
     * transaction/http/.
     */
    JSONArray funnelEvents = new JSONArray();
    /**
     * Running tally of exception classes across all spans, kept as {"Key": class, "Value": count}
     * objects and copied onto the root record. For example, two IOException entries give one
     * object with Value 2.
     */
    JSONArray errClazzList = new JSONArray();
    /**
     * Set by the root span when its HTTP code is 400 or more. It makes processInstanceTrace add a
     * status-code error record.
     */
    boolean isHttpError = Boolean.FALSE;
    /**
     * Per-class exception counts filled by processExceptionData and turned into one exception
     * record per key by formExceptionData. A null class is counted under the string "null".
     */
    Map<String,Integer> exceptionMap = new HashMap<String,Integer>();
    /**
     * Replaces an underscore-led segment that contains a digit with "_*", except at the very start
     * and only when the segment is followed by "_", the end, or a closing backtick at the end. For
     * example "orders_2023" becomes "orders_*", "user_ab12_log" becomes "user_*_log", and "_12" is
     * left as it is.
     */
    public static final String DB_OPN_NORMALIZE_REGEX = "(?<!^)(_)[a-zA-Z@]*[0-9]+[a-zA-Z0-9@]*(?=(\\_|\\z|`\\z))";
	List<APMRequestAttributeResult> requestAttributes = new ArrayList<>();
    /**
     * Total number of exception entries seen across every span. It is written onto the root record
     * as the exception count.
     */
    Long expCount = 0l;

	/**
	 * The JSON object returned has the keys span_data, exception_data and funnel_data. span_data
	 * is read from the field, not from the tracespanMetrics parameter. The request attributes must
	 * be loaded before the walk because appendSpan reads them for the root span.
	 */
	public JSONObject processInstanceTrace(final JSONObject application_info,MethodInfoProcessor methodProcessor,TxnInfoProcessor txnProcessor, JSONArray tracespanMetrics) {
        requestAttributes = txnProcessor.getRequestAttributes();
        updateTracespanMetrics(application_info, methodProcessor.getMethodInfo(), txnProcessor.getTxnInfo());
        // Runs after the walk, because exceptionMap is filled only while appendSpan visits spans.
        if (exceptionMap.size()>0) {
            errorAndExceptionMetrics.addAll(formExceptionData(exceptionMap, application_info, txnProcessor.getTxnInfo()));
        }
        if(isHttpError){
            errorAndExceptionMetrics.addAll(processErrorData(application_info, txnProcessor.getTxnInfo()));
        }
        JSONObject logMetrics = new JSONObject();
        logMetrics.put("span_data", this.tracespanMetrics);
        logMetrics.put("exception_data", errorAndExceptionMetrics);
        logMetrics.put("funnel_data", funnelEvents);

        return logMetrics;

	}

	private void updateTracespanMetrics(JSONObject application_info,JSONObject methodInfo,JSONObject txnInfo){
		// The traversal's first parent id is the psi of the element at position 0 of span_info.
		// The walk itself starts at the position stored under rootspanindex.
		JSONObject rootSpan = (JSONObject) ((JSONArray) methodInfo.get("span_info")).get(0); 
		spanFilter(application_info,methodInfo,txnInfo,(String)rootSpan.get("psi"),(int)methodInfo.get("rootspanindex"));
	}

    /**
     * Emits a record only for spans whose "pr" is a positive Long, and only those become the
     * parent id of their descendants. A span that is skipped is still descended into, and its
     * children inherit the nearest emitted ancestor's id. For example, with A(pr 1) -> B(pr 0) ->
     * C(pr 1), C's parent id is A's si.
     */
    private void spanFilter(JSONObject application_info,JSONObject methodInfo,JSONObject txnInfo,String parentSpanid,int index){
		JSONObject thisObj = (JSONObject)((JSONArray)methodInfo.get("span_info")).get(index);
		if(thisObj.get("pr")!=null && (Long)thisObj.get("pr") > 0L){
			appendSpan(application_info, methodInfo, txnInfo, parentSpanid, index);
			parentSpanid = (String)thisObj.get("si");
		}
        // A span with no childIndex list is a leaf and ends this branch. An empty list ends it the
        // same way through the count check below.
        if(thisObj.get("childIndex")==null){
            return;
        }
		int childCount = ((ArrayList)thisObj.get("childIndex")).size();
		if(childCount > 0){
			for(int i=0;i<childCount;i++){
				// Each child index points back into the same span_info array, so the tree is
				// stored as positions in that array rather than as nested objects.
				spanFilter(application_info,methodInfo,txnInfo,parentSpanid,(Integer)((ArrayList)thisObj.get("childIndex")).get(i));
			}
		}

	}

	/**
	 * Builds one flat record for the span at the given position: transaction-wide fields,
	 * root-only fields, per-span timing and flags, then optional blocks for distributed, database,
	 * HTTP-call, host, query, stack, plan and exception data. The record is appended to
	 * tracespanMetrics only at the very end. Because of that, a span's exceptions can update the
	 * root record only when some record has already been added.
	 */
	private void appendSpan(JSONObject application_info,JSONObject methodInfo,JSONObject txnInfo,String parentSpanId,int index){
		JSONObject spanMetrics = new JSONObject();
		JSONObject span = (JSONObject) ((JSONArray) methodInfo.get("span_info")).get(index);
        //Common information for all spans
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue(), application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue(), application_info.get("application_name"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SERVICE_TYPE.getValue(), application_info.get("application_type"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue(),application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_NAME.getValue(), application_info.get("application_name"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue(), txnInfo.get("trace_id"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue(), txnInfo.get("t_name"));
        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue(), txnInfo.get("s_time"));
        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(),txnInfo.get("s_time"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue(), txnInfo.get("url"));
		// Root-only fields are tied to position 0 in span_info, not to rootspanindex.
		if (index == 0) {
			spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ROOT.getValue(), true);
			spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.REQUEST_COUNT.getValue(), 1);
			if (txnInfo.containsKey("http_method_name")) {
				spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue(), txnInfo.get("http_method_name"));
			}
			if (txnInfo.containsKey("http_headers")) {
				spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS.getValue(), txnInfo.get("http_headers"));
			}
			if (txnInfo.containsKey("custom_params")) {
				spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM.getValue(), txnInfo.get("custom_params"));
			}
			if (txnInfo.containsKey("http_input_parms")) {
				spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS.getValue(), txnInfo.get("http_input_parms"));
            }
            if (txnInfo.containsKey("dt_count")) {
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_COUNT.getValue(), txnInfo.get("dt_count"));
            }
            if (txnInfo.containsKey("memalloc")) {
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.MEMORY_USAGE.getValue(), txnInfo.get("memalloc"));
            }
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CPU.getValue(), txnInfo.get("cputime"));
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_IN.getValue(), txnInfo.get("bytes_in"));
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_OUT.getValue(), txnInfo.get("bytes_out"));
			spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue(), txnInfo.get("httpcode"));
            // The code is cast to a long, so the value must be a Long whenever it is present.
            if (txnInfo.get("httpcode") != null && (long) txnInfo.get("httpcode") >= 400) {
				isHttpError = Boolean.TRUE;
				spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR_COUNT.getValue(), 1);
            }
            // Each request attribute adds its own field to the record. The span's "ie" flag is
            // overwritten on every pass, so the last attribute decides it; it is read again
            // further down for ERROR and EXCEPTION_COUNT.
            for (APMRequestAttributeResult result : requestAttributes) {
                spanMetrics.put(result.getEsField(), result.getValue());
                span.put("ie", result.isError() ? 1l : 0);
            }
            // Runs after the attribute loop so that the root span's values are final. The funnel
            // event reads only md from the span.
            addRootFunnelEvent(application_info, txnInfo, span);

        }
        // Context information
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.THREAD_ID.getValue(), txnInfo.get("thread_id"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.THREAD_NAME.getValue(), txnInfo.get("thread_name"));
        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SESSION_ID.getValue(), txnInfo.get("session_id"));
        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue(), txnInfo.get("transactionDuration"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue(), parentSpanId);
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue(), span.get("si"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.START_TIME.getValue(), span.get("st"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.END_TIME.getValue(), span.get("et"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DURATION.getValue(), span.get("md"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCLUSIVE_TIME.getValue(), span.get("exclusiveTime"));
		spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue(), span.get("cn"));
    // The flags "if", "ie" and "ex" are compared only against the Long 1. A missing flag or any
    // other value gives false or "internal".
    if(span.get("if")!=null && (long)span.get("if")==1l){
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FAULT.getValue(), true);
      }
      else{
        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FAULT.getValue(), false);
      }
      if(span.get("ie")!=null && (long)span.get("ie")==1l){
        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR.getValue(), true);
    }
    else{
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR.getValue(), false);
    }
      if(span.get("ex")!=null && (long)span.get("ex")==1l){
        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_KIND.getValue(), "external");
  }
  else{
        spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_KIND.getValue(), "internal");
  }
        // Each key/value pair of the distributed map becomes a {"Key", "Value"} entry. An
        // instance_id value is also resolved through InsightUtilApi into the peer instance id.
        if (span.get("dt") != null) {//For Distributed Spans / Client Server Relationship
            JSONObject distributed_trace = (JSONObject) span.get("dt");
            JSONArray distributed_trace_list = new JSONArray();
            Iterator<String> iterator = distributed_trace.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = distributed_trace.get(key);
                JSONObject eachEntry = new JSONObject();
                eachEntry.put("Key", key);
                if(key.equals("instance_id"))
                    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_INSTANCE_ID.getValue(), InsightUtilApi.getInstanceIdFromMappedKey(value.toString()));
                eachEntry.put("Value", value);
                distributed_trace_list.add(eachEntry);
            }
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_DATA.getValue(), distributed_trace_list);
		}
        // Joins the operation names (upper-cased) and the normalised table names with commas, then
        // joins the two lists with "/". For example, select on orders_2023 and insert on users
        // gives "SELECT,INSERT/orders_*,users".
        if (span.get("databaseoperations") != null && ((JSONArray) span.get("databaseoperations")).size() > 0) {
            String operationname = "";
            String tablename = "";
            for (Object operations : (JSONArray) span.get("databaseoperations")) {
              JSONObject operation = (JSONObject) operations;
              // The first operation starts both strings and each later one appends to them. The
              // check compares references against the "" literal the strings were set to.
              if (operationname != "" && tablename != "") {
                operationname = operationname + "," + operation.get("dbName").toString().toUpperCase();
                tablename = tablename + "," + handleAlphaNumeric(String.valueOf(operation.get("dbTable")),
                    DB_OPN_NORMALIZE_REGEX);
              } else {
                operationname = operation.get("dbName").toString().toUpperCase();
                tablename = handleAlphaNumeric(String.valueOf(operation.get("dbTable")), DB_OPN_NORMALIZE_REGEX);
              }
            }
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DATABASE_OPERATIONS.getValue(),
                operationname + "/" + tablename);
            // db_n takes the part of fn before its first "-". fn must be a non-null String here.
            spanMetrics.put("db_n", ((String)span.get("fn")).split("-")[0]);
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FUNCTION_NAME.getValue(), operationname);
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.NAME.getValue(), span.get("fn"));

        } else {
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.NAME.getValue(), span.get("fn"));

        }

        // fn is split on " - ". The method is the first part with everything up to the last "]"
        // and the spaces after it removed, and the status is the second part only when there are
        // at least three parts. For example, "[c] GET - 404 - /api" gives GET and "404"; with
        // fewer parts the status stays 0.
        if (String.valueOf(span.get("cn")).equalsIgnoreCase("HTTP CALL")) {// For HTTP CALLs
            String url = String.valueOf(span.get("fn"));
            String[] urlParts = url.split(" - ");
            if (urlParts.length > 0) {
                String method = urlParts[0];
                method = method.replaceAll("^.*\\]\\s*", "").trim();
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNAL_METHOD.getValue(), method);
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNAL_STATUS.getValue(), 0);
            }
            if (urlParts.length > 2) {
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNAL_STATUS.getValue(), urlParts[1]);
            }
        }
        //For DB Calls
        if (span.get("hn") != null) {
            // A hostType of 2 files hn under the IP key, and any other value files it under the
            // peer host key. The port defaults to 0 when pn cannot be read as a long.
            if (StringUtils.getAsInteger(span.get("hostType")) == 2) {
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.IP.getValue(), span.get("hn"));
            }
            else{
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_HOST.getValue(), span.get("hn"));
            }
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_PORT.getValue(), StringUtils.getAsLong(span.get("pn"),0l));
        }
        if (span.get("dn") != null) {
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_NAME.getValue(), span.get("dn"));
        }
        // An empty query string is still stored as the statement, but no hash is made for it.
        if(span.get("qs")!=null){
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT.getValue(), span.get("qs"));
            if(!"".equals(span.get("qs"))){
                String queryString = (String)span.get("qs");
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT_HASH.getValue(),APMInsightUtil.generateHashValue(queryString));
            }
        }
        // Each frame becomes one line, and the joined text is split back on newlines into a list.
        // That list is stored only when at least one frame was formatted.
        if (span.get("mst") != null) {
            String stacktrace = makeStacktraceFromData((JSONArray) span.get("mst"));
            if (stacktrace != "") {
                String[] stacktraceList = stacktrace.split("\n");
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STACK_TRACE.getValue(), new ArrayList<String>(Arrays.asList(stacktraceList)));
            }
        }
    Object explainPlan = span.get("qsp");
    // Only a Map execution plan is formatted and stored. Any other type is ignored.
    if (explainPlan instanceof Map) {
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_EXECUTION_PLAN.getValue(),
          APMTraceSpanProcessor.formatParams((Map) explainPlan));
    }
	//For Span Error Data
        if(span.get("ei")!=null){
            // exceptionMap is updated here, before the loop below, so the per-class exception
            // records cover every span with "ei", whether or not its record can reach the root.
            processExceptionData(span);
            ArrayList<String> exceptionClassList = new ArrayList<String>();
	    	ArrayList<String> exceptionCauseList = new ArrayList<String>();
	    	JSONArray errorList = new JSONArray();
	    	for(Object einfo:(JSONArray)span.get("ei")){// Exception data
				JSONObject errinfo = (JSONObject)einfo;
			    exceptionClassList.add((String) errinfo.get("err_clz"));
                exceptionCauseList.add((String) errinfo.get("str"));
                //Calculate the count for each error class
                if (errClazzList.size() != 0) {
                    int flag = 0;
                    for (Object obj : errClazzList) {
                        JSONObject errObj = (JSONObject) obj;
                        if (Objects.equals(errObj.get("Key"), errinfo.get("err_clz"))) {
                            errObj.put("Value", (int) errObj.get("Value") + 1);
                            flag = 1;
                            break;
                        }
                    }
                    if(flag!=1){
                        JSONObject obj = new JSONObject();
                        obj.put("Key", errinfo.get("err_clz"));
                        obj.put("Value", 1);
                        errClazzList.add(obj);
                    }
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("Key", errinfo.get("err_clz"));
                    obj.put("Value", 1);
                    errClazzList.add(obj);
                }
                //For each entry of Cause
                Iterator<String> iterator = errinfo.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = errinfo.get(key);
                    JSONObject eachEntry = new JSONObject();
                    eachEntry.put("Key", key);
                    eachEntry.put("Value", value);
                    errorList.add(eachEntry);
                }
                expCount++;

            }
            if (exceptionClassList.size() > 0) {
	    	    spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue(),exceptionClassList);
}
            if (exceptionCauseList.size() > 0) {
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_MESSAGE.getValue(), exceptionCauseList);
            }
	    	spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CAUSE.getValue(),errorList);
            // Marks the first record, normally the root, as faulty and attaches the shared class
            // tally and total count. The tally is the same object on every update, so later spans
            // keep changing what the root holds.
            if (tracespanMetrics.size() > 0) {
                JSONObject root = (JSONObject) tracespanMetrics.get(0);
                root.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FAULT.getValue(), true);
                root.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_VS_COUNT.getValue(), errClazzList);
                root.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue(), expCount);
                tracespanMetrics.set(0, root);
            }
        }
        // A span flagged "ie" gets an EXCEPTION_COUNT of 1, which replaces nothing on the root,
        // because the root total is set separately above.
        if (span.get("ie") != null && (long) span.get("ie") == 1l) {
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue(), 1);
        }
        // Must run before the record is added, since it reads the exception list and count that
        // this method just set.
        addExceptionFunnelEvent(application_info, txnInfo, spanMetrics);
        tracespanMetrics.add(spanMetrics);
    }

    /**
     * Builds a "txn" funnel event only when the transaction name starts with transaction/http/.
     * The grouped name, domain and path come from buildGroupedTxnAndUrl, and optional values are
     * added through putIfPresent.
     */
    private void addRootFunnelEvent(JSONObject application_info, JSONObject txnInfo, JSONObject rootSpan) {
        Map<String, String> txnAndUrl = buildGroupedTxnAndUrl(txnInfo);
        if (txnAndUrl == null) {
            return;
        }
        JSONObject event = new JSONObject();
        event.put("type", "txn");
        event.put("module", "APM");
        event.putAll(txnAndUrl);
        APMInsightUtil.putIfPresent(event, "appid", application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()));
        APMInsightUtil.putIfPresent(event, "ins_id", application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
        APMInsightUtil.putIfPresent(event, "service_type", application_info.get("application_type"));
        APMInsightUtil.putIfPresent(event, "ct", txnInfo.get("s_time"));
        APMInsightUtil.putIfPresent(event, "response_time", rootSpan.get("md"));
        APMInsightUtil.putIfPresent(event, "http_status_code", txnInfo.get("httpcode"));
        APMInsightUtil.putIfPresent(event, "http_method", txnInfo.get("http_method_name"));
        APMInsightUtil.putIfPresent(event, "http_request_headers", txnInfo.get("http_headers"));
        APMInsightUtil.putIfPresent(event, "http_response_header", txnInfo.get("http_resp_headers"));
        APMInsightUtil.putIfPresent(event, "http_request_params", txnInfo.get("http_input_parms"));
        APMInsightUtil.putIfPresent(event, "trace_id", txnInfo.get("trace_id"));
        Object sessionIdObj = txnInfo.get("session_id");
        if (sessionIdObj != null) {
            // Only a session id with exactly one dot is used. For "abc.def", session_id becomes
            // "abcdef" and guid becomes "def"; any other shape adds neither field.
            String[] sessionParts = String.valueOf(sessionIdObj).split("\\.");
            if (sessionParts.length == 2) {
                APMInsightUtil.putIfPresent(event, "session_id", sessionParts[0] + sessionParts[1]);
                APMInsightUtil.putIfPresent(event, "guid", sessionParts[1]);
            }
        }
        event.put("event_count", 1L);
        funnelEvents.add(event);
    }

    /**
     * Emits an "exception" funnel event named after the first class in the record's exception
     * list. It returns early when the list is missing, empty or starts with an empty name, or when
     * the transaction is not under transaction/http/.
     */
    private void addExceptionFunnelEvent(JSONObject application_info, JSONObject txnInfo, JSONObject spanMetrics) {
        Object exceptionObj = spanMetrics.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue());
        String errorName = "";
        if (exceptionObj == null || (exceptionObj instanceof List && ((List) exceptionObj).isEmpty())) {
            return;
        }
        errorName = String.valueOf(((List) exceptionObj).get(0));
        if (StringUtils.isEmptyString(errorName)) {
            return;
        }
        Map<String, String> txnAndUrl = buildGroupedTxnAndUrl(txnInfo);
        if (txnAndUrl == null) {
            return;
        }
        JSONObject event = new JSONObject();
        event.put("event_name", errorName);
        event.put("type", "exception");
        event.put("module", "APM");
        APMInsightUtil.putIfPresent(event, "appid", application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()));
        APMInsightUtil.putIfPresent(event, "ins_id", application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
        APMInsightUtil.putIfPresent(event, "ct", txnInfo.get("s_time"));
        APMInsightUtil.putIfPresent(event, "domain", txnAndUrl.get("domain"));
        // event_count is present only for spans flagged "ie", because only those records get
        // EXCEPTION_COUNT.
        APMInsightUtil.putIfPresent(event, "event_count", spanMetrics.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue()));
        APMInsightUtil.putIfPresent(event, "trace_id", txnInfo.get("trace_id"));
        Object sessionIdObj = txnInfo.get("session_id");
        if (sessionIdObj != null) {
            String[] sessionParts = String.valueOf(sessionIdObj).split("\\.");
            if (sessionParts.length == 2) {
                APMInsightUtil.putIfPresent(event, "session_id", sessionParts[0] + sessionParts[1]);
                APMInsightUtil.putIfPresent(event, "guid", sessionParts[1]);
            }
        }
        funnelEvents.add(event);
    }

    private Map<String, String> buildGroupedTxnAndUrl(JSONObject txnInfo) {
        String txnName = txnInfo.get("t_name") != null ? String.valueOf(txnInfo.get("t_name")) : null;
        if (StringUtils.isEmptyString(txnName) || !txnName.startsWith("transaction/http/")) {
            return null;
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("event_name", txnName.substring("transaction/http/".length()));
        String url = txnInfo.get("url") != null ? String.valueOf(txnInfo.get("url")) : null;
        if (!StringUtils.isEmptyString(url)) {
            String hostAndPath = url;
            if (hostAndPath.startsWith("https://")) {
                hostAndPath = hostAndPath.substring("https://".length());
            } else if (hostAndPath.startsWith("http://")) {
                hostAndPath = hostAndPath.substring("http://".length());
            }
            int slash = hostAndPath.indexOf('/');
            // A URL with no slash, or one whose first slash is at position 0 after the scheme is
            // removed, is stored whole as the domain and gets no event_full_name.
            if (slash > 0) {
                result.put("domain", hostAndPath.substring(0, slash));
                result.put("event_full_name", hostAndPath.substring(slash));
            } else {
                result.put("domain", hostAndPath);
            }
        }
        return result;
    }

    /**
     * Each frame must be an array of class, function, file and a Long line number. For example,
     * ["A","run","A.java",12] becomes "(A)(run)(A.java:12)", and an empty class drops its leading
     * group. Every frame ends with a newline, and an empty input returns "".
     */
    private String makeStacktraceFromData(JSONArray stacktraceData){
    	String stacktrace="";
	for (Object stacks : stacktraceData) {
	    JSONArray stack = (JSONArray) stacks;
    	    String currentStack = "";
            String className = (String) stack.get(0);
            String functionName = (String) stack.get(1);
            String fileName = (String) stack.get(2);
            long lineNumber = (long) stack.get(3);

            if (!StringUtils.isEmptyString(className)) {
            	currentStack = String.format("(%s)(%s)(%s:%d)\n", className, functionName, fileName, lineNumber);
            }
            else {
            	currentStack = String.format("(%s)(%s:%d)\n", functionName, fileName, lineNumber);
            }
            stacktrace += currentStack;
        }
	    return stacktrace;    
    }

  /**
   * Counts each exception entry of the span under its class name, so two entries of one class on
   * one span add 2.
   */
  private void processExceptionData(JSONObject span) {
    for (Object einfo : (JSONArray) span.get("ei")) {
			JSONObject errinfo = (JSONObject)einfo;
            String exceptionName = String.valueOf(errinfo.get("err_clz"));
            if (!exceptionMap.containsKey(exceptionName)) {
                exceptionMap.put(exceptionName, 1);
            } else {
                exceptionMap.put(exceptionName, exceptionMap.get(exceptionName) + 1);
            }
        }
    }

    /**
     * Produces one record per class with the summed count. ishttperror is 0 and the message is
     * empty, and the size field is computed before it is itself added, so it covers only the other
     * values.
     */
    private List<Object> formExceptionData(Map<String, Integer> exceptionMap,JSONObject application_info,JSONObject txnInfo) {
     List<Object> errorList = new ArrayList<>();
     for(String exception : exceptionMap.keySet()) {
     JSONObject eachException = new JSONObject();
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exceptionname,exception);
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid,application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname,application_info.get("application_name"));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid,application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
     eachException.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(),txnInfo.get("s_time"));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime,txnInfo.get("s_time"));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime,txnInfo.get("s_time"));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount,exceptionMap.get(exception));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.ishttperror,0);
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.traceid,txnInfo.get("trace_id"));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.transactionname,txnInfo.get("t_name"));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname,txnInfo.get("url"));
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.message, "");
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS.isalltraces,true);
     eachException.put(APMInsightConstants.APM_APPLOG_KEYS._zl_value_size,calculateSize(eachException));
     errorList.add(eachException);
     }
     return errorList;
    }

    /**
     * Produces one record whose exception name is the HTTP status code, with a count of 1 and
     * ishttperror set to 1.
     */
    private List<Object> processErrorData(JSONObject application_info, JSONObject txnInfo){
        List<Object> errorList = new ArrayList<>();
        JSONObject eachException = new JSONObject();
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exceptionname, txnInfo.get("httpcode"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid,application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname,application_info.get("application_name"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid,application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
        eachException.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(), txnInfo.get("s_time"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime, txnInfo.get("s_time"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime, txnInfo.get("s_time"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.traceid, txnInfo.get("trace_id"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount, 1);
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.ishttperror, 1);
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.transactionname, txnInfo.get("t_name"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname, txnInfo.get("url"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.message, "");
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.isalltraces, true);
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS._zl_value_size, calculateSize(eachException));
        errorList.add(eachException);
        return errorList;
    }

    /**
     * Sums the sizes of the values only, never the keys. For example, Integer 4, Integer 1 and
     * Boolean true, plus an empty string, give 4 + 4 + 1 + 0 = 9.
     */
    private static int calculateSize(JSONObject jsonObject) {
        int size = 0;
        for (Object key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            // Accumulate the size of each value
            size += getSizeOfValue(value);
        }
        return size;
    }

    private static int getSizeOfValue(Object value) {
        if (value instanceof String) {
            // The byte count depends on the platform default charset, so non-ASCII text may count
            // differently on different hosts.
            return ((String) value).getBytes().length; // String length
        } else if (value instanceof Integer) {
            return Integer.BYTES; // 4 bytes
        } else if (value instanceof Long) {
            return Long.BYTES; // 8 bytes
        } else if (value instanceof Double) {
            return Double.BYTES; // 8 bytes
        } else if (value instanceof Float) {
            return Float.BYTES; // 4 bytes
        } else if (value instanceof Boolean) {
            return 1; // 1 byte
        } else if (value == null) {
            return 0; // Null value contributes no size
        } else {
            // Fallback for other types such as arrays or objects
            return value.toString().getBytes().length; // Treat as string for simplicity
        }
    }

	/**
	 * Every match is replaced by the captured underscore followed by "*". See
	 * DB_OPN_NORMALIZE_REGEX for which segments match.
	 */
	private String handleAlphaNumeric(String name, String regex) {
        return name.replaceAll(regex, "$1*");
    }

}
