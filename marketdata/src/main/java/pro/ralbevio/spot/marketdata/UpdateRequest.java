/*
 * Describes one JSON-RPC "update" call: the caller fills an update id, a data type code and a
 * symbol through chainable setters, and fastjson writes the nested Parameter object as the call's
 * parameters. A successful reply's result text is parsed into MarketData. Error codes -1, -2 and
 * -3 each become their own exception, and any other code falls through to the base class's
 * handling.
 */
package pro.ralbevio.spot.marketdata;

import com.alibaba.fastjson.JSON;

import io.bitzmart.jsonrpc.JSONRPCError;
import io.bitzmart.jsonrpc.JSONRPCRequest;
import io.bitzmart.jsonrpc.JSONRPCResult;

import pro.ralbevio.spot.marketdata.rpc.MarketData;

public class UpdateRequest extends JSONRPCRequest<MarketData> {
    public static final String METHOD          = "update";
    
    public static final int ERROR_INVALID_UPDATE_ID = -1;
    public static final int ERROR_UNKNOWN_DATA_TYPE = -2;
    public static final int ERROR_UNKNOWN_SYMBOL    = -3;
    
    public static class Parameter {
        public long updateId;
        public int dataType;
        public String symbol = "";
    }
    
    private Parameter mParam = new Parameter();
    
    public UpdateRequest() {
        super(METHOD);
    }
    
    public long getUpdateId() { return mParam.updateId; }
    public UpdateRequest setUpdateId(long v) {
        mParam.updateId = v;
        return this;
    }
    
    public int getDataType() { return mParam.dataType; }
    public UpdateRequest setDataType(int v) {
        mParam.dataType = v;
        return this;
    }
    
    public String getSymbol() { return mParam.symbol; }
    public UpdateRequest setSymbol(String v) {
        mParam.symbol = v;
        return this;
    }
    
    @Override
    protected String encodeParams() {
        return JSON.toJSONString(mParam);
    }
    
    @Override
    protected void decodeParams(String s) throws Throwable {
        // Replaces the whole Parameter object, so any values set before decoding are discarded,
        // and fields absent from the text keep Parameter's defaults.
        mParam = JSON.parseObject(s, Parameter.class);
    }
    
    @Override
    public MarketData decodeResult(JSONRPCResult result) {
        return MarketData.parseJSON(result.getResultString());
    }
    
    @Override
    public Throwable decodeError(JSONRPCError error) {
        switch (error.getCode()) {
        case ERROR_INVALID_UPDATE_ID:
            // The server's error message is inserted after "Server expects", so the exception text
            // carries whatever update id information the server sent back.
            return new InvalidUpdateIdException(String.format("Invalid update id specified, Server expects (%s)", error.getMessage()));
        case ERROR_UNKNOWN_DATA_TYPE:
            return new UnknownDataTypeException("Unknown data type specified");
        case ERROR_UNKNOWN_SYMBOL:
            return new UnknownSymbolException("Unknown symbol specified");
        default:
            return super.decodeError(error);
        }
    }
}
