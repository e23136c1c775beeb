/*
 * Holds an order type, an address id and the card details.
 */
package zennovik.dominos.com.dominos.Models;

public class ProcessOrderModel {
    public int type;
    public int addressId;
    public CreditCardModel creditCard;
}
