// Stand-in for the framework's io.bitzmart.node.NodeInfo: a node registered with the node server.
package io.bitzmart.node;

import com.alibaba.fastjson.JSONObject;

public class NodeInfo {
    private final String mRegion;
    private final String mName;
    private final String mAddress;
    private final int mPort;

    public NodeInfo(String region, String name, String address, int port) {
        mRegion = region;
        mName = name;
        mAddress = address;
        mPort = port;
    }

    /** Reads the fields fastjson writes from the getters. */
    static NodeInfo parse(JSONObject o) {
        return new NodeInfo(o.getString("region"), o.getString("name"), o.getString("address"), o.getIntValue("port"));
    }

    public String getRegion() {
        return mRegion;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return mRegion + "/" + mName + "@" + mAddress + ":" + mPort;
    }
}
