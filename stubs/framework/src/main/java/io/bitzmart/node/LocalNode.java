// Stand-in for the framework's io.bitzmart.node.LocalNode: a node of this process; callbacks run on the app's Looper.
package io.bitzmart.node;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalNode {
    private final String mRegion;
    private final String mName;
    private final Map<String, List<NodeInfo>> mNodes = new HashMap<>();
    private final Set<String> mRequiredNames = new HashSet<>();
    private long mId;

    public LocalNode(String region, String name) {
        mRegion = region;
        mName = name;
    }

    String getRegion() {
        return mRegion;
    }

    String getName() {
        return mName;
    }

    /** The id GenerateNodeIdTask got from the node server, 0 before. */
    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    /** The index-th known node of that name, null when none. */
    public NodeInfo getNodeInfo(String name, int index) {
        List<NodeInfo> nodes = mNodes.get(name);
        return nodes != null && index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    void addRequiredName(String name) {
        mRequiredNames.add(name);
    }

    boolean requires(String name) {
        return mRequiredNames.contains(name);
    }

    /** Replaces the known nodes of that name and reports each one. */
    void setNodes(String name, List<NodeInfo> nodes) {
        mNodes.put(name, nodes);
        for (NodeInfo node : nodes) {
            onRequiredNodeFound(node);
        }
    }

    /** Required names that registered or left since; by default nothing is done. */
    protected void onRequiredNodesChanged(List<String> names) {
    }

    /** A node of a required name, found by RequireNodesTask or GetNodesTask; by default ignored. */
    protected void onRequiredNodeFound(NodeInfo info) {
    }

    /** The entries of RequireConfigEntriesTask that exist (name to JSON text); by default ignored. */
    protected void onRequiredConfigEntriesLoaded(Map<String, String> entries) {
    }
}
