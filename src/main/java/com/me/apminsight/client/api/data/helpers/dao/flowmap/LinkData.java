/*
 * Describes one directed edge of a flow map, joined to its nodes by their names; the optional
 * metric map is omitted from JSON when null.
 */
package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

/**
 * A link from the source node to the target node, by node name, with the link's metrics if any.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LinkData implements Serializable {
    private String source, target;
    private Map<String, Object> data;

    public LinkData(String source, String target) {
        // Leaves data null, so the NON_NULL setting drops the data field from the serialized link.
        this(source, target, null);
    }

    public LinkData(String source, String target, Map<String, Object> data) {
        this.source = source;
        this.target = target;
        // The given map is kept as it is, not copied, so later changes by the caller show in the
        // link.
        this.data = data;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
