/*
 * Configures and starts the node application behind the admin client. It points the application at
 * one node server, creates a local node under the configured name and requires the event logger
 * node. init runs two tasks in order and then sets the init future that NeexSpotAdminClient.init
 * waits on.
 */
package pro.ralbevio.spot.admin;

import io.bitzmart.node.GetNodesTask;
import io.bitzmart.node.InitializeNodeTask;
import io.bitzmart.node.LocalNode;
import io.bitzmart.node.NodeApplication;
import io.bitzmart.node.NodeClient;
import io.bitzmart.node.RequireNodesTask;
import io.bitzmart.os.ControlFlow;

import java.util.List;

class NeexSpotAdminClientApp extends NodeApplication<NodeApplication.Configuration, NodeClient> {

    static final String EVENT_LOGGER = "neex-spot-eventlogger";

    /**
     * Defaults to the application name; only setLocalNodeName changes it.
     */
    private String mLocalNodeName = getApplicationName();

    void setLocalNodeName(String v) {
        mLocalNodeName = v;
    }

    NeexSpotAdminClientApp() {
        super(Configuration.class);
    }

    @Override
    public String getApplicationName() {
        return "neex-spot-adminclient";
    }

    @Override
    protected NodeClient createNodeClient(String serverHost, int serverPort) {
        return new NodeClient(serverHost, serverPort, 2000, 5000);
    }

    void setServerInfo(String host, int port) {
        // Replaces the whole configuration with a single node server in region neex-spot, so a
        // second call discards the earlier server.
        Configuration.NodeServer server = new Configuration.NodeServer();
        server.region = "neex-spot";
        server.host = host;
        server.port = port;

        Configuration config = new Configuration();
        config.node_servers.add(server);
        setConfiguration(config);
    }

    final LocalNode getMainNode() {
        return getLocalNode(mLocalNodeName);
    }

    @Override
    public void init() {
        super.init();
        final NeexSpotAdminClientNode node = new NeexSpotAdminClientNode();
        // The local node is initialized before the event logger is required; when the flow
        // finishes, the callback sets the init future to null.
        new ControlFlow()
                .__block(new InitializeNodeTask(this, node))
                .__block(new RequireNodesTask(this, node, EVENT_LOGGER))
                .execute((context, error) -> getInitFuture().set(null));
    }

    @Override
    protected boolean enablePrometheus() {
        return false;
    }

    private class NeexSpotAdminClientNode extends LocalNode {

        public NeexSpotAdminClientNode() {
            super("neex-spot", mLocalNodeName);
        }

        @Override
        protected void onRequiredNodesChanged(List<String> nodeNames) {
            // Each time the required list includes the event logger, its node details are fetched
            // again.
            if (nodeNames.contains(EVENT_LOGGER)) {
                new GetNodesTask(NeexSpotAdminClientApp.this, this, EVENT_LOGGER).execute();
            }
        }
    }
}
