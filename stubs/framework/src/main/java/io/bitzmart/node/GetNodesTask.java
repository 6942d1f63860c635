// Stand-in for the framework's io.bitzmart.node.GetNodesTask: fetches the nodes of a name again.
package io.bitzmart.node;

import java.util.List;

public class GetNodesTask extends NodeTask<List<NodeInfo>> {
    final String mName;

    public GetNodesTask(NodeApplication<?, ?> application, LocalNode node, String name) {
        super(application, node);
        mName = name;
    }

    @Override
    List<NodeInfo> call(NodeClient client) throws Throwable {
        return client.getNodes(mNode, mName, false);
    }

    /** Stores them in the local node, which reports each to onRequiredNodeFound. */
    @Override
    void onResult(List<NodeInfo> nodes) {
        mNode.setNodes(mName, nodes);
    }
}
