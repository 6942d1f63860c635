// Stand-in for the framework's io.bitzmart.node.InitializeNodeTask: adds the local node to the app, connects and registers it.
package io.bitzmart.node;

public class InitializeNodeTask extends NodeTask<Void> {

    public InitializeNodeTask(NodeApplication<?, ?> application, LocalNode node) {
        super(application, node);
    }

    @Override
    protected void doExecute() {
        // First, so getLocalNode finds the node even when the node server cannot be reached.
        mApplication.addLocalNode(mNode);
        super.doExecute();
    }

    @Override
    Void call(NodeClient client) throws Throwable {
        client.register(mNode);
        return null;
    }
}
