/*
 * Holds sign-up details: profile fields, password, photo data, platform and version information, a
 * player id and a long fbid.
 */
package zennovik.dominos.com.dominos.Models;

public class SingUpModel {
    public int type;
    public String name;
    public String email;
    public String phone;
    public String password;
    public String gender;
    public String birthdate;
    public String photo;
    public String photoUrl;
    public String playerId;
    public String version;
    public String platformVersion;
    public String platform;
    public long fbid;
}
