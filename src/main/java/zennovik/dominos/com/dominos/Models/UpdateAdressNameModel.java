/*
 * Holds only a name, in one public field.
 */
package zennovik.dominos.com.dominos.Models;

public class UpdateAdressNameModel {
    public String name;
}
