/*
 * Callback contract that reports only a boolean success flag.
 */
package zennovik.dominos.com.dominos.Callbacks;

public interface SuccessCallback {
    void responseReceived(boolean success);
}
