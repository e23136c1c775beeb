/*
 * Holds the current password and the new one, as plain fields.
 */
package zennovik.dominos.com.dominos.Models;

public class ChangePasswordModel {
    public String password;
    public String newPassword;
}
