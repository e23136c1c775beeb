/*
 * Holds only an email address, in one public field.
 */
package zennovik.dominos.com.dominos.Models;

public class ForgotPasswordModel {
    public String email;
}
