// Stand-in for the framework's io.bitzmart.util.StringHolder: a text built on demand and cached until cleared.
package io.bitzmart.util;

public abstract class StringHolder {
    private volatile String mText;

    protected abstract String build();

    /** Drops the cached text; the next toString() builds it again. */
    public void clear() {
        mText = null;
    }

    @Override
    public String toString() {
        String text = mText;
        if (text == null) {
            text = build();
            mText = text;
        }
        return text;
    }
}
