// Stand-in for the framework's io.bitzmart.os.Handler: posts runnables to a Looper's queue.
package io.bitzmart.os;

public class Handler {
    private final Looper mLooper;

    /** Binds to the current thread's Looper. */
    public Handler() {
        this(Looper.myLooper());
    }

    public Handler(Looper looper) {
        if (looper == null) {
            throw new IllegalStateException("No Looper on thread '" + Thread.currentThread().getName() + "'");
        }
        mLooper = looper;
    }

    public Looper getLooper() {
        return mLooper;
    }

    public boolean post(Runnable r) {
        return postAtTime(r, System.currentTimeMillis());
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return postAtTime(r, System.currentTimeMillis() + Math.max(0, delayMillis));
    }

    /** time is wall-clock time in milliseconds (System.currentTimeMillis). */
    public boolean postAtTime(Runnable r, long time) {
        mLooper.enqueue(this, r, time);
        return true;
    }

    public void removeCallbacks(Runnable r) {
        mLooper.remove(this, r);
    }
}
