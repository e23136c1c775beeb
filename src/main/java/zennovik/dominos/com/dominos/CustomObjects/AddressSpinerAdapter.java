package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;

import org.json.JSONArray;

/**
 * Lists the user's addresses by their "name". getItem returns the address JSON object, whose text
 * callers parse back for "id", "name" and "address".
 */
public class AddressSpinerAdapter extends SpinnerLocationAdapter {

    public AddressSpinerAdapter(Activity context, JSONArray jsonArray) {
        super(context, jsonArray, "name");
    }
}
