/*
 * Splits listeners into new ones, still owed a full series, and existing ones, which get only
 * changes. addListener skips anyone already in the existing set. clearNewListeners promotes new
 * listeners to existing after the full send. renewListeners demotes everyone so each gets a full
 * series again, and reports whether any remain.
 */
package pro.ralbevio.spot.marketdata;

import java.util.HashSet;
import java.util.Set;

public abstract class Listenable {
    protected final Set<Listener> mOldListeners = new HashSet<>();
    protected final Set<Listener> mNewListeners = new HashSet<>();

    boolean hasListeners() {
        return !mOldListeners.isEmpty() || !mNewListeners.isEmpty();
    }

    boolean hasOldListeners() {
        return !mOldListeners.isEmpty();
    }

    boolean hasNewListeners() {
        return !mNewListeners.isEmpty();
    }

    boolean addListener(Listener listener) {
        if (!mOldListeners.contains(listener)) {
            return mNewListeners.add(listener);
        }
        return false;
    }

    void removeListener(Listener listener) {
        mOldListeners.remove(listener);
        mNewListeners.remove(listener);
    }

    void clearNewListeners() {
        mOldListeners.addAll(mNewListeners);
        mNewListeners.clear();
    }

    boolean renewListeners() {
        mNewListeners.addAll(mOldListeners);
        mOldListeners.clear();
        return !mNewListeners.isEmpty();
    }
}
