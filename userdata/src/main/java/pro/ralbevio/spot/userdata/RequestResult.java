/*
 * Pairs a request id with a status code and converts them to and from a fastjson object under "ri"
 * and "s".
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSONObject;

public class RequestResult {
    protected long requestId;
    protected int status;

    /**
     * Outside this package, instances come only from parseFrom or a subclass.
     */
    protected RequestResult() {
    }

    public final JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("ri", requestId);
        json.put("s", status);
        return json;
    }

    public static RequestResult parseFrom(JSONObject json) {
        RequestResult result = new RequestResult();
        result.requestId = json.getLong("ri");
        // A missing key throws a NullPointerException when unboxed.
        result.status = json.getInteger("s");
        return result;
    }

    // ~ getters ================================================================

    public long getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }
}
