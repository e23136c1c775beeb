package zennovik.dominos.com.dominos.Callbacks;

/**
 * Delivers barrio, address and zone as three separate strings, plus mantainFocus.
 */
public interface NewAddressCallback {
    void responseReceived(boolean mantainFocus, String barrio, String address, String zone);
}
