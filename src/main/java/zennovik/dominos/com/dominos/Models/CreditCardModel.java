package zennovik.dominos.com.dominos.Models;

/**
 * Every field is sent as text, so a verification code keeps a leading zero.
 */
public class CreditCardModel {
    public String number;
    public String expire;
    public String verify;
    public String name;
}
