/*
 * Decides in the constructor whether to recommend anything and, if so, builds, fills and shows a
 * dialog, then records that it was shown. The order's items are scanned for a "type" of
 * "additionals" and of "desserts". Each missing kind gets its picture loaded and each kind already
 * present has its section hidden, so at least one section is visible whenever the dialog appears.
 * openMenu is package-level and shared with UpCellPromo: it closes the dialog, restarts Menu on a
 * tab and finishes the calling screen.
 */
package zennovik.dominos.com.dominos.UpCell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Recommends extras and desserts when the order has none of them. It is shown once per order: the
 * "isShowed" preference is set here and reset when the order is cancelled or placed. The pictures
 * are the "extraImage" and "dessertImage" that Menu stores; each button opens Menu on that tab.
 */
public class UpCellRecommended {

    /**
     * Tab indexes sent to Menu in the "tab" extra; index 0, pizzas, is used by UpCellPromo.
     */
    private static final int EXTRAS_TAB = 1;
    private static final int DESSERTS_TAB = 2;

    private Activity context;
    private JSONArray items;
    private Dialog dialog;
    private LinearLayout extrasContainer, dessertsContainer;
    private ImageView extraImage, dessertImage;
    private Button btnExtras, btnDesserts, btnNo;

    /**
     * A null items array counts as having neither kind, so both sections show. Example: items
     * holding only an "additionals" entry give hasExtras true and hasDesserts false, so only the
     * desserts section stays visible.
     */
    public UpCellRecommended(Activity context, JSONArray items) {
        this.context = context;
        this.items = items;
        boolean hasExtras = hasItemOfType("additionals");
        boolean hasDesserts = hasItemOfType("desserts");
        // Nothing is shown when it was already shown for this order or the order lacks nothing.
        if (new SharedPreferencesTools(context).getSharedPrefsBoolean("isShowed") || (hasExtras && hasDesserts)) {
            return;
        }
        prepareDialog();
        instantiating();
        showRecommendations(!hasExtras, !hasDesserts);
        addClicks();
        dialog.show();
        // The flag is written only once the dialog is up. When the order already has both kinds,
        // the early return leaves it unset, so a later call for the same order checks again.
        new SharedPreferencesCreator(context).resumeOrderShowed(true);
    }

    /**
     * Returns on the first item whose "type" equals the given type. An entry that is not an object
     * or has no "type" is logged and skipped, and the scan goes on.
     */
    private boolean hasItemOfType(String type) {
        if (items == null) {
            return false;
        }
        for (int i = 0; i < items.length(); i++) {
            try {
                if (type.equals(items.getJSONObject(i).getString("type"))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Android requires the no-title feature to be requested before setContentView; the order of
     * these calls matters.
     */
    private void prepareDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.upcell_recommended);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
    }

    private void instantiating() {
        extrasContainer = (LinearLayout) dialog.findViewById(R.id.extrasContainer);
        dessertsContainer = (LinearLayout) dialog.findViewById(R.id.dessertsContainer);
        extraImage = (ImageView) dialog.findViewById(R.id.extraImage);
        dessertImage = (ImageView) dialog.findViewById(R.id.dessertImage);
        btnExtras = (Button) dialog.findViewById(R.id.btnExtras);
        btnDesserts = (Button) dialog.findViewById(R.id.btnDesserts);
        btnNo = (Button) dialog.findViewById(R.id.btnNo);
    }

    private void showRecommendations(boolean recommendExtras, boolean recommendDesserts) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, and Universal Image Loader ignores init on an
        // already configured loader, so building the dialog again keeps the first configuration.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        // A missing stored image shows the placeholder.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .showImageForEmptyUri(R.drawable.placeholderdominos)
                .showImageOnFail(R.drawable.placeholderdominos)
                .showImageOnLoading(R.drawable.placeholderdominos)
                .build();
        SharedPreferencesTools preferencesTools = new SharedPreferencesTools(context);

        // Each section is either loaded or hidden, never both, so the button of a hidden section
        // cannot be reached.
        if (recommendExtras) {
            imageLoader.displayImage(preferencesTools.getSharedPrefs("extraImage"), extraImage, options);
        } else {
            extrasContainer.setVisibility(View.GONE);
        }
        if (recommendDesserts) {
            imageLoader.displayImage(preferencesTools.getSharedPrefs("dessertImage"), dessertImage, options);
        } else {
            dessertsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * All three buttons close the dialog; the first two also leave this screen through openMenu.
     */
    private void addClicks() {
        btnExtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMenu(context, dialog, EXTRAS_TAB);
            }
        });
        btnDesserts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMenu(context, dialog, DESSERTS_TAB);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Package-private and static so UpCellPromo reuses the same navigation. The dialog is
     * dismissed first so it does not outlive the window of the activity that finishes below.
     */
    static void openMenu(Activity context, Dialog dialog, int tab) {
        dialog.dismiss();
        // Menu reads the "tab" extra to choose its starting page. Clearing the task leaves Menu as
        // the only screen, as the cart's continue-shopping button does.
        Intent intent = new Intent(context, Menu.class);
        intent.putExtra("tab", tab);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.finish();
    }
}
