/*
 * Wraps a list of ProductModel entries in one public field.
 */
package zennovik.dominos.com.dominos.Models;

import java.util.ArrayList;

public class ItemsModel {
    public ArrayList<ProductModel> items;
}
