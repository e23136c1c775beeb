/*
 * Holds login email and password, plus platform, version and player id details.
 */
package zennovik.dominos.com.dominos.Models;

public class LoginModel {
    public String email;
    public String password;
    public String platform;
    public String version;
    public String platformVersion;
    public String playerId;
}
