// Stand-in for the framework's io.bitzmart.jsonrpc.JSONRPCError: an error answer (code + message), also thrown by server handlers.
package io.bitzmart.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JSONRPCError extends Exception {
    private final int mCode;

    public JSONRPCError(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    String toJSON() {
        return "{\"code\":" + mCode + ",\"message\":" + JSON.toJSONString(getMessage()) + "}";
    }

    static JSONRPCError parse(String json) {
        JSONObject o = JSON.parseObject(json);
        return new JSONRPCError(o.getIntValue("code"), o.getString("message"));
    }

    @Override
    public String toString() {
        return getClass().getName() + " (" + mCode + "): " + getMessage();
    }
}
