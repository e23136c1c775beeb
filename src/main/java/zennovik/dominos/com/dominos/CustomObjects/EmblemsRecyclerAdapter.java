/*
 * Shows emblems, held as a JSON array of objects, as RecyclerView rows, each with a points label
 * and an image loaded through Universal Image Loader. onBindViewHolder reads one position's fields
 * through the private getters, each of which returns an empty string or false instead of throwing
 * when data is bad, and sets a row click that opens the emblem detail activity with those values
 * as Intent extras. The array is read live on every bind and count, so changes to it appear only
 * after the adapter is notified.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import zennovik.dominos.com.dominos.MiCuenta.MiCuentaPerfilDescripcionLogro;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;

public class EmblemsRecyclerAdapter extends RecyclerView.Adapter<EmblemsRecyclerAdapter.ViewHolder> {
    /**
     * Stored as given rather than copied, so length and element reads always see the caller's
     * current contents.
     */
    private JSONArray emblemList;
    /**
     * Serves both as the Intent's source and as the object that starts the detail activity, which
     * is why it is typed as Activity.
     */
    Activity context;
    /**
     * Images are cached on disk but not in memory; the placeholder shows while loading, on failure
     * and for an empty URI (which getImageUri returns on error), and resetViewBeforeLoading clears
     * a recycled row's old image before the new one arrives.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .resetViewBeforeLoading(true)
            .showImageForEmptyUri(R.drawable.dominosplaceholder)
            .showImageOnFail(R.drawable.dominosplaceholder)
            .showImageOnLoading(R.drawable.dominosplaceholder)
            .build();

    public EmblemsRecyclerAdapter(JSONArray emblemList, Activity context) {
        this.context = context;
        this.emblemList = emblemList;
    }

    @Override
    public EmblemsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mi_cuenta_emblemas_items, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Values are read once per bind and captured as finals, so a click sends exactly what the
        // row displayed at bind time even if the array changes later.
        final String description = getDescription(i);
        final String points = getPoints(i);
        final String url = getEmblemUrl(i);
        viewHolder.points.setText(points);
        final String imageUri = getImageUri(i);
        ImageLoader.getInstance().displayImage(imageUri, viewHolder.emblemImage, this.options);
        final boolean hasWon = hasWon(i);
        // The listener is replaced on every bind, so a recycled row never keeps the previous
        // item's click target.
        viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MiCuentaPerfilDescripcionLogro.class);
                // The detail activity receives won state, description, points label, image URI and
                // share link under these five keys.
                intent.putExtra("hasWon", hasWon);
                intent.putExtra("description", description);
                intent.putExtra("points", points);
                intent.putExtra("imageUri", imageUri);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // One row per array element, including elements that are not objects; for those every
        // getter falls back to its default.
        return emblemList.length();
    }

    /**
     * Holds the row's views so binding does not repeat the lookups; parentView is the whole row
     * and is what receives the click.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView points;
        ImageView emblemImage;
        View parentView;

        public ViewHolder(View itemView) {
            super(itemView);
            points = (TextView) itemView.findViewById(R.id.points);
            emblemImage = (ImageView) itemView.findViewById(R.id.emblemImage);
            parentView = itemView;
        }

    }

    /**
     * This and the getters below catch JSONException, raised for a missing key, a non-object
     * element or an out-of-range index, print it and return a default, so a bad entry yields a
     * blank row rather than a crash.
     */
    private String getDescription(int position) {
        String description;
        try {
            description = emblemList.getJSONObject(position).getString("description");
        } catch (JSONException e) {
            description = "";
            e.printStackTrace();
        }
        return description;
    }

    private String getPoints(int position) {
        String points;
        try {
            // A points value of 150 gives "150 pts"; on failure the label is empty, without the
            // suffix.
            points = emblemList.getJSONObject(position).getString("points") + " pts";
        } catch (JSONException e) {
            points = "";
            e.printStackTrace();
        }
        return points;
    }

    private String getImageUri(int position) {
        String image;
        try {
            image = emblemList.getJSONObject(position).getString("image");
        } catch (JSONException e) {
            image = "";
            e.printStackTrace();
        }
        return image;
    }

    private String getEmblemUrl(int position) {
        String url;
        try {
            // The link passed as "url" comes from the "share" key of the emblem object.
            url = emblemList.getJSONObject(position).getString("share");
        } catch (JSONException e) {
            url = "";
            e.printStackTrace();
        }
        return url;
    }

    private String getEmblemId(int position) {
        String id;
        try {
            id = emblemList.getJSONObject(position).getString("id");
        } catch (JSONException e) {
            id = "";
            e.printStackTrace();
        }
        return id;
    }

    /**
     * getBoolean also accepts the strings "true" and "false"; a missing key or any other value
     * gives false.
     */
    private boolean hasWon(int position) {
        boolean hasWon;
        try {
            hasWon = emblemList.getJSONObject(position).getBoolean("hasWon");
        } catch (JSONException e) {
            hasWon = false;
            e.printStackTrace();
        }
        return hasWon;
    }
}
