package zennovik.dominos.com.dominos.Callbacks;

/**
 * The product code arrives as one String, not as a list.
 */
public interface PromoItemInterface {
    void productsSelectedInfo(int position, String code);

    void promoHasPizza(boolean hasPizza);
}
