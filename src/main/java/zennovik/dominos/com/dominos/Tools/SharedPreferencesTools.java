/*
 * Reads values from one private SharedPreferences file. The file is named by
 * StringCollection.PREFERENCES, opened once in the constructor and shared by every method. Each
 * getter returns the stored value, or a fixed default when the key is absent: null for strings,
 * false for booleans and 0 for ints. getDominosUrl falls back to a default URL instead of null.
 * deleteSharedPrefs removes every key in that file.
 */
package zennovik.dominos.com.dominos.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesTools {

    Activity context;
    SharedPreferences userInfo;

    public SharedPreferencesTools(Activity activityContext) {
        context = activityContext;
        // MODE_PRIVATE limits the file to this app. The handle is kept in a field so each getter
        // reads it without reopening the file.
        userInfo = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
    }


    public String getToken() {
        return userInfo.getString("token", null);
    }

    public String getAddress() {
        return userInfo.getString("address", null);
    }

    public String getFbId() {
        return userInfo.getString("fbId", null);
    }

    public String getMenu() {
        return userInfo.getString("menu", null);
    }

    public String getDesserts() {
        return userInfo.getString("desserts", null);
    }

    public String getDrinks() {
        return userInfo.getString("drinks", null);
    }

    public String getCurrentOrder() {
        return userInfo.getString("currentOrder", null);
    }

    //so we can access multiple preferences with only one method
    public String getSharedPrefs(String preferencesNeeded) {
        // A key that was never stored gives null, so a caller passing an unknown or misspelled key
        // gets null rather than an error.
        return userInfo.getString(preferencesNeeded, null);
    }

    public boolean getSharedPrefsBoolean(String preferencesNeeded) {
        return userInfo.getBoolean(preferencesNeeded, false);
    }

    public int getSharedPrefsInt(String preferencesNeeded) {
        return userInfo.getInt(preferencesNeeded, 0);
    }

    public boolean getSharedCreditCardAvailable() {
        return userInfo.getBoolean("acceptCreditCard", false);
    }

    public String getDominosUrl(String urlNeeded) {
        // When urlNeeded has no stored value, the literal default is returned, so this getter
        // never yields null.
        return userInfo.getString(urlNeeded, "https://www.pizza-orders.example/");
    }

    public boolean isPromoDay() {
        return userInfo.getBoolean("today2x1", false);
    }

    public void deleteSharedPrefs() {
        SharedPreferences.Editor clearUserInfo = userInfo.edit();
        clearUserInfo.clear();
        // commit writes the cleared state before returning, so a read right after this call sees
        // no keys. Its boolean result is not checked.
        clearUserInfo.commit();
    }

}
