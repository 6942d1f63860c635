// Stand-in for the framework's io.bitzmart.node.NodeClient: talks JSON-RPC to the node server; calls block (background threads only).
package io.bitzmart.node;

import io.bitzmart.jsonrpc.JSONRPCClient;
import io.bitzmart.jsonrpc.JSONRPCMessageHandler;
import io.bitzmart.jsonrpc.JSONRPCNotification;
import io.bitzmart.jsonrpc.JSONRPCRequest;
import io.bitzmart.jsonrpc.JSONRPCResult;
import io.bitzmart.rpc.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class NodeClient {
    private final JSONRPCClient mRpcClient;
    private final int mRequestTimeout;
    private volatile NodeApplication<?, ?> mApplication;

    /** Created on the application's thread, where the server's change notifications are then handled. */
    public NodeClient(String host, int port, int connectTimeoutMs, int requestTimeoutMs) {
        mRpcClient = new JSONRPCClient(host, port, connectTimeoutMs);
        mRequestTimeout = requestTimeoutMs;
        mRpcClient.addMessageHandler(new JSONRPCMessageHandler<NodesChanged>() {
            @Override
            public String getMessageType() {
                return NodesChanged.METHOD;
            }

            @Override
            public NodesChanged createMessage() {
                return new NodesChanged();
            }

            @Override
            public void handleMessage(Session session, NodesChanged message) {
                if (mApplication != null) {
                    mApplication.onRequiredNodesChanged(message.mNames);
                }
            }
        });
    }

    void setApplication(NodeApplication<?, ?> application) {
        mApplication = application;
    }

    int getRequestTimeout() {
        return mRequestTimeout;
    }

    private String call(String method, Object params) throws Throwable {
        mRpcClient.connect();
        return new Call(method, JSON.toJSONString(params)).send(mRpcClient, mRequestTimeout);
    }

    void register(LocalNode node) throws Throwable {
        call("register", Map.of("region", node.getRegion(), "name", node.getName()));
    }

    long generateId() throws Throwable {
        return Long.parseLong(call("generate_id", Map.of()));
    }

    /** The nodes of that name in the node's region; require also records the requirement. */
    List<NodeInfo> getNodes(LocalNode node, String name, boolean require) throws Throwable {
        List<NodeInfo> nodes = new ArrayList<>();
        for (Object o : JSON.parseArray(call(require ? "require" : "get_nodes", Map.of("region", node.getRegion(), "name", name)))) {
            nodes.add(NodeInfo.parse((JSONObject) o));
        }
        return nodes;
    }

    /** The existing entries among names, each value JSON text. */
    Map<String, String> getConfigEntries(Collection<String> names) throws Throwable {
        Map<String, String> entries = new HashMap<>();
        JSON.parseObject(call("get_config_entries", Map.of("names", names))).forEach((k, v) -> entries.put(k, (String) v));
        return entries;
    }

    private static class Call extends JSONRPCRequest<String> {
        private String mParams;

        Call(String method, String params) {
            super(method);
            mParams = params;
        }

        @Override
        protected String encodeParams() {
            return mParams;
        }

        @Override
        protected void decodeParams(String params) {
            mParams = params;
        }

        @Override
        public String decodeResult(JSONRPCResult result) {
            return result.getResultString();
        }
    }

    /** Sent by the node server to a session when names it required registered or left: params = the names. */
    private static class NodesChanged extends JSONRPCNotification {
        static final String METHOD = "nodes_changed";
        private List<String> mNames = List.of();

        NodesChanged() {
            super(METHOD);
        }

        @Override
        protected String encodeParams() {
            return JSON.toJSONString(mNames);
        }

        @Override
        protected void decodeParams(String params) {
            mNames = JSON.parseArray(params, String.class);
        }
    }
}
