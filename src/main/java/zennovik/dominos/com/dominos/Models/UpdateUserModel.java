/*
 * Holds the profile fields to update: phone, name, gender, birthdate and photo data.
 */
package zennovik.dominos.com.dominos.Models;

public class UpdateUserModel {
    public String phone;
    public String name;
    public String gender;
    public String birthdate;
    public String photo;
    public String photoUrl;
}
