// Stand-in for the framework's io.bitzmart.jsonrpc.JSONRPCRequest: a request sent and answered over a JSONRPCClient.
package io.bitzmart.jsonrpc;

public abstract class JSONRPCRequest<R> {
    private final String mMethod;

    public JSONRPCRequest(String method) {
        mMethod = method;
    }

    /** params as JSON text. */
    protected abstract String encodeParams();

    protected abstract void decodeParams(String params) throws Throwable;

    public abstract R decodeResult(JSONRPCResult result);

    /** The exception thrown by send for an error answer; by default the error itself. */
    public Throwable decodeError(JSONRPCError error) {
        return error;
    }

    /**
     * Blocks until the answer: returns the decoded result, throws decodeError(error) for an error
     * answer, rpc.TimeoutException after timeoutMs and IOException when the connection fails.
     */
    public R send(JSONRPCClient client, int timeoutMs) throws Throwable {
        Object answer = client.call(mMethod, encodeParams(), timeoutMs);
        if (answer instanceof JSONRPCError) {
            throw decodeError((JSONRPCError) answer);
        }
        return decodeResult((JSONRPCResult) answer);
    }
}
