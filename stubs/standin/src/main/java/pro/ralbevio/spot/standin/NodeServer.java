// Stand-in for the exchange's node server: node ids, registrations, requirements, change notifications and config entries.
package pro.ralbevio.spot.standin;

import io.bitzmart.jsonrpc.JSONRPCError;
import io.bitzmart.jsonrpc.JSONRPCServer;
import io.bitzmart.node.NodeInfo;
import io.bitzmart.rpc.Session;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Speaks the protocol of io.bitzmart.node.NodeClient. Create and start it on a Looper thread: all
 * requests and session closes are handled there, and registerNode must be called there too.
 */
public class NodeServer {

    private record Registration(Session owner, NodeInfo node) {
    }

    private final JSONRPCServer mServer;
    private final Map<String, String> mConfigEntries;
    private final List<Registration> mRegistrations = new ArrayList<>();
    /** Per session, the "region/name" keys it required. */
    private final Map<Session, Set<String>> mRequirements = new HashMap<>();
    private long mNextNodeId = 1;

    /** configEntries: entry name to JSON text value. */
    public NodeServer(int port, Map<String, String> configEntries) {
        mConfigEntries = configEntries;
        mServer = new JSONRPCServer(port, this::handleRequest, this::onSessionClosed);
    }

    public void start() throws IOException {
        mServer.start();
    }

    /** Registers a node of this process; it never leaves. */
    public void registerNode(String region, String name, String host, int port) {
        add(null, new NodeInfo(region, name, host, port));
    }

    /**
     * Reads the config entries of a file shaped {"config_entries":{name: value, ...}} (// comments
     * allowed): the given file, or the bundled standin-config.json when null. Values are kept as
     * JSON text.
     */
    public static Map<String, String> loadConfigEntries(String file) throws IOException {
        String text;
        if (file != null) {
            text = Files.readString(Path.of(file));
        } else {
            try (InputStream in = NodeServer.class.getResourceAsStream("/standin-config.json")) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Map<String, String> entries = new LinkedHashMap<>();
        JSON.parseObject(text, Feature.OrderedField, Feature.AllowComment).getJSONObject("config_entries")
                .forEach((name, value) -> entries.put(name, JSON.toJSONString(value)));
        return entries;
    }

    private String handleRequest(Session session, String method, String params) throws JSONRPCError {
        JSONObject p = JSON.parseObject(params);
        switch (method) {
            case "generate_id":
                return Long.toString(mNextNodeId++);
            case "register":
                add(session, new NodeInfo(p.getString("region"), p.getString("name"), "", 0));
                return "true";
            case "require":
                mRequirements.computeIfAbsent(session, s -> new HashSet<>()).add(key(p.getString("region"), p.getString("name")));
                return JSON.toJSONString(nodes(key(p.getString("region"), p.getString("name"))));
            case "get_nodes":
                return JSON.toJSONString(nodes(key(p.getString("region"), p.getString("name"))));
            case "get_config_entries": {
                Map<String, String> found = new LinkedHashMap<>();
                for (String name : p.getJSONArray("names").toJavaList(String.class)) {
                    if (mConfigEntries.containsKey(name)) {
                        found.put(name, mConfigEntries.get(name));
                    }
                }
                return JSON.toJSONString(found);
            }
            default:
                throw new JSONRPCError(-32601, "Unknown method '" + method + "'");
        }
    }

    private static String key(String region, String name) {
        return region + "/" + name;
    }

    private List<NodeInfo> nodes(String key) {
        return mRegistrations.stream().map(Registration::node).filter(n -> key(n.getRegion(), n.getName()).equals(key)).toList();
    }

    private void add(Session owner, NodeInfo node) {
        mRegistrations.add(new Registration(owner, node));
        notifyChanged(Set.of(key(node.getRegion(), node.getName())));
    }

    /** A session's nodes leave with it. */
    private void onSessionClosed(Session session) {
        mRequirements.remove(session);
        Set<String> left = new HashSet<>();
        for (Registration r : mRegistrations) {
            if (r.owner() == session) {
                left.add(key(r.node().getRegion(), r.node().getName()));
            }
        }
        mRegistrations.removeIf(r -> r.owner() == session);
        notifyChanged(left);
    }

    /** Sends each session the names among the changed keys that it required. */
    private void notifyChanged(Set<String> keys) {
        mRequirements.forEach((session, required) -> {
            List<String> names = keys.stream().filter(required::contains).map(k -> k.substring(k.indexOf('/') + 1)).toList();
            if (!names.isEmpty()) {
                session.sendNotification("nodes_changed", JSON.toJSONString(names));
            }
        });
    }
}
