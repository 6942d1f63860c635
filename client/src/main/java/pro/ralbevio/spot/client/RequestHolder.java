/*
 * Pairs a queued request with a one-shot future for its send outcome: a response byte from the
 * event logger or a Throwable, read by a blocked caller.
 */
package pro.ralbevio.spot.client;

import io.bitzmart.event.QRequest;
import io.bitzmart.os.Future;

class RequestHolder {
    private QRequest mRequest;

    QRequest getRequest() {
        return mRequest;
    }

    void setRequest(QRequest request) {
        mRequest = request;
    }

    private final Future<Object> mResponse = new Future<>();

    Object getResponse() {
        return mResponse.get();//WAIT
    }

    void setResponse(Object response) {
        mResponse.set(response);
    }
}
