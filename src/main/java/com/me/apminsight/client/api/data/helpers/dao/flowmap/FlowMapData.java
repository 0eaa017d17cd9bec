/*
 * Collects the nodes and links of one flow map; links refer to nodes only by name, so the two
 * lists are kept consistent by the callers and by checkAndRemoveNodeWithoutLinks.
 */
package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A flow map: its nodes, and the links between them, which name their nodes by node name.
 */
public class FlowMapData implements Serializable {
    private List<NodeData> nodes = new ArrayList<>();
    private List<LinkData> links = new ArrayList<>();

    public void addNode(NodeData node) {
        nodes.add(node);
    }

    public void addLink(LinkData link) {
        links.add(link);
    }

    public List<NodeData> getNodes() {
        return nodes;
    }

    public List<LinkData> getLinks() {
        return links;
    }

    /**
     * Removes the node unless a link still has it as source or target.
     */
    public void checkAndRemoveNodeWithoutLinks(NodeData node) {
        // Every link is scanned for every call, and the node's name must be non-null because
        // equals is called on it.
        for (LinkData link : links) {
            if (node.getName().equals(link.getSource()) || node.getName().equals(link.getTarget())) {
                return;
            }
        }
        // NodeData does not override equals, so only this exact instance is removed; a node not in
        // the list leaves it unchanged.
        nodes.remove(node);
    }
}
