// Stand-in for the framework's io.bitzmart.event.QCommandMessage: one command, answered with one status byte.
package io.bitzmart.event;

public class QCommandMessage {
    private final QCommand mCommand;

    public QCommandMessage(QCommand command) {
        mCommand = command;
    }

    public QCommand getCommand() {
        return mCommand;
    }
}
