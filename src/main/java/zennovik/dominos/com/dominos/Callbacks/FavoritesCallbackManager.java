/*
 * Callback contract carrying a success flag, response text and an int identifier.
 */
package zennovik.dominos.com.dominos.Callbacks;

public interface FavoritesCallbackManager {
    void responseReceived(boolean isSucess, String response, int id);
}
