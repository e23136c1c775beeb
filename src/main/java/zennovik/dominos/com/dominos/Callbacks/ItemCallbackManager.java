package zennovik.dominos.com.dominos.Callbacks;

/**
 * Receives only a model string, with no success flag or response body.
 */
public interface ItemCallbackManager {
    void responseReceived(String model);
}
