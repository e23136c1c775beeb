/*
 * Shows the product menu as a four-tab pager and decides at start-up whether to download the menu
 * or reuse the copy stored in shared preferences. The choice depends on connectivity, on whether a
 * stored menu exists and on a stored date. A successful GET reply is stored whole and also split
 * into per-category arrays under fixed keys, and only then is the pager built. dateFormat is
 * shared for both writing and parsing that date. Each time the activity resumes, the badge count
 * of items in the current order is refreshed.
 */
package zennovik.dominos.com.dominos.Menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Footer;
import zennovik.dominos.com.dominos.Headers.Header;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.TabFonts;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends FragmentActivity {

    /**
     * Holds this activity, assigned in instantiating; helpers created later receive it.
     */
    private Activity context;
    private ViewPager viewPagerContainer;
    private SmartTabLayout viewPagerTab;
    private TextView itemsOrdered;
    private ToastErrors toast;
    private ProgressDialog progressDialog;
    /**
     * One pattern is used both to store and to parse the menu date, so the two always agree. A
     * stored string in any other layout fails to parse and counts as expired.
     */
    private SimpleDateFormat dateFormat;
    private DisplayImageOptions options;
    private TabLayout tabLayout;
    private RelativeLayout btnMenuFooter;
    /**
     * Built in addCallbacks. It must exist before prepareRequest, because sendRequest passes it to
     * GetRequest.
     */
    private CustomCallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DominosApplication) getApplication()).startTracking();
        setContentView(R.layout.menu);
        // instantiating, addCallbacks and prepareRequest must run in this order. prepareRequest
        // uses the toast, dialog, date format and callback that the first two set up.
        instantiating();
        addCallbacks();
        prepareRequest();
        // The footer is built with this screen's menu button, which is then made unclickable here.
        Footer footer = new Footer(this, btnMenuFooter, false);
        new Header(this);
        footer.agregarFunciones();
        footer.simularFoco();
        btnMenuFooter.setClickable(false);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again on every return to this screen, so the badge
        // reflects order changes made elsewhere.
        inspectExistingOrder();
    }

    protected void instantiating() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        // Disk cache only, with no memory cache. The same placeholder drawable is used while
        // loading, for an empty URI and on failure.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.dominosplaceholder)
                .showImageOnFail(R.drawable.dominosplaceholder)
                .showImageOnLoading(R.drawable.dominosplaceholder)
                .build();
        btnMenuFooter = findViewById(R.id.btnMenuFooter);
        viewPagerContainer = findViewById(R.id.viewPagerContainer);
        viewPagerTab = findViewById(R.id.viewPagerTab);
        // With four pages, a limit of 3 keeps every page alive once created instead of recreating
        // pages on swipes.
        viewPagerContainer.setOffscreenPageLimit(3);
        context = this;
        toast = new ToastErrors(context);
        progressDialog = new ProgressDialog(context);
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        itemsOrdered = context.findViewById(R.id.itemsOrdered);
    }

    private void addCallbacks() {
        callbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isSuccessful, String response) {
                // No success and no body means the request never got a reply, so only a network
                // toast is shown and no pager is built.
                if (!isSuccessful && response == null ) {
                    progressDialog.dismiss();
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if (isSuccessful) {
                    // The categories must be stored before preparePager so that the pages have
                    // data to read.
                    prepareResponseToFragments(response);
                    preparePager();
                    TabFonts.changeTabsFonts(Menu.this, viewPagerTab);
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    new ErrorParser(context, response).showErrorWhitToast();
                }
            }
        };
    }

    private void prepareResponseToFragments(String response) {
        // The whole menu is stored under "menu"; prepareRequest checks this entry to decide
        // whether any menu is available.
        new SharedPreferencesCreator(context).menuCreator(response);
        JSONArray oneFlavor = new JsonParser().getCategoryArrayFromMenu(response, "oneFlavor");
        new SharedPreferencesCreator(this).categoryMenuCreator(oneFlavor.toString(), "oneFlavor");
        JSONArray specialities = new JsonParser().getCategoryArrayFromMenu(response, "specialities");
        new SharedPreferencesCreator(this).categoryMenuCreator(specialities.toString(), "specialities");
        JSONArray premiumArray = new JsonParser().getCategoryArrayFromMenu(response, "premium");
        new SharedPreferencesCreator(this).categoryMenuCreator(premiumArray.toString(), "premium");
        JSONArray dessertsArray = new JsonParser().getCategoryArrayFromMenu(response, "desserts");
        // The dessert image is taken from the first dessert before the dessert array is stored.
        setRandomDessertImage(dessertsArray);
        new SharedPreferencesCreator(this).categoryMenuCreator(dessertsArray.toString(), "desserts");
        JSONArray drinksArray = new JsonParser().getCategoryArrayFromMenu(response, "drinks");
        new SharedPreferencesCreator(this).categoryMenuCreator(drinksArray.toString(), "drinks");
        // The additionals array is not stored under its own key; only its wings, cheesy and
        // calzzone subsets are stored, derived from it by JsonParser.
        JSONArray extrasArray = new JsonParser().getCategoryArrayFromMenu(response, "additionals");
        setRandomExtraImage(extrasArray);
        JSONArray wingsArray = new JsonParser().getWings(extrasArray);
        new SharedPreferencesCreator(this).categoryMenuCreator(wingsArray.toString(), "wings");
        JSONArray cheesyArray = new JsonParser().getAdditionalCategories(extrasArray, ".*cheesy.*");
        new SharedPreferencesCreator(this).categoryMenuCreator(cheesyArray.toString(), "cheesy");
        JSONArray calzzoneArray = new JsonParser().getAdditionalCategories(extrasArray, ".*calzzone.*");
        new SharedPreferencesCreator(this).categoryMenuCreator(calzzoneArray.toString(), "calzzone");
    }

    private void setRandomExtraImage(JSONArray jsonArray) {
        String imageUri;
        try {
            // Uses the element at index 1. With fewer than two extras, getJSONObject throws
            // JSONException, which is logged, and no extra image is stored.
            imageUri = jsonArray.getJSONObject(1).getString("image");
            new SharedPreferencesCreator(context).extraImage(imageUri);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setRandomDessertImage(JSONArray jsonArray) {
        String imageUri;
        try {
            // Index 0 here; an empty dessert array throws, is logged and leaves the stored dessert
            // image unchanged.
            imageUri = jsonArray.getJSONObject(0).getString("image");
            new SharedPreferencesCreator(context).dessertImage(imageUri);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * The four titles line up with the four getCount pages and the getItem positions 0 to 3.
         */
        private String tabTitles[] = new String[]{"Pizza", "Extras", "Postres", "Bebidas"};

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 3, and any other value, falls to default, so the last tab is Bebidas.
            switch (position) {
                case 0:
                    fragment = MenuPizzaFragment.newInstance();
                    break;
                case 1:
                    fragment = MenuExtrasFragment.newInstance("SecondFragment, Instance 2");
                    break;
                case 2:
                    fragment = MenuPostresFragment.newInstance("ThirdFragment, Instance 3");
                    break;
                default:
                    fragment = MenuBebidasFragment.newInstance("FourthFragment, Instance 4");
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }

    private void preparePager() {
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        adapter.notifyDataSetChanged();
        viewPagerContainer.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        viewPagerTab.setViewPager(viewPagerContainer);
        TabFonts.changeTabsFonts(context, viewPagerTab);
        // The optional "tab" extra selects the starting page, and 0 is also the default. For
        // example, tab=2 opens Postres, and a missing extra stays on Pizza.
        int tab = getIntent().getIntExtra("tab", 0);
        if (tab != 0) {
            viewPagerContainer.setCurrentItem(tab);
        }
    }

    // True when the stored menu date is missing, unparseable or from another day of the year; stores the current date in that case.
    private boolean dateExpired() {
        SharedPreferencesTools sharedPreferencesTool = new SharedPreferencesTools(context);
        String lastDate = sharedPreferencesTool.getSharedPrefs("dateMenu");
        Calendar lastDateTime;
        Calendar currentDateTime;
        Date formattedDate;
        boolean dateExpired;
        // The short-circuit keeps a null lastDate from reaching getFormattedDate. A missing or
        // unparseable date is replaced with now and reported as expired.
        if (lastDate == null || getFormattedDate(lastDate) == null) {
            Calendar calendar = GregorianCalendar.getInstance();
            Date date = new Date();
            calendar.setTime(date);
            String currentDateStr = dateFormat.format(calendar.getTime());
            new SharedPreferencesCreator(context).setDateMenu(currentDateStr);
            dateExpired = true;
        } else {
            formattedDate = getFormattedDate(lastDate);
            Date date = new Date();
            lastDateTime = GregorianCalendar.getInstance();
            currentDateTime = GregorianCalendar.getInstance();
            lastDateTime.setTime(formattedDate);
            currentDateTime.setTime(date);
            // Only the day-of-year field is compared and the year is ignored. When it differs, the
            // current time is stored so that later checks that day return false.
            if (currentDateTime.get(Calendar.DAY_OF_YEAR) != lastDateTime.get(Calendar.DAY_OF_YEAR)) {
                new SharedPreferencesCreator(context).setDateMenu(dateFormat.format(currentDateTime.getTime()));
                dateExpired = true;
            } else {
                dateExpired = false;
            }
        }
        return dateExpired;
    }

    /**
     * Returns null instead of throwing when the string does not match dateFormat; callers treat
     * null as "no usable date".
     */
    private Date getFormattedDate(String lastDate) {
        Date formattedDate;
        try {
            formattedDate = dateFormat.parse(lastDate);
        } catch (ParseException e) {
            e.printStackTrace();
            formattedDate = null;
        }
        return formattedDate;
    }

    /**
     * Offline with no stored menu, it only shows a toast and builds no pager. With no stored menu,
     * it saves today's date and fetches. When online and the date has expired, it fetches, and
     * dateExpired has already saved the new date. Otherwise it builds the pager from storage and
     * warns if offline; offline, the stored date stays so that a later visit fetches.
     */
    private void prepareRequest() {
        String menu = new SharedPreferencesTools(context).getSharedPrefs("menu");
        if (!InternetConnection.isConnected(context) && menu == null) {
            toast.createToast("No estás conectado a internet.");
        } else {
            String apiUrl = StringCollection.Urls.MENU_API;
            if (menu == null) {
                Calendar calendar = GregorianCalendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                String currentDateStr = dateFormat.format(calendar.getTime());
                // With no stored menu, the date is written before fetching. A failed fetch leaves
                // menu null, so the next start fetches again anyway.
                new SharedPreferencesCreator(context).setDateMenu(currentDateStr);
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendRequest(apiUrl);
            } else {
                // Offline, the short-circuit skips dateExpired, so the stored date is not advanced
                // and the next online visit can still detect expiry.
                boolean dateExpired = InternetConnection.isConnected(context) && dateExpired();
                if (dateExpired) {
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    sendRequest(apiUrl);
                } else {
                    if (!InternetConnection.isConnected(context)) {
                        toast.createToast("No estás conectado a internet.");
                    }
                    preparePager();
                }
            }
        }
    }

    private void sendRequest(String apiUrl) {
        try {
            // Sends a GET with no body; the reply goes to callbackManager. Any exception while
            // sending dismisses the dialog shown by prepareRequest.
            GetRequest request = new GetRequest(context, null,callbackManager);
            request.sendRequest(apiUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    /**
     * Reads the current order JSON and shows its order.items count on the badge.
     */
    private void inspectExistingOrder() {
        SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
        String order = sharedPreferencesTools.getCurrentOrder();
        if (itemsOrdered != null) {
            if (order == null) {
                if (itemsOrdered != null) {
                    itemsOrdered.setVisibility(View.GONE);
                }
            } else {
                try {
                    JSONObject orderObject = new JSONObject(order);
                    // A missing "order" or "items" key throws JSONException, which is logged and
                    // leaves the badge as it was.
                    JSONArray items = orderObject.getJSONObject("order").getJSONArray("items");
                    if (items.length() > 0) {
                        // For example, three items show "3".
                        String itemsLength = "" + items.length();
                        if (itemsOrdered != null) {
                            itemsOrdered.setVisibility(View.VISIBLE);
                            itemsOrdered.setText(itemsLength);
                        }
                    } else {
                        // An order with an empty items array is cleared from storage, and the
                        // badge is hidden.
                        new SharedPreferencesCreator(context).currentOrderCreator(null);
                        itemsOrdered.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
