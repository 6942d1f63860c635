// Stand-in for the framework's io.bitzmart.node.RequireNodesTask: requires a node name and waits for a node of it.
package io.bitzmart.node;

import java.util.List;
import java.util.NoSuchElementException;

public class RequireNodesTask extends GetNodesTask {

    public RequireNodesTask(NodeApplication<?, ?> application, LocalNode node, String name) {
        super(application, node, name);
    }

    @Override
    protected void doExecute() {
        // Kept even if the wait fails: a later registration still reaches onRequiredNodesChanged.
        mNode.addRequiredName(mName);
        super.doExecute();
    }

    /** When none is registered yet, asks again every 100 ms up to the request timeout. */
    @Override
    List<NodeInfo> call(NodeClient client) throws Throwable {
        long deadline = System.currentTimeMillis() + client.getRequestTimeout();
        List<NodeInfo> nodes = client.getNodes(mNode, mName, true);
        while (nodes.isEmpty()) {
            if (System.currentTimeMillis() >= deadline) {
                throw new NoSuchElementException("No node '" + mName + "' registered within " + client.getRequestTimeout() + " ms");
            }
            Thread.sleep(100);
            nodes = client.getNodes(mNode, mName, false);
        }
        return nodes;
    }
}
