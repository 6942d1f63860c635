/*
 * Callback that receives a boxed error code, so null can be passed.
 */
package pro.ralbevio.spot.userdata;

public interface RequestResultListener {
    void onRequestResult(Integer errorCode);
}
