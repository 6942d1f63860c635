// Stand-in for the framework's io.bitzmart.os.Looper: a per-thread queue of timed runnables.
package io.bitzmart.os;

import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Looper {
    private static final Logger log = LoggerFactory.getLogger(Looper.class);
    private static final ThreadLocal<Looper> sLooper = new ThreadLocal<>();

    private static final class Message implements Comparable<Message> {
        final Handler handler;
        final Runnable runnable;
        final long when;
        final long seq;

        Message(Handler handler, Runnable runnable, long when, long seq) {
            this.handler = handler;
            this.runnable = runnable;
            this.when = when;
            this.seq = seq;
        }

        @Override
        public int compareTo(Message o) {
            return when != o.when ? Long.compare(when, o.when) : Long.compare(seq, o.seq);
        }
    }

    private final Thread mThread = Thread.currentThread();
    private final PriorityQueue<Message> mQueue = new PriorityQueue<>();
    private long mSeq;

    private Looper() {
    }

    /** Prepares the current thread's looper; a second call keeps the first. */
    public static void prepare() {
        if (sLooper.get() == null) {
            sLooper.set(new Looper());
        }
    }

    public static Looper myLooper() {
        return sLooper.get();
    }

    public Thread getThread() {
        return mThread;
    }

    /** Runs the current thread's queue forever. */
    public static void loop() {
        Looper looper = myLooper();
        if (looper == null) {
            throw new IllegalStateException("Looper.prepare() was not called on this thread");
        }
        while (true) {
            Runnable r = looper.next();
            try {
                r.run();
            } catch (Throwable e) {
                log.error("Uncaught error in looper thread '{}'", looper.mThread.getName(), e);
            }
        }
    }

    private synchronized Runnable next() {
        while (true) {
            Message m = mQueue.peek();
            long now = System.currentTimeMillis();
            if (m != null && m.when <= now) {
                return mQueue.poll().runnable;
            }
            try {
                wait(m == null ? 0 : m.when - now);
            } catch (InterruptedException ignored) {
            }
        }
    }

    synchronized void enqueue(Handler handler, Runnable r, long when) {
        mQueue.add(new Message(handler, r, when, mSeq++));
        notifyAll();
    }

    synchronized void remove(Handler handler, Runnable r) {
        mQueue.removeIf(m -> m.handler == handler && m.runnable == r);
    }
}
