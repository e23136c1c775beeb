/*
 * Shows the promotions as a swipeable pager with a circle indicator and opens PromoItemConfig for
 * the page in view. onCreate builds the views, then prepareRequest chooses between the promos JSON
 * cached in shared preferences under "promos" and a fresh GET. The activity itself is the request
 * callback: responseReceived caches the reply and fills the pager. A "datePromos" time stamp in
 * preferences limits refetching to when the calendar day changes. onResume reads the stored
 * current order and shows its item count on a pulsing badge.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.MenuCustomViewPagerAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Headers.Header;
import zennovik.dominos.com.dominos.Models.ProductModel;
import zennovik.dominos.com.dominos.Models.SettingsModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.Schedule;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promos extends MainActivity implements CustomCallbackManager {

    private Button btnSelect;
    private ViewPager viewPagerPromos;
    private ProgressDialog progressDialog;
    private ToastErrors toast;
    private CirclePageIndicator circleIndicatorPromos;
    private MenuCustomViewPagerAdapter adapter;
    private RelativeLayout btnPromosFooter;
    private TextView itemsOrdered;
    /**
     * Always this activity, set in instantiate. It is used for preferences, toasts, dialogs and
     * requests.
     */
    private Activity context;
    /**
     * One pattern both writes and parses the "datePromos" stamp. It uses the default locale.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Rounded corners with radius 14, caching on disk but not in memory, and the same placeholder
     * image for an empty URI, a failed load and loading.
     */
    public DisplayImageOptions options = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(14))
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .resetViewBeforeLoading(true)
            .resetViewBeforeLoading(true)
            .showImageForEmptyUri(R.drawable.placeholderdominos)
            .showImageOnFail(R.drawable.placeholderdominos)
            .showImageOnLoading(R.drawable.placeholderdominos).build();

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the badge is set on first display and again
        // each time the user comes back, for example after PromoItemConfig finishes.
        super.onResume();

        //revisar que orden existente en shared no sea null y si no es acutalizar item count
        inspectExistingOrder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DominosApplication) getApplication()).startTracking();

        setContentView(R.layout.promos);

        // Must run before prepareRequest, which uses context, toast, progressDialog and dateFormat
        // set here.
        instantiate();

        prepareRequest();

        // A tap that arrives before the promos load finds adapter null and does nothing.
        addClicks();
    }

    private void instantiate() {

        context = this;

        btnPromosFooter = (RelativeLayout) findViewById(R.id.btnPromosFooter);
        Footer footer = new Footer(this, btnPromosFooter, false);
        footer.agregarFunciones();
        footer.simularFoco();

        Header header = new Header(this);

        btnPromosFooter.setClickable(false);

        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        btnSelect = (Button) findViewById(R.id.btnSelect);

        itemsOrdered = (TextView) findViewById(R.id.itemsOrdered);

        circleIndicatorPromos = (CirclePageIndicator) findViewById(R.id.circleIndicator);

        toast = new ToastErrors(context);

        viewPagerPromos = (ViewPager) findViewById(R.id.viewPager);

        progressDialog = new ProgressDialog(context);
    }

    private void prepareViewPager() {

        // Reads the cached server reply and takes its "promotions" array as the pages.
        String promosString = new SharedPreferencesTools(context).getSharedPrefs("promos");

        JSONArray promosArray = new JsonParser().getArrayFromObject(promosString, "promotions");

        adapter = new MenuCustomViewPagerAdapter(this, R.layout.menu_bebidas_fragment_item, R.id.imagenSwipe, promosArray, options);

        // Turning off padding clipping lets neighbouring pages show in the pager's padding.
        viewPagerPromos.setClipToPadding(false);

        viewPagerPromos.setAdapter(adapter);

        // Binding the circle indicator to the ViewPager
        circleIndicatorPromos.setViewPager(viewPagerPromos);
    }

    /**
     * With no cache and no connection, only a toast is shown. With no cache, the current time is
     * stamped and the promos are fetched. With a cache, they are refetched only when online and
     * dateExpired says so; otherwise the cache is shown, with a warning if offline.
     */
    private void prepareRequest() {

        String apiUrl = StringCollection.Urls.GET_PROMOTIONS_API;

        String promosString = new SharedPreferencesTools(context).getSharedPrefs("promos");

        if (!InternetConnection.isConnected(context) && promosString == null) {

            toast.createToast("No estás conectado a internet.");
        } else {

            String token = new SharedPreferencesTools(context).getToken();

            // On a first fetch the stamp is written before the request. If the request fails,
            // responseReceived clears the stamp again.
            if (promosString == null) {
                Calendar calendar = GregorianCalendar.getInstance();
                Date mDate = new Date();
                calendar.setTime(mDate);
                String timeDate = dateFormat.format(calendar.getTime());
                new SharedPreferencesCreator(context).setDatePromos(timeDate);

                progressDialog.show();

                progressDialog.setCancelable(false);

                sendRequest(apiUrl, token);
            } else {

                // Offline, dateExpired is not asked, so the stamp stays and the cache is shown.
                boolean date_expired = InternetConnection.isConnected(context) && dateExpired();

                // When this is true, dateExpired has already rewritten the stamp to the current
                // time.
                if (date_expired) {

                    progressDialog.show();

                    progressDialog.setCancelable(false);

                    sendRequest(apiUrl, token);
                } else {

                    if (!InternetConnection.isConnected(context)) {
                        toast.createToast("No estás conectado a internet.");
                    }

                    // For example, when online on the same day the stamp was written, the cache is
                    // shown and no request is sent.
                    prepareViewPager();
                }
            }
        }
    }

    private void sendRequest(String apiUrl, String token){

        try {
            // The request has no body, and this activity is the callback, so responseReceived
            // handles the reply.
            new GetRequest(context, null, this).sendRequest(apiUrl, token);
        } catch (Exception e) {

            progressDialog.dismiss();

            toast.createToast("Algo salió mal, inténtalo más tarde");

            e.printStackTrace();
        }
    }

    /**
     * Treated as expired when there is no readable stored stamp, or when the stored day-of-year differs
     * from today's (for example, stored on day 45 and now day 46). In both cases the stamp is
     * rewritten with the current time before returning true.
     */
    private boolean dateExpired() {
        // Starts as true so that the missing-stamp branch reports expired.
        boolean expired = true;

        String date = new SharedPreferencesTools(context).getSharedPrefs("datePromos");

        // A stamp that no longer parses (e.g. after a locale change) counts as none.
        if (date == null || getFormattedDate(date) == null) {
            Calendar calendar = GregorianCalendar.getInstance();
            Date mDate = new Date();
            calendar.setTime(mDate);
            String timeDate = dateFormat.format(calendar.getTime());
            new SharedPreferencesCreator(context).setDatePromos(timeDate);
        } else {

            // Parsed a second time; the check above has already shown that it parses.
            Date fechaJson = getFormattedDate(date);
            Date fechaActual = new Date();
            Calendar currentCal, jsonCal;
            jsonCal = GregorianCalendar.getInstance();
            currentCal = GregorianCalendar.getInstance();
            jsonCal.setTime(fechaJson);
            currentCal.setTime(fechaActual);

            // Only DAY_OF_YEAR is compared, so the year plays no part in the result.
            if (currentCal.get(Calendar.DAY_OF_YEAR) != jsonCal.get(Calendar.DAY_OF_YEAR)) {
                new SharedPreferencesCreator(context).setDatePromos(dateFormat.format(currentCal.getTime()));
            } else {
                expired = false;
            }

        }
        return expired;
    }


    /**
     * Returns null on ParseException, which dateExpired treats as having no stamp.
     */
    private Date getFormattedDate(String date) {
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void responseReceived(boolean result, String data) {

        progressDialog.dismiss();

        if (!result && data == null) {

            // The stamp is reset with null. If it reads back as null, dateExpired treats it as
            // expired and the next online visit refetches.
            new SharedPreferencesCreator(context).setDatePromos(null);
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        } else if (result) {

            // The whole reply is cached under "promos" and becomes the source for
            // prepareViewPager.
            new SharedPreferencesCreator(context).setPromos(data);

            prepareViewPager();
        } else {

            new SharedPreferencesCreator(context).setDatePromos(null);
            new ErrorParser(context, data).showErrorWhitToast();
        }

        // A failed refetch still shows the promotions stored before.
        if (!result && new SharedPreferencesTools(context).getSharedPrefs("promos") != null) {
            // On a first launch with no cache, a failure leaves the pager empty.
            prepareViewPager();
        }
    }

    /**
     * A tap requires a token, an open schedule and a promotion shown. Then the JSON of the page
     * currently shown is passed to PromoItemConfig as "item".
     */
    private void addClicks(){
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String token = new SharedPreferencesTools(context).getToken();

                if (token == null) {

                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                } else {

                    boolean isScheduleOpen = new Schedule(context).isScheduleOpen();

                    if (!isScheduleOpen) {

                        String message = new SharedPreferencesTools(context).getSharedPrefs("scheduleCloseMessage");

                        new ToastErrors(context).createToast(message);
                    } else if (adapter != null && adapter.getCount() > 0) {

                        // The pager's current index selects the matching promotion object from the
                        // adapter.
                        JSONObject item = adapter.getItem(viewPagerPromos.getCurrentItem());

                        Intent intent = new Intent(Promos.this, PromoItemConfig.class);
                        // Sent as a string; PromoItemConfig parses it back into a JSONObject.
                        intent.putExtra("item", item.toString());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Builds an add-item payload for the page in view. It takes every product code listed in the
     * promo in array order, leaves extras and removes empty, and serializes with the inherited
     * gson. It returns "" when there is no page object or when a JSON read fails.
     */
    private String getModel(){

        String model = "";

        JSONObject object = adapter.getItem(viewPagerPromos.getCurrentItem());

        if (object == null) return "";

        try {

            ProductModel productModel = new ProductModel();
            SettingsModel settingsModel = new SettingsModel();

            productModel.type = "promotions";
            productModel.amount = 1;
            productModel.code = object.getString("code");

            settingsModel.extras = new ArrayList<String>();
            settingsModel.products = new ArrayList<String>();
            settingsModel.removes = new ArrayList<String>();

            JSONArray productsArray = object.getJSONArray("products");

            for (int i = 0; i < productsArray.length(); i++) {

                JSONObject productObject = productsArray.getJSONObject(i);

                settingsModel.products.add(productObject.getString("code"));
            }

            productModel.settings = settingsModel;

            model = gson.toJson(productModel);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return model;
    }

    private void inspectExistingOrder() {

        // Read before the badge check. The stored order must contain "order" → "items" to count.
        final String currentOrder = new SharedPreferencesTools(context).getCurrentOrder();

        if (itemsOrdered == null) return;

        if (currentOrder == null) {

            if (itemsOrdered != null){

                itemsOrdered.setVisibility(View.GONE);
            }
        } else {

            try {

                JSONObject object = new JSONObject(currentOrder);

                JSONObject orderObject = object.getJSONObject("order");

                JSONArray itemsArray = orderObject.getJSONArray("items");

                // A stored order with no items is cleared from preferences, and the badge is
                // hidden.
                if (itemsArray.length() <= 0) {

                    new SharedPreferencesCreator(context).currentOrderCreator(null);

                    itemsOrdered.setVisibility(View.GONE);
                } else {
                    // For example, 3 items set the badge text to "3", and the badge pulses for 500
                    // ms each time this runs with items present.
                    String items = itemsArray.length() + "";

                    if (itemsOrdered != null) {
                        itemsOrdered.setVisibility(View.VISIBLE);

                        YoYo.with(Techniques.Pulse).duration(500L).playOn(itemsOrdered);

                        itemsOrdered.setText(items);
                    }

                }
            } catch (JSONException e) {

                // A stored order that cannot be parsed leaves the badge as it was.
                e.printStackTrace();
            }


        }
    }
}
