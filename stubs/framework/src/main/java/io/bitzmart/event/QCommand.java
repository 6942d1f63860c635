// Stand-in for the framework's io.bitzmart.event.QCommand: an MCommand in wire form.
package io.bitzmart.event;

public class QCommand extends QEvent {
    QCommand(MCommand command) {
        super(command);
    }

    public QCommand(String type, String data) {
        super(type, data);
    }
}
