package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the addresses found for the user's phone, one row per address showing its "address" text.
 * getItemId returns the address "id", which the screen sends when the address is chosen.
 */
public class JsonAdapter extends SpinnerLocationAdapter {

    private JSONArray jsonArray;
    private View[] rows;

    public JsonAdapter(Activity context, JSONArray jsonArray) {
        super(context, jsonArray, "address");
        this.jsonArray = jsonArray;
        rows = new View[jsonArray.length()];
    }

    @Override
    public long getItemId(int i) {
        long id;
        try {
            id = jsonArray.getJSONObject(i).getLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
            id = 0;
        }
        return id;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Each position keeps its own row instead of a recycled one, because the row's colour is
        // the only record of whether that address is selected.
        if (rows[i] == null) {
            rows[i] = LayoutInflater.from(context).inflate(R.layout.asociar_direcciones_item, viewGroup, false);
            TextView directionTxt = (TextView) rows[i].findViewById(R.id.directionTxt);
            try {
                directionTxt.setText(jsonArray.getJSONObject(i).getString("address"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return rows[i];
    }
}
