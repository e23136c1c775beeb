package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists pizza sizes, crusts, second halves or promo alternatives by their "name". getItem returns
 * the whole JSON object, whose text callers parse back for its fields.
 */
public class SpinnerPizzaSizeAdapter extends SpinnerLocationAdapter {

    public SpinnerPizzaSizeAdapter(Activity context, JSONArray jsonArray) {
        super(context, jsonArray, "name");
    }

    /**
     * The "code" of the entry at position i, or "" when it has none.
     */
    public String getCode(int i) {
        JSONObject item = (JSONObject) getItem(i);
        return item == null ? "" : item.optString("code");
    }
}
