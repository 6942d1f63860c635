// Stand-in for the framework's io.bitzmart.util.Callback.
package io.bitzmart.util;

public interface Callback<T> {
    void call(T value);
}
