/*
 * Holds just a new password, in one public field.
 */
package zennovik.dominos.com.dominos.Models;

public class SetPasswordModel {
    public String newPassword;
}
