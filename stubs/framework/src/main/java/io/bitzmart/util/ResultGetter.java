// Stand-in for the framework's io.bitzmart.util.ResultGetter.
package io.bitzmart.util;

public interface ResultGetter<T> {
    T get();
}
