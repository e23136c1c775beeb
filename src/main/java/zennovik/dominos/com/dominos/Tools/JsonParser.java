/*
 * Helpers that pull single fields or arrays out of JSON response strings. Each single-value method
 * catches JSONException, prints the trace and returns null, so callers must check for null instead
 * of catching. The two filter methods skip a bad entry rather than failing.
 * getAdditionalCategories and getWings filter a category array by name and return a new array
 * holding the matching entry objects.
 */
package zennovik.dominos.com.dominos.Tools;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    Activity context;

    public String getToken(String response) {
        String token = null;
        try {
            JSONObject responseObject = new JSONObject(response);
            token = responseObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Returns the "address" array serialised again as a string, ready to be stored as text.
     */
    public String getAddressArray(String response) {
        String addressArray = null;
        try {
            JSONObject responseObject = new JSONObject(response);
            JSONArray array = responseObject.getJSONArray("address");
            addressArray = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addressArray;
    }

    public String getFbId(String response) {
        String fbId = null;
        try {
            JSONObject responseObject = new JSONObject(response);
            fbId = responseObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fbId;
    }

    /**
     * Parses a string that is itself a JSON array and returns null on malformed input.
     */
    public JSONArray getArrayFromString(String string) {
        JSONArray categoryArray = null;
        try {
            categoryArray = new JSONArray(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categoryArray;
    }

    /**
     * Looks up a top-level array by key, such as one category inside a menu; it behaves the same
     * as getArrayFromObject.
     */
    public JSONArray getCategoryArrayFromMenu(String response, String arrayNeeded) {
        JSONArray categoryArray = null;

        try {
            JSONObject menuObject = new JSONObject(response);
            categoryArray = menuObject.getJSONArray(arrayNeeded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categoryArray;
    }

    /**
     * Reads response[objectNeeded][arrayNeedeed]; a missing object or array at either level
     * returns null.
     */
    public JSONArray getTopings(String response, String objectNeeded, String arrayNeedeed) {
        JSONArray topings = null;
        try {
            JSONObject productChoices = new JSONObject(response);
            topings = productChoices.getJSONObject(objectNeeded).getJSONArray(arrayNeedeed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return topings;
    }

    public JSONArray getArrayFromObject(String response, String arrayNeeded) {
        JSONArray categoryArray = null;

        try {
            JSONObject menuObject = new JSONObject(response);
            categoryArray = menuObject.getJSONArray(arrayNeeded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categoryArray;
    }

    /**
     * wordNeeded is a regular expression that must match the whole lowercased name, so a pattern
     * such as ".*pasta.*" is needed for a substring match. A plain word matches only a name equal
     * to it. Entries with no readable name are skipped.
     */
    public JSONArray getAdditionalCategories(JSONArray allCategoriesArray, String wordNeeded) {
        JSONArray finalArray = new JSONArray();

        for (int i = 0; i < allCategoriesArray.length(); i++) {
            String name;
            try {
                name = allCategoriesArray.getJSONObject(i).getString("name");
                if (name.toLowerCase().matches(wordNeeded)) {
                    finalArray.put(allCategoriesArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return finalArray;
    }

    /**
     * Keeps every entry whose lowercased name contains neither "cheesy" nor "calzzone". For names
     * ["Wings BBQ", "Cheesy Bread"], only the first remains.
     */
    public JSONArray getWings(JSONArray allCategoriesArray) {
        JSONArray finalArray = new JSONArray();
        for (int i = 0; i < allCategoriesArray.length(); i++) {
            String name;
            try {
                name = allCategoriesArray.getJSONObject(i).getString("name");
                if ((name.toLowerCase().matches(".*cheesy.*")) || (name.toLowerCase().matches(".*calzzone.*"))) {

                } else {
                    finalArray.put(allCategoriesArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return finalArray;
    }
}
