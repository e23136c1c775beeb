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

/**
 * Lists pizza sizes, crusts, second halves or promo alternatives by their "name". getItem returns
 * the whole JSON object, whose text callers parse back for its fields.
 */
public class SpinnerPizzaSizeAdapter extends BaseAdapter {

    Activity context;
    private JSONArray jsonArray;

    public SpinnerPizzaSizeAdapter(Activity context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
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
        return i;
    }

    /**
     * The "code" of the entry at position i, or "" when it has none.
     */
    public String getCode(int i) {
        String code;
        try {
            code = jsonArray.getJSONObject(i).getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
            code = "";
        }
        return code;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
        }

        TextView spinnerText = (TextView)convertView.findViewById(R.id.spinnerText);
        try {
            spinnerText.setText(jsonArray.getJSONObject(i).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
