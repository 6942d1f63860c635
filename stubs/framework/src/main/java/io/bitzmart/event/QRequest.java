// Stand-in for the framework's io.bitzmart.event.QRequest: an MRequest in wire form.
package io.bitzmart.event;

public class QRequest extends QEvent {
    QRequest(MRequest request) {
        super(request);
    }

    public QRequest(String type, String data) {
        super(type, data);
    }
}
