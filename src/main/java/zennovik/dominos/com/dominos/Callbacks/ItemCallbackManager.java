package zennovik.dominos.com.dominos.Callbacks;

/**
 * Receives only a realm_id string, with no success flag or response body.
 */
public interface ItemCallbackManager {
    void responseReceived(String realm_id);
}
