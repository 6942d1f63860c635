// Stand-in for the framework's io.bitzmart.event.MRequest: a request to the event logger (orders, cancels).
package io.bitzmart.event;

public abstract class MRequest {
    private long mRequestId;

    public long getRequestId() {
        return mRequestId;
    }

    public void setRequestId(long requestId) {
        mRequestId = requestId;
    }

    public QRequest toQEvent() {
        return new QRequest(this);
    }
}
