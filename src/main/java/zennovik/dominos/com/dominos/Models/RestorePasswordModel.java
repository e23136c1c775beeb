/*
 * Holds an email, a new password and a code together.
 */
package zennovik.dominos.com.dominos.Models;

public class RestorePasswordModel {
    public String email;
    public String newPassword;
    public String code;
}
