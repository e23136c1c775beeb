/*
 * Backs an ExpandableListView with orders from a JSON array: each element is a group whose header
 * shows its createdAt value as a Spanish weekday, day, month and year plus a 12-hour time, and
 * whose "items" array supplies child rows reading amount then name. The header also shows one of
 * two star icons according to isFavorite; tapping either opens a different dialog, each given the
 * shared callback manager and the group's internalOrder. Every JSON read is wrapped so malformed
 * data yields null, 0, false or an empty string rather than an exception, and views passed in for
 * reuse are rebound instead of inflated again.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zennovik.dominos.com.dominos.Callbacks.FavoritesCallbackManager;
import zennovik.dominos.com.dominos.Dialogs.DialogEliminarFavorito;
import zennovik.dominos.com.dominos.Dialogs.DialogNombraPedido;

import gt.com.dominos.movil.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate rows and load the font asset, and cast to Activity when a star is tapped, so
     * the adapter must be built with an Activity for the dialogs to open.
     */
    private Context context;
    JSONArray jsonArray;
    /**
     * Header layout chosen by the caller; getGroupView looks up txtParent, fechaPedido,
     * unselectedStar and favoriteSelectedStar in it without null checks, so it must contain all
     * four.
     */
    int itemParentLayout;
    /**
     * Handed unchanged to both dialogs; this adapter never invokes it itself.
     */
    FavoritesCallbackManager favoritesCallbackManager;

    public ExpandableListAdapter(Context context, JSONArray jsonArray, int itemParentLayout, FavoritesCallbackManager favoritesCallbackManager) {
        this.context = context;
        this.itemParentLayout = itemParentLayout;
        this.jsonArray = jsonArray;
        this.favoritesCallbackManager = favoritesCallbackManager;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        JSONObject jsonObject;
        try {
            jsonObject = jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosititon);
        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is simply its position inside the group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // An amount of 2 and a name "Soda" give "2 Soda"; a missing amount shows as 0 and a
        // missing name leaves only the number and a space.
        final String itemName = getOrderItemName(groupPosition, childPosition);
        final int amount = getAmount(groupPosition, childPosition);
        final String childText = amount + " " + itemName;

        // Reuses a recycled row when given one and inflates only otherwise; inflating with a null
        // parent means the layout root's own layout params are not applied.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.perfil_fav_list_item_child, null);

        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.txtChild);

        txtListChild.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int length;
        try {
            length = jsonArray.getJSONObject(groupPosition).getJSONArray("items").length();
        } catch (JSONException e) {
            length = 0;
            e.printStackTrace();
        }
        return length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        JSONObject jsonObject;
        try {
            jsonObject = jsonArray.getJSONObject(groupPosition);
        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public int getGroupCount() {
        // One group per array element, including elements that are not objects; those render with
        // empty header text.
        return jsonArray.length();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView txtListHeader;
        TextView fechaPedido;
        String headerTitle;
        String[] splittedWord;
        String date;
        String day;
        String hour;

        // Same reuse rule as child rows: the header layout is inflated only when no recycled view
        // is supplied.
        if (convertView == null) {
            final LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(itemParentLayout, null);
        }

        txtListHeader = (TextView) convertView
                .findViewById(R.id.txtParent);

        fechaPedido = (TextView) convertView
                .findViewById(R.id.fechaPedido);

        // createdAt is expected as a date and a time separated by whitespace. A value without the
        // time part (or an empty one) gives an empty hour.
        headerTitle = getHeaderTitle(groupPosition);
        splittedWord = getDateTime(headerTitle);
        // The yyyy-MM-dd part becomes two-digit day, full Spanish month name and year, and
        // getDayOfYear parses that text back to get the Spanish weekday, so the header reads
        // weekday, then day, month and year.
        date = getFormattedDate(splittedWord[0]);
        // If the date did not parse, both strings are empty and the header text is a single space.
        day = getDayOfYear(date);
        hour = getFormattedHour(splittedWord.length > 1 ? splittedWord[1] : "");

        date = day + " " + date;
        txtListHeader.setText(date);
        fechaPedido.setText(hour);
        Typeface typefaceBold = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");

        final ImageView unselectedStar = (ImageView) convertView.findViewById(R.id.unselectedStar);
        final ImageView selectedStar = (ImageView) convertView.findViewById(R.id.favoriteSelectedStar);

        // Both stars are set every time because a recycled header may still show the other state.
        if (isFavorite(groupPosition)) {
            selectedStar.setVisibility(View.VISIBLE);
            unselectedStar.setVisibility(View.GONE);
        } else {
            selectedStar.setVisibility(View.GONE);
            unselectedStar.setVisibility(View.VISIBLE);
        }


        // Only the position is captured here; internalOrder is read when the star is tapped, from
        // whatever element sits at that position then.
        unselectedStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog instance is not kept by the adapter; the cast throws if context is
                // not an Activity.
                new DialogNombraPedido((Activity) context, favoritesCallbackManager, getInternalOrder(groupPosition));

            }
        });

        selectedStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DialogEliminarFavorito((Activity) context, favoritesCallbackManager, getInternalOrder(groupPosition));

            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable, so the list can deliver child click events.
        return true;
    }

    private String getOrderItemName(int groupPosition, int childPosition) {
        String item;
        try {
            item = jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("name");
        } catch (JSONException e) {
            item = "";
            e.printStackTrace();
        }
        return item;
    }

    private String getHeaderTitle(int position) {
        String title;
        try {
            title = jsonArray.getJSONObject(position).getString("createdAt");
        } catch (JSONException e) {
            title = "";
            e.printStackTrace();
        }
        return title;
    }

    private int getAmount(int groupPosition, int childPosition) {
        int amount;
        try {
            amount = jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getInt("amount");
        } catch (JSONException e) {
            amount = 0;
            e.printStackTrace();
        }
        return amount;
    }

    private String[] getDateTime(String item) {
        // Splits on any run of whitespace; an empty string yields one empty element, so index 0
        // always exists, while leading whitespace would put an empty string there and shift the
        // time to index 2.
        String[] splittedWord = item.split("\\s+");
        return splittedWord;
    }

    private String getFormattedDate(String item){
        // Output is two-digit day, full month name in Spanish and four-digit year; parse reads
        // from the start and ignores trailing text, and default lenient parsing rolls out-of-range
        // fields over instead of failing.
        SimpleDateFormat myFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("es"));
        Date date;
        String formattedDate;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(item);
            formattedDate = myFormat.format(date);
        } catch (ParseException e) {
            formattedDate = "";
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Converts 24-hour text to 12-hour with a marker: "14:30" gives "02:30" with the PM marker and
     * "9:05" gives "09:05" with AM; no Locale is passed, so the marker's wording follows the
     * device's default locale.
     */
    private String getFormattedHour(String item) {
        String outPutHour;
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("H:mm");
            final Date date = simpleDateFormat.parse(item);
            outPutHour = new SimpleDateFormat("hh:mm aa").format(date);
        } catch (final ParseException e) {
            outPutHour = "";
            e.printStackTrace();
        }
        return outPutHour;
    }

    /**
     * Returns the full Spanish weekday name by reparsing the output of getFormattedDate with the
     * same pattern and locale; if those two patterns ever differ, parsing fails and this returns
     * an empty string.
     */
    private String getDayOfYear(String item) {
        Date date;
        String formattedDate;

        try {
            date = new SimpleDateFormat("dd MMMM yyyy", new Locale("es")).parse(item);
            formattedDate = new SimpleDateFormat("EEEE", new Locale("es")).format(date);
        } catch (ParseException e) {
            formattedDate = "";
            e.printStackTrace();
        }
        return formattedDate;

    }

    /**
     * A missing or non-boolean value gives false, so such a group shows the unselected star.
     */
    private boolean isFavorite (int position) {
        boolean isFavorite;
        try {
            isFavorite = jsonArray.getJSONObject(position).getBoolean("isFavorite");
        } catch (JSONException e) {
            isFavorite = false;
            e.printStackTrace();
        }
        return isFavorite;
    }

    /**
     * A missing or non-numeric internalOrder gives 0, which is then passed to the dialog like any
     * other order number.
     */
    private int getInternalOrder(int position) {
        int internalOrder;
        try {
            internalOrder = jsonArray.getJSONObject(position).getInt("internalOrder");
        } catch (JSONException e) {
            internalOrder = 0;
            e.printStackTrace();
        }
        return internalOrder;
    }

}
