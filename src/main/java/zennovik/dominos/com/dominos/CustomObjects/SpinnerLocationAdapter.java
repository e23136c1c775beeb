/*
 * Feeds a Spinner from a JSONArray, showing for each object the string stored under the key given
 * at construction. getView reuses convertView when one is offered and otherwise inflates
 * spinner_item. getItem returns the raw object, or null for a bad index.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerLocationAdapter extends BaseAdapter {

    Activity context;
    private JSONArray jsonArray;
    private String itemNeeded;

    public SpinnerLocationAdapter(Activity context, JSONArray jsonArray, String itemNeeded) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.itemNeeded = itemNeeded;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int i) {
        JSONObject jsonObject;
        try {
            jsonObject = jsonArray.getJSONObject(i);
        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so items can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            // Inflated with no parent, so layout parameters from a parent are not applied to the
            // row's root.
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
        }

        TextView spinnerText = (TextView)convertView.findViewById(R.id.spinnerText);
        try {
            spinnerText.setText(jsonArray.getJSONObject(i).getString(itemNeeded));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
