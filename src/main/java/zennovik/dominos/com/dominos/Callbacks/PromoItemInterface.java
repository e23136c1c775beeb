package zennovik.dominos.com.dominos.Callbacks;

/**
 * Product names arrive as one String, not as a list.
 */
public interface PromoItemInterface {
    void productsSelectedInfo(int quantity, String productsNames);

    void promoHasPizza(boolean hasPizza);
}
