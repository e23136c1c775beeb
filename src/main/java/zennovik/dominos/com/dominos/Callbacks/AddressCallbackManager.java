/*
 * Callback contract carrying a success flag, response text and a long identifier.
 */
package zennovik.dominos.com.dominos.Callbacks;

public interface AddressCallbackManager {
    void responseReceived(boolean isSucess, String response, long id);
}
