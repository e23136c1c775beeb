/*
 * Holds a manually entered address: name, address text, numeric type and notes.
 */
package zennovik.dominos.com.dominos.Models;

public class AddAddressManuallyModel {
    public String name;
    public String address;
    public int type;
    public String notes;
}
