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
 * Lists the user's addresses by their "name". getItem returns the address JSON object, whose text
 * callers parse back for "id", "name" and "address".
 */
public class AddressSpinerAdapter extends BaseAdapter {

    Activity context;
    private JSONArray jsonArray;

    public AddressSpinerAdapter(Activity context, JSONArray jsonArray) {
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
