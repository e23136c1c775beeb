/*
 * Receives each request's outcome as a success flag and the response body.
 */
package zennovik.dominos.com.dominos.Services;

public interface CustomCallbackManager {
    void responseReceived(boolean success, String response);
}
