// Stand-in for the framework's io.bitzmart.jsonrpc.JSONRPCResult: the result of an answer, as JSON text.
package io.bitzmart.jsonrpc;

public class JSONRPCResult {
    private final String mResultString;

    JSONRPCResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
