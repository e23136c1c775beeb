/*
 * Holds an address's name, text, numeric type and notes, plus a list of integer ids.
 */
package zennovik.dominos.com.dominos.Models;

import java.util.ArrayList;

public class AddAddressModel {
    public String name;
    public String address;
    public ArrayList<Integer> addressId;
    public int type;
    public String notes;
}
