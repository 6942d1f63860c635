// Stand-in for the framework's io.bitzmart.node.GenerateNodeIdTask: a unique node id from the node server.
package io.bitzmart.node;

public class GenerateNodeIdTask extends NodeTask<Long> {

    public GenerateNodeIdTask(NodeApplication<?, ?> application, LocalNode node) {
        super(application, node);
    }

    @Override
    Long call(NodeClient client) throws Throwable {
        return client.generateId();
    }

    @Override
    void onResult(Long id) {
        mNode.setId(id);
    }
}
