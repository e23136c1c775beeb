package zennovik.dominos.com.dominos.Models;

/**
 * verify is an int, so a leading zero is lost; number and expire stay as text.
 */
public class CreditCardModel {
    public String number;
    public String expire;
    public int verify;
    public String name;
}
