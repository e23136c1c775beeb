/*
 * Lists the parts of a promotion, with one row for each category object in a JSONArray and a
 * spinner of that category's alternatives. The constructor tells the PromoItemInterface whether
 * any category is pizza before any row is bound. Each spinner selection sends the row position and
 * the chosen alternative's code through productsSelectedInfo. ViewHolders are recycled, so
 * onBindViewHolder sets the spinner's adapter, listener and enabled state again on every bind.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import zennovik.dominos.com.dominos.Callbacks.PromoItemInterface;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;

public class PromoItemRecyclerAdapter extends RecyclerView.Adapter<PromoItemRecyclerAdapter.ViewHolder> {

    private Activity context;
    private JSONArray jsonArray;
    private PromoItemInterface itemInterface;

    public PromoItemRecyclerAdapter(Activity context, JSONArray jsonArray, PromoItemInterface itemInterface) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.itemInterface = itemInterface;
        // Runs inside the constructor, so the callback must be ready to receive this before the
        // adapter is attached to a list.
        itemInterface.promoHasPizza(hasPizzaCategory());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.promo_item_customizable, parent, false);
        return new PromoItemRecyclerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String categoryToDisplay = getCategoryName(position);
        holder.itemName.setText(getCategoryTranslation(categoryToDisplay));

        JSONArray alternatives = getAlternatives(position);
        // Only rows whose object has an alternatives array get a spinner adapter and listener.
        if (alternatives != null) {
            SpinnerPizzaSizeAdapter adapter = new SpinnerPizzaSizeAdapter(context, alternatives);
            holder.spinner.setAdapter(adapter);
            addSpinnerListener(holder.spinner, position);


            // With fewer than 2 choices there is nothing to pick, so the spinner is locked and
            // given a plain background. A recycled holder is unlocked again for several choices.
            if (alternatives.length() < 2) {
                holder.spinner.setClickable(false);
                holder.spinner.setEnabled(false);
                holder.spinner.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco));
            } else {
                holder.spinner.setClickable(true);
                holder.spinner.setEnabled(true);
                holder.spinner.setBackground(holder.spinnerBackground);
            }
        }
    }

    /**
     * recyclerPosition is fixed at bind time. The code is read from the spinner's current adapter,
     * so it comes from the alternatives list bound to that row.
     */
    private void addSpinnerListener(final Spinner spinner, final int recyclerPosition) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String code = ((SpinnerPizzaSizeAdapter)spinner.getAdapter()).getCode(i);
                itemInterface.productsSelectedInfo(recyclerPosition, code);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Counts entries whose category equals "pizza" in any case. An entry without a category reads
     * as empty and is not counted. Only whether the count is above zero is returned.
     */
    private boolean hasPizzaCategory() {
        int pizzaCategories = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            String category = getCategoryName(i);
            if (category.toLowerCase().equals("pizza")) {
                pizzaCategories++;
            }
        }
        return pizzaCategories > 0;
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView itemName;
        Spinner spinner;
        /**
         * The layout's own spinner background, saved at creation so a row with several choices can
         * get it back after a plain colour was applied to it.
         */
        Drawable spinnerBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            instantiating(itemView);
        }

        private void instantiating(View view) {
            itemName = (TextView)view.findViewById(R.id.itemName);
            spinner = (Spinner)view.findViewById(R.id.spinner);
            spinnerBackground = spinner.getBackground();
        }
    }

    private String getCategoryName(int position) {
        String category;
        try {
            category = jsonArray.getJSONObject(position).getString("category");
        } catch (JSONException e) {
            category = "";
            e.printStackTrace();
        }
        return category;
    }

    private JSONArray getAlternatives(int position) {
        JSONArray alternatives;
        try {
            alternatives = jsonArray.getJSONObject(position).getJSONArray("alternatives");
        } catch (JSONException e) {
            alternatives = null;
            e.printStackTrace();
        }
        return alternatives;
    }

    private String getCategoryTranslation(String categoryToDisplay) {
        // Only "drinks", in any case, is shown as "Bebida"; every other category is shown as it
        // is.
        return categoryToDisplay.toLowerCase().equals("drinks") ? "Bebida" : categoryToDisplay;
    }
}
