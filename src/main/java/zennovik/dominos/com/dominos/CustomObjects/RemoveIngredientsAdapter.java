package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;

/**
 * Lists the toppings of the chosen crust, one check box per topping "name". Checking a topping
 * marks it removed, unchecking puts it back. getItemsRemoved gives position to topping "code".
 */
public class RemoveIngredientsAdapter extends SpinnerLocationAdapter {

    private JSONArray jsonArray;
    private HashMap<Integer, String> itemsRemoved;

    public RemoveIngredientsAdapter(Activity context, JSONArray jsonArray) {
        super(context, jsonArray, "name");
        this.jsonArray = jsonArray;
        itemsRemoved = new HashMap<>();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public HashMap<Integer, String> getItemsRemoved() {
        return itemsRemoved;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.remove_ingredients_item, viewGroup, false);
        }

        CheckBox ingredientCheck = (CheckBox) convertView.findViewById(R.id.ingredientCheck);
        // The listener is removed first so that restoring a recycled row's state is not taken as a
        // tap.
        ingredientCheck.setOnCheckedChangeListener(null);
        ingredientCheck.setChecked(itemsRemoved.containsKey(i));
        try {
            ingredientCheck.setText(jsonArray.getJSONObject(i).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ingredientCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        itemsRemoved.put(i, jsonArray.getJSONObject(i).getString("code"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    itemsRemoved.remove(i);
                }
            }
        });

        return convertView;
    }
}
