/*
 * Holds one application's entry in a path view, with the base fields passed to AppData, identity
 * flags (type, root, agent type, parent, async) and request metrics filled in by setMetricData.
 * setMetricData stores both raw totals and derived averages and error rate, so it must run before
 * the metric getters return anything but null. Path maps are appended through setPath into one
 * list that starts empty. Jackson writes the bean with snake_case property names, leaving out the
 * response-time contribution while it is null.
 */
package com.me.apminsight.client.api.data.helpers.dao;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.AppData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PathAppData extends AppData implements Serializable {
    /**
     * Stay null until setMetricData runs, which is what hasNoMetrics checks for.
     */
    private Long requestCount, errorCount, successCount;
    private Double responseTime, errorResponseTime, totalResponseTime, totalErrorResponseTime, totalSuccessResponseTime;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Double responseTimeContribution;
    private Double errorRate;
    /**
     * Defaults to false and is only changed by the ten-argument constructor or setAsync.
     */
    private Boolean isAsync = false;
    private String type;

    private Boolean root;
    private String agentType;
    private Boolean isParent;
    /**
     * Never null; setPath adds to this list instead of replacing it.
     */
    private List<Map<String, Object>> paths= new ArrayList<>();

    public PathAppData(Integer status, Integer instanceCount, Integer hostCount, Long appId, Integer calls, String type, Boolean root, String agentType, Boolean isParent) {
        super(status, instanceCount, hostCount, appId, calls);
        this.type = type;
        this.root = root;
        this.agentType = agentType;
        this.isParent = isParent;
    }

    /**
     * Takes sums and counts and derives per-request values from them; requestCount and errorCount
     * are unboxed, so both must be non-null.
     */
    public void setMetricData(Long requestCount, Long errorCount, Double responseTime, Double errResponseTime, Double successResponseTime, Long successCount){
        this.requestCount= requestCount;
        this.errorCount= errorCount;
        // Average over all requests, e.g. a total of 400 over 8 requests gives 50.0, while the raw
        // total is kept in totalResponseTime.
        this.responseTime= responseTime / requestCount;
        // The zero branch skips the division when there were no errors, e.g. 240 over 3 errors
        // gives 80.0 and 0 errors gives 0.0.
        this.errorResponseTime= errorCount > 0 ? (errResponseTime/ errorCount) : 0 ;
        this.totalResponseTime= responseTime;
        this.totalErrorResponseTime = errResponseTime;
        this.totalSuccessResponseTime = successResponseTime;
        this.successCount = successCount;
        // Percentage kept to three decimals, e.g. 1 error in 3 requests: 0.33333 × 100 × 1000 =
        // 33333.3, rounded to 33333, divided by 1000 gives 33.333.
        this.errorRate = Math.round(((double)errorCount / requestCount) * 100 * 1000)/1000d;
    }

    /**
     * Runs the nine-argument constructor first, then replaces the default false async flag.
     */
    public PathAppData(Integer status, Integer instanceCount, Integer hostCount, Long appId, Integer calls, String type, Boolean root, String agentType, Boolean isParent, Boolean isAsync) {
        this(status, instanceCount, hostCount, appId, calls, type, root, agentType, isParent);
        this.isAsync = isAsync;
    }

    public Long getRequestCount() {
        return requestCount;
    }

    public Long getErrorCount() {
        return errorCount;
    }

    public Double getResponseTime() {
        return responseTime;
    }

    public void setResponseTimeContribution(Double responseTimeContribution) {
        this.responseTimeContribution = responseTimeContribution;
    }

    public Double getErrorRate() {
        return errorRate;
    }

    public Double getResponseTimeContribution() {
        return responseTimeContribution;
    }


    public String getType() {
        return type;
    }
    public Boolean getRoot() {
        return root;
    }

    public Boolean getAsync() {
        return isAsync;
    }

    public String getAgentType() {
        return agentType;
    }


    public List<Map<String, Object>> getPaths() {
        // Returns the live list, so callers' changes show in this object.
        return paths;
    }

    public void setPath(List<Map<String, Object>> path) {
        // Adds each map in order, so calling this twice keeps both batches.
        for(Map<String, Object> pathMap : path) {
            this.paths.add(pathMap);
        }
    }

    public Boolean getParent() {
        return isParent;
    }

    public void setParent(Boolean parent) {
        isParent = parent;
    }

    public Double getErrorResponseTime() {
        return this.errorResponseTime;
    }
    public Double getTotalResponseTime() {
        return totalResponseTime;
    }

    public void setTotalResponseTime(Double totalResponseTime) {
        this.totalResponseTime = totalResponseTime;
    }

    public Double getTotalErrorResponseTime() {
        return totalErrorResponseTime;
    }

    public void setTotalErrorResponseTime(Double totalErrorResponseTime) {
        this.totalErrorResponseTime = totalErrorResponseTime;
    }

    public Double getTotalSuccessResponseTime() {
        return this.totalSuccessResponseTime;
    }

    public void setTotalSuccessResponseTime(Double totalSuccessResponseTime) {
        this.totalSuccessResponseTime = totalSuccessResponseTime;
    }

    public Long getSuccessCount(){
        return this.successCount;
    }

    public void setSuccessCount(Long successCount){
        this.successCount=successCount;
    }

    public void setAsync(Boolean async) {
        isAsync = async;
    }

    public boolean hasNoMetrics(){
        // True when metrics were never set or were set with zero requests.
        return requestCount==null || requestCount==0;
    }
}
