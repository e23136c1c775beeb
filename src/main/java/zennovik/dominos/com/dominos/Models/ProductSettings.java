/*
 * Holds three string arrays: products, removes and extras.
 */
package zennovik.dominos.com.dominos.Models;

public class ProductSettings {
    public String[] products;
    public String[] removes;
    public String[] extras;
}
