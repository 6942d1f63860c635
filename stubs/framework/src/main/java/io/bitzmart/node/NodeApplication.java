// Stand-in for the framework's io.bitzmart.node.NodeApplication: an application thread with a Looper and its local nodes.
package io.bitzmart.node;

import io.bitzmart.os.Future;
import io.bitzmart.os.Handler;
import io.bitzmart.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class NodeApplication<C extends NodeApplication.Configuration, N extends NodeClient> {

    public static class Configuration {
        public static class NodeServer {
            public String region;
            public String host;
            public int port;
        }

        public List<NodeServer> node_servers = new ArrayList<>();
    }

    private final Future<Throwable> mInitFuture = new Future<>();
    private final Map<String, LocalNode> mLocalNodes = new HashMap<>();
    private C mConfiguration;
    private N mNodeClient;
    private volatile Handler mHandler;

    /** Starts with an empty configuration of the given class. */
    protected NodeApplication(Class<C> configurationClass) {
        try {
            mConfiguration = configurationClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public abstract String getApplicationName();

    protected abstract N createNodeClient(String host, int port);

    /** Metrics are not part of the stand-in. */
    protected boolean enablePrometheus() {
        return false;
    }

    public void setConfiguration(C configuration) {
        mConfiguration = configuration;
    }

    /**
     * Prepares the calling thread's Looper and handler and creates the node client. The callers
     * configure one node server, in their nodes' region: the first one is used.
     */
    public void init() {
        Looper.prepare();
        mHandler = new Handler();
        if (mConfiguration.node_servers.isEmpty()) {
            throw new IllegalStateException("No node server configured");
        }
        Configuration.NodeServer server = mConfiguration.node_servers.get(0);
        mNodeClient = createNodeClient(server.host, server.port);
        mNodeClient.setApplication(this);
    }

    /** Runs the application thread's Looper forever. */
    public void run() {
        Looper.loop();
    }

    public Future<Throwable> getInitFuture() {
        return mInitFuture;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public LocalNode getLocalNode(String name) {
        return mLocalNodes.get(name);
    }

    N getNodeClient() {
        return mNodeClient;
    }

    void addLocalNode(LocalNode node) {
        mLocalNodes.put(node.getName(), node);
    }

    /** Hands each local node the changed names it required. */
    void onRequiredNodesChanged(List<String> names) {
        for (LocalNode node : mLocalNodes.values()) {
            List<String> required = names.stream().filter(node::requires).toList();
            if (!required.isEmpty()) {
                node.onRequiredNodesChanged(required);
            }
        }
    }
}
