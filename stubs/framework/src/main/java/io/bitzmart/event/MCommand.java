// Stand-in for the framework's io.bitzmart.event.MCommand: a command to the event logger (admin changes).
package io.bitzmart.event;

public abstract class MCommand {
    public QCommand toQEvent() {
        return new QCommand(this);
    }
}
