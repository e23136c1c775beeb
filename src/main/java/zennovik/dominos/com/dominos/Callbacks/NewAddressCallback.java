package zennovik.dominos.com.dominos.Callbacks;

/**
 * Delivers addressName, address and deliveryInstructions as three separate strings, plus
 * mantainFocus.
 */
public interface NewAddressCallback {
    void responseReceived(boolean mantainFocus, String addressName, String address, String deliveryInstructions);
}
