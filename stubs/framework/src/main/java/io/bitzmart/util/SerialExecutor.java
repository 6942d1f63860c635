// Stand-in for the framework's io.bitzmart.util.SerialExecutor: runs work on the Looper thread that created it.
package io.bitzmart.util;

import io.bitzmart.os.Future;
import io.bitzmart.os.Handler;

public class SerialExecutor {
    private final Handler mHandler = new Handler();
    private final long mThreadId = mHandler.getLooper().getThread().getId();

    public long getThreadId() {
        return mThreadId;
    }

    private boolean isOwnThread() {
        return Thread.currentThread().getId() == mThreadId;
    }

    public void post(Runnable r) {
        mHandler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }

    public void postAtTime(Runnable r, long time) {
        mHandler.postAtTime(r, time);
    }

    /** Runs inline on the executor thread, else posts. */
    public void run(Runnable r) {
        if (isOwnThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    /** Runs inline on the executor thread, else posts and blocks for the value. */
    public <T> T get(ResultGetter<T> getter) {
        if (isOwnThread()) {
            return getter.get();
        }
        Future<Object[]> future = new Future<>();
        post(() -> {
            try {
                future.set(new Object[] {getter.get(), null});
            } catch (RuntimeException | Error e) {
                future.set(new Object[] {null, e});
            }
        });
        Object[] result = future.get();
        if (result[1] instanceof RuntimeException) {
            throw (RuntimeException) result[1];
        } else if (result[1] != null) {
            throw (Error) result[1];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
