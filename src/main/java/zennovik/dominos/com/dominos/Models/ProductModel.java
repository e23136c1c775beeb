/*
 * Holds a product's amount, code and type, with its SettingsModel choices.
 */
package zennovik.dominos.com.dominos.Models;

public class ProductModel {
    public int amount;
    public String code;
    public SettingsModel settings;
    public String type;
}
