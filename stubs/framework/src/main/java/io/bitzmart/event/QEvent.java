// Stand-in for the framework's wire form of an event (base of QRequest and QCommand): class name and fields as JSON.
package io.bitzmart.event;

import com.alibaba.fastjson.JSON;

public abstract class QEvent {
    private final String mType;
    private final String mData;

    QEvent(Object message) {
        this(message.getClass().getName(), JSON.toJSONString(message));
    }

    QEvent(String type, String data) {
        mType = type;
        mData = data;
    }

    /** Class name of the message. */
    public String getType() {
        return mType;
    }

    /** Fields of the message as JSON text. */
    public String getData() {
        return mData;
    }

    /** Rebuilds the message (an MRequest or an MCommand) from its class name and fields. */
    public Object decode() {
        try {
            return JSON.parseObject(mData, Class.forName(mType));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown event type " + mType, e);
        }
    }
}
