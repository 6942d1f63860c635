// Stand-in for the framework's io.bitzmart.util.ResultBuilder.
package io.bitzmart.util;

public interface ResultBuilder<R, A> {
    R build(A argument);
}
