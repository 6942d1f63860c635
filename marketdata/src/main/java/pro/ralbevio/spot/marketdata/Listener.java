/*
 * Wraps an arbitrary user object. Without an equals override, each instance is a separate set
 * entry.
 */
package pro.ralbevio.spot.marketdata;

public class Listener {
    private final Object mUser;

    public final Object getUser() {
        return mUser;
    }

    public Listener(Object user) {
        mUser = user;
    }
}
