/*
 * Rewrites one payload's transaction_info in place from the agent configuration: it builds the
 * full URL and masks it, prefixes web names, computes the duration, keeps only configured headers
 * and params, masks listed param values and drops disabled metrics. The constructor saves the
 * original name and headers before anything changes them, and the error flag set by
 * checkIfTransactionIsError is what later request attribute results take, so call order matters.
 * Filtering helpers share one config list parser, and results are read back through getTxnInfo and
 * getRequestAttributes.
 */
package com.me.apminsight.client.api.data.processor;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.dao.APMRequestAttribute;
import com.manageengine.apminsight.server.dao.APMRequestAttributeResult;
import com.manageengine.apminsight.server.dataprocessor.RequestAttributeEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Applies the application's agent configuration (agent_specific_info) to the transaction_info of
 * one agent payload, in place, so that it holds what TraceSpanProcessor reads.
 */
public class TxnInfoProcessor {

    /**
     * Request headers kept whatever http.request.headers says.
     */
    private static final List<String> ESSENTIAL_HEADERS = Arrays.asList("user-agent", "referer");

    private final JSONObject txnInfo;
    /**
     * The name and the request headers as the agent sent them, before grouping and filtering.
     */
    private final String exactName;
    /**
     * The original header object stays referenced here even after keepConfigured puts a filtered
     * copy under http_headers.
     */
    private final JSONObject agentHeaders;
    private boolean isError;
    private final List<APMRequestAttributeResult> requestAttributes = new ArrayList<>();

    /**
     * Must be built before formatTransactionName or the header filters run, since it captures
     * t_name and http_headers as received.
     */
    public TxnInfoProcessor(JSONObject transactionInfo) {
        this.txnInfo = transactionInfo;
        this.exactName = (String) transactionInfo.get("t_name");
        this.agentHeaders = (JSONObject) transactionInfo.get("http_headers");
    }

    /**
     * url is the request's origin (http_origin, such as "https://shop.example.com") followed by the
     * name as the agent sent it, so it keeps the exact path when the name is grouped. Without an
     * origin (background transactions) it is the name alone.
     */
    public void setExactURL() {
        String origin = (String) txnInfo.get("http_origin");
        txnInfo.put("url", origin != null ? origin + exactName : exactName);
    }

    /**
     * Each regex of transaction.url.obfuscation (one a line) masks what it matches in url with "*".
     */
    public void obfuscateURL(JSONObject agentSpecificInfo) {
        String url = (String) txnInfo.get("url");
        for (String regex : configList(agentSpecificInfo, "transaction.url.obfuscation", "\n")) {
            url = url.replaceAll(regex, "*");
        }
        txnInfo.put("url", url);
    }

    /**
     * The transaction is an error when its first span has the error flag ie set to 1 or carries
     * exceptions (ei). The request attribute results take this flag.
     */
    public boolean checkIfTransactionIsError(JSONObject firstSpan) {
        JSONArray exceptions = (JSONArray) firstSpan.get("ei");
        // ie is compared as a long, so the flag counts whether it comes as a number or a numeric
        // string; an empty ei array does not count.
        isError = StringUtils.getAsLong(firstSpan.get("ie")) == 1L || (exceptions != null && !exceptions.isEmpty());
        return isError;
    }

    /**
     * Web transactions are named "transaction/http/<name>"; background names stay as they are.
     */
    public void formatTransactionName() {
        // transaction_type must be a Long; 1 marks a web transaction.
        if (((Long) txnInfo.get("transaction_type")).longValue() == 1L) {
            String name = (String) txnInfo.get("t_name");
            // A leading slash is added only when missing, so "cart" and "/cart" both become
            // "transaction/http/cart".
            txnInfo.put("t_name", "transaction/http" + (name.startsWith("/") ? name : "/" + name));
        }
    }

    /**
     * Each configured attribute that the request carries gives a result with its value.
     */
    public void processRequestAttribute(List<APMRequestAttribute> attributes, RequestAttributeEvaluator requestAttributeEvaluator) {
        for (APMRequestAttribute attribute : attributes) {
            Object value = requestAttributeEvaluator.evaluate(attribute, txnInfo);
            if (value != null) {
                // isError is whatever the last checkIfTransactionIsError set, false if it was
                // never called, so that call must come first.
                requestAttributes.add(new APMRequestAttributeResult(attribute.getEsField(), value, isError));
            }
        }
    }

    /**
     * transactionDuration is the end time less the start time, in ms.
     */
    public void setTransactionDuration() {
        // Both s_time and e_time must be present as Long values, or the unboxing fails.
        txnInfo.put("transactionDuration", (Long) txnInfo.get("e_time") - (Long) txnInfo.get("s_time"));
    }

    public void processRequestHeaders(JSONObject config) {
        keepConfigured("http_headers", config, "http.request.headers");
    }

    public void processResponseHeaders(JSONObject config) {
        keepConfigured("http_resp_headers", config, "http.response.headers");
    }

    public void processExtRequestHeaders(JSONObject config) {
        keepConfigured("ext_http_headers", config, "http.ext.request.headers");
    }

    public void processExtResponseHeaders(JSONObject config) {
        keepConfigured("ext_http_resp_headers", config, "http.ext.response.headers");
    }

    public void processCustomParams(JSONObject config) {
        keepConfigured("custom_params", config, "custom.params");
    }

    public void processRequestParams(JSONObject config) {
        keepConfigured("http_input_parms", config, "http.request.params");
    }

    /**
     * The values of the request parameters named in http.params.mask are replaced with "*****".
     */
    public void processInputParams(JSONObject config) {
        JSONObject params = (JSONObject) txnInfo.get("http_input_parms");
        if (params == null) {
            return;
        }
        // Names are split on commas and not trimmed, so each must match the parameter key exactly,
        // spaces included.
        for (String name : configList(config, "http.params.mask", ",")) {
            if (params.containsKey(name)) {
                // Only parameters already present are masked; no key is added for a listed name
                // that is absent.
                params.put(name, "*****");
            }
        }
    }

    public void processCPUTime(JSONObject config) {
        keepIfEnabled(config, "cputime.tracking.enabled", "cputime");
    }

    public void processMemoryAllocation(JSONObject config) {
        keepIfEnabled(config, "memalloc.tracking.enabled", "memalloc");
    }

    public void processNetworkBytes(JSONObject config) {
        keepIfEnabled(config, "network.tracking.enabled", "bytes_in", "bytes_out");
    }

    /**
     * Puts back the essential request headers the agent sent, whatever the configuration kept.
     */
    public void checkEssentialHeaders() {
        if (agentHeaders == null) {
            return;
        }
        // When filtering removed http_headers, a fresh object is started so the essential headers
        // can still be put back.
        JSONObject headers = txnInfo.containsKey("http_headers") ? (JSONObject) txnInfo.get("http_headers") : new JSONObject();
        for (String name : ESSENTIAL_HEADERS) {
            if (agentHeaders.containsKey(name)) {
                headers.put(name, agentHeaders.get(name));
            }
        }
        // Nothing is written when the agent sent neither essential header and nothing else was
        // kept.
        if (!headers.isEmpty()) {
            txnInfo.put("http_headers", headers);
        }
    }

    public List<APMRequestAttributeResult> getRequestAttributes() {
        return requestAttributes;
    }

    public JSONObject getTxnInfo() {
        return txnInfo;
    }

    /**
     * Keeps, of the values under key, those whose names the config entry lists (a comma list, "*"
     * for all); with none kept the key goes.
     */
    private void keepConfigured(String key, JSONObject config, String configKey) {
        JSONObject values = (JSONObject) txnInfo.get(key);
        if (values == null) {
            return;
        }
        // A missing or empty entry gives an empty list, so every value is dropped and the key
        // removed.
        List<String> names = configList(config, configKey, ",");
        JSONObject kept = new JSONObject();
        for (Object name : values.keySet()) {
            // For example "host,accept" keeps only those two names, while "*" keeps everything.
            if (names.contains("*") || names.contains(name)) {
                kept.put(name, values.get(name));
            }
        }
        if (kept.isEmpty()) {
            txnInfo.remove(key);
        } else {
            txnInfo.put(key, kept);
        }
    }

    /**
     * The keys stay only when the config flag is true.
     */
    private void keepIfEnabled(JSONObject config, String flag, String... keys) {
        // Only a Boolean true keeps the keys; a missing flag or a string such as "true" removes
        // them.
        if (!Boolean.TRUE.equals(config.get(flag))) {
            for (String key : keys) {
                txnInfo.remove(key);
            }
        }
    }

    private static List<String> configList(JSONObject config, String key, String separator) {
        String value = (String) config.get(key);
        // The separator is used as a regex by split; both "\n" and "," match themselves.
        return StringUtils.isEmptyString(value) ? new ArrayList<String>() : Arrays.asList(value.split(separator));
    }
}
