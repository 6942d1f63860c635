// Stand-in for the framework's io.bitzmart.event.TimerCommand: a clock tick of the event stream.
package io.bitzmart.event;

public class TimerCommand {
    private final long mTime;

    public TimerCommand(long time) {
        mTime = time;
    }

    public long getTime() {
        return mTime;
    }
}
