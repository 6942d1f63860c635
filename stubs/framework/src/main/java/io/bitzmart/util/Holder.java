// Stand-in for the framework's io.bitzmart.util.Holder: a mutable box.
package io.bitzmart.util;

public class Holder<T> {
    private T mValue;

    public Holder(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
    }
}
