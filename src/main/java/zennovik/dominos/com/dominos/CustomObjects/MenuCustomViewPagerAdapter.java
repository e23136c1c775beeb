/*
 * Shows products as pages of a ViewPager, built from a JSONArray of product objects. The
 * constructor loads a fade-out animation and sets up the shared ImageLoader. instantiateItem then
 * builds each page from the object at its position, filling the image, name, short description and
 * price, and wires a press gesture that hides and restores an overlay. The JSON readers catch
 * JSONException for a missing key or bad index and fall back to null or an empty string, so a
 * malformed entry gives a blank field instead of an exception. The adapter adds each page to the
 * container and removes it again itself.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuCustomViewPagerAdapter extends PagerAdapter {

    private Context context;
    private DisplayImageOptions options;
    private JSONArray productArray;

    /**
     * One animation object is shared by every page; loadAnimation swaps in a new listener on each
     * long press, so the view from the latest press is the one made invisible when the animation
     * ends.
     */
    private Animation fadeOut;
    /**
     * Layout resource inflated for every page, taken from the productView argument.
     */
    int layout;

    public MenuCustomViewPagerAdapter(Context c, int productView, int layoutIdToInflate, JSONArray jsonArray, DisplayImageOptions options) {
        this.context = c;
        this.options = options;
        this.productArray = jsonArray;
        this.layout = productView;
        fadeOut = AnimationUtils.loadAnimation(c, R.anim.fade_out);
        // Sets up the process-wide ImageLoader with default settings before any page calls
        // displayImage on it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(c));
    }

    /**
     * Returns the product object at position, or null when the index is out of range or the entry
     * is not an object.
     */
    public JSONObject getItem(int position) {
        JSONObject jsonObject;
        try {
            jsonObject = productArray.getJSONObject(position);
        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public int getCount() {
        return productArray.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A page's key object is the view itself, because instantiateItem returns item_view, so
        // identity is the right test.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the container explicitly once it is
        // filled in.
        View item_view = inflater.inflate(layout, container, false);
        ImageView imageView = (ImageView) item_view.findViewById(R.id.imageFood);

        String imageUri = getImageUrl(position);
        ImageLoader.getInstance().displayImage(imageUri, imageView, options);

        TextView foodTitle = (TextView)item_view.findViewById(R.id.foodTitle);
        TextView priceLabel = (TextView)item_view.findViewById(R.id.priceLabel);
        TextView descriptionLabel = (TextView)item_view.findViewById(R.id.descriptionLabel);

        // Each label is filled only if the inflated layout has it, so layouts without some of
        // these views still work with this adapter.
        if (foodTitle != null) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
            foodTitle.setTypeface(typeface);
            String productName = getItemToDisplay(position, "name");
            foodTitle.setText(productName);
        }

        if (descriptionLabel != null) {
            String description = getItemToDisplay(position, "descriptionShort");
            descriptionLabel.setText(description);
        }

        if (priceLabel != null) {
            preparePriceToDisplay(priceLabel, position);
        }

        // Long press fades the overlay out, releasing fades it back in
        final RelativeLayout layer = (RelativeLayout)item_view.findViewById(R.id.layer);
        final RelativeLayout blankView = (RelativeLayout)item_view.findViewById(R.id.blankView);
        // onTouch returns false so the event still reaches the view's own handling, which is what
        // lets the long-click listener fire as well.
        if (layer != null && blankView != null) {
            blankView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    loadAnimation(layer);
                    // Returning true consumes the long press, so no ordinary click is delivered
                    // after it.
                    return true;
                }
            });

            blankView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        layer.setVisibility(View.VISIBLE);
                        // Runs on every release, including after a short tap where the overlay was
                        // never faded out.
                        YoYo.with(Techniques.FadeIn).duration(700).playOn(layer);
                        return false;
                    }

                    return  false;
                }
            });

        }

        // PagerAdapter expects instantiateItem to attach the page it returns to the container.
        container.addView(item_view);

        return item_view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of the inflated page layout to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    private void loadAnimation(final View view) {
        // The end callback leaves the view INVISIBLE after the animation, until ACTION_UP in the
        // touch listener makes it visible again.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(fadeOut);
    }
    private String getImageUrl(int position) {
        String imageUrl;
        try {
            imageUrl = productArray.getJSONObject(position).getString("image");
        } catch (JSONException e) {
            imageUrl = null;
            e.printStackTrace();
        }
        return imageUrl;
    }

    private void preparePriceToDisplay(TextView textView, int position) {
        String price = getPrice(position);
        textView.setText(price);
    }

    private String getPrice(int position) {
        String priceWithSymbol;
        try {
            double price = productArray.getJSONObject(position).getDouble("price");
            // Two decimals after a fixed prefix. For example, 45.5 becomes "Q.45.50". %.2f follows
            // the default locale, so the decimal separator can differ.
            priceWithSymbol = "Q." + String.format("%.2f", price);
        } catch (JSONException e) {
            priceWithSymbol = "";
            e.printStackTrace();
        }
        return priceWithSymbol;
    }

    /**
     * Reads any string field by key and gives an empty string for a missing key or position, so
     * the labels receive text rather than null.
     */
    private String getItemToDisplay(int position, String itemNeeded) {
        String item;
        try {
            item = productArray.getJSONObject(position).getString(itemNeeded);
        } catch (JSONException e) {
            item = "";
            e.printStackTrace();
        }
        return item;
    }

}
