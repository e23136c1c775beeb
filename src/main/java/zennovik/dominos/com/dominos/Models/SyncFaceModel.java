/*
 * Holds a single fbId string, in one public field.
 */
package zennovik.dominos.com.dominos.Models;

public class SyncFaceModel {
    public String fbId;
}
