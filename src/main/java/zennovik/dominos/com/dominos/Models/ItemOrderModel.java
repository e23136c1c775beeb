/*
 * Pairs an integer item id with an amount kept as text.
 */
package zennovik.dominos.com.dominos.Models;

public class ItemOrderModel {
    public int itemId;
    public String amount;
}
