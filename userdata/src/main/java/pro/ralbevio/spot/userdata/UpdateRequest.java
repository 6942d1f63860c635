/*
 * JSON-RPC "update" request that asks for changes since a start timestamp for a set of user ids.
 * The parameters are a Parameter object serialized by fastjson, so its public field names
 * start_time and user_ids are the wire names. Results decode into an UpdateResponse, and error
 * code -1 becomes an InvalidUpdateTimeException while other codes go to the base class.
 */
package pro.ralbevio.spot.userdata;

import com.alibaba.fastjson.JSON;

import io.bitzmart.jsonrpc.JSONRPCError;
import io.bitzmart.jsonrpc.JSONRPCRequest;
import io.bitzmart.jsonrpc.JSONRPCResult;

import java.util.HashSet;
import java.util.Set;

public class UpdateRequest extends JSONRPCRequest<UpdateResponse> {

    public static final String METHOD                   = "update";
    public static final int ERROR_INVALID_START_TIME    = -1;

    public static class Parameter {

        /**
         * Update start time, using timestamp.
         */
        public long start_time;

        /**
         * Users to update.
         */
        public Set<Long> user_ids = new HashSet<>();
    }

    private Parameter mParam = new Parameter();

    public UpdateRequest()
    {
        super(METHOD);
    }

    public final long getStartTime()
    {
        return mParam.start_time;
    }
    public final void setStartTime(long startTime)
    {
        mParam.start_time = startTime;
    }

    public final Set<Long> getUserIds()
    {
        return mParam.user_ids;
    }
    /**
     * Adds to the existing set, so repeated calls accumulate ids and duplicates collapse.
     */
    public final void addUserIds(Set<Long> ids)
    {
        mParam.user_ids.addAll(ids);
    }

    @Override
    protected String encodeParams()
    {
        return JSON.toJSONString(mParam);
    }

    @Override
    protected void decodeParams(String json)
    {
        // Replaces the whole Parameter object, so values set before decoding are discarded.
        mParam = JSON.parseObject(json, Parameter.class);
    }

    @Override
    public UpdateResponse decodeResult(JSONRPCResult result)
    {
        return UpdateResponse.parseFrom(JSON.parseObject(result.getResultString()));
    }

    @Override
    public Throwable decodeError(JSONRPCError error)
    {
        if (error.getCode() == ERROR_INVALID_START_TIME) {
            return new InvalidUpdateTimeException();
        } else {
            return super.decodeError(error);
        }
    }
}
