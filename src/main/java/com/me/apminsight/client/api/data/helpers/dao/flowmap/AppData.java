/*
 * Holds the application figures that a flow map node shows, serialized with the node; everything
 * except calls is fixed once built.
 */
package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import java.io.Serializable;

/**
 * The application behind a flow map node: its monitor status, instance and host counts, id, and
 * the number of calls (connections) counted for it.
 */
public class AppData implements Serializable {
    /**
     * All counts are boxed, so any of them can be null as passed to the constructor.
     */
    private Integer status, instanceCount, hostCount, calls;
    private Long appId;

    public AppData(Integer status, Integer instanceCount, Integer hostCount, Long appId, Integer calls) {
        this.status = status;
        this.instanceCount = instanceCount;
        this.hostCount = hostCount;
        this.appId = appId;
        this.calls = calls;
    }

    public void incrementConnections() {
        // calls must be non-null here, since it is unboxed to add one.
        calls = calls + 1;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getInstanceCount() {
        return instanceCount;
    }

    public Integer getHostCount() {
        return hostCount;
    }

    public Long getAppId() {
        return appId;
    }

    public Integer getCalls() {
        return calls;
    }
}
