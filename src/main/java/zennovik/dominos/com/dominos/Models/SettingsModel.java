/*
 * Holds three string lists: removes, extras and products.
 */
package zennovik.dominos.com.dominos.Models;

import java.util.ArrayList;

public class SettingsModel {
    public ArrayList<String> removes;
    public ArrayList<String> extras;
    public ArrayList<String> products;
}
