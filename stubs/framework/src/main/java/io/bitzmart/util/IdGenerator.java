// Stand-in for the framework's io.bitzmart.util.IdGenerator.
package io.bitzmart.util;

public interface IdGenerator {
    long generateId();
}
