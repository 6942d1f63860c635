// Stand-in for the framework's io.bitzmart.rpc.TimeoutException: no answer came in time.
package io.bitzmart.rpc;

public class TimeoutException extends Exception {

    public TimeoutException() {
        super("No answer within the timeout");
    }
}
