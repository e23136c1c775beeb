/*
 * Pairs a name with a favorite flag, in two public fields.
 */
package zennovik.dominos.com.dominos.Models;

public class FavoritesModel {
    public String name;
    public boolean favorite;
}
