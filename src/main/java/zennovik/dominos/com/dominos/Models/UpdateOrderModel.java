/*
 * Holds an untyped ArrayList of items, in one public field.
 */
package zennovik.dominos.com.dominos.Models;

import java.util.ArrayList;

public class UpdateOrderModel {
    public ArrayList items;
}
