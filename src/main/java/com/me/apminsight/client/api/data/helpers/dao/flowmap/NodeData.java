/*
 * Describes one flow map node for JSON output, where the data field holds either a service-map
 * metric map or an AppData; unset fields are dropped from the JSON.
 */
package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A node of a flow map, named uniquely within it. Its data is a metric map (service map) or an
 * AppData (application flow map); the type and the service flag are set for service map nodes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NodeData implements Serializable {
    private String name;
    /**
     * Typed as Object because it holds either form; readers must check which one before casting.
     */
    private Object data;
    private String type;
    /**
     * True for services, false for the components that they call.
     */
    private Boolean isService;

    public NodeData(String name, HashMap<String, Object> data, String type, boolean isService) {
        this.name = name;
        this.data = data;
        this.type = type;
        // The primitive flag is boxed, so service map nodes always carry isService in their JSON.
        this.isService = isService;
    }

    /**
     * type and isService stay null here, so application flow map nodes serialize without them.
     */
    public NodeData(String name, AppData data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public Boolean getIsService() {
        return isService;
    }
}
