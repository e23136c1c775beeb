/*
 * Shows the drinks menu as a swipeable image pager and opens a quantity dialog for the drink on
 * screen. onCreateView runs four steps in a fixed order: find the button, build the drinks list
 * from stored preferences, attach the pager adapter and indicator, then wire the click. The list
 * is flattened from the "flavors" arrays of the first two stored entries, cans first, so a pager
 * position is also an index into that array. The click handler reads the same array together with
 * the pager's current item.
 */
package zennovik.dominos.com.dominos.Menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.MenuCustomViewPagerAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogCuantasDeseas;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.Schedule;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuBebidasFragment extends MenuFragment {
    /**
     * Set in onAttach, which runs before onCreateView, so every helper below can use it; the cast
     * requires the host to be an Activity.
     */
    private Activity context;
    private Button btnLaQuieroYa;
    private ViewPager pagerDrinks;
    /**
     * Starts as an empty array rather than null, so the adapter and the click handler never
     * receive null even when no drinks are stored.
     */
    private JSONArray drinks = new JSONArray();

    public MenuBebidasFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.menu_bebidas_fragment, container, false);

        instantiating(view);
        // Must run before prepareViewPager, because the adapter is handed this array when it is
        // built.
        getDrinksArray();
        prepareViewPager(view);
        addClicks();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (Activity) context;
    }

    /**
     * The fragment gets its data from preferences when its view is created, not from arguments.
     */
    public static MenuBebidasFragment newInstance(String text) {
        MenuBebidasFragment fragment = new MenuBebidasFragment();
        Bundle b = new Bundle();
        return fragment;
    }

    private void instantiating(View view){
        btnLaQuieroYa =(Button) view.findViewById(R.id.btnSelect);
    }

    private void prepareViewPager(View view) {
        pagerDrinks = (ViewPager) view.findViewById(R.id.pagerDrinks);

        // Each page inflates the item layout and loads its image into the given image view, using
        // the shared rounded-corner options from MenuFragment.
        MenuCustomViewPagerAdapter viewPagerAdapter = new MenuCustomViewPagerAdapter(context, R.layout.menu_bebidas_fragment_item,
                R.id.imageFood, drinks, options);
        pagerDrinks.setAdapter(viewPagerAdapter);
        CirclePageIndicator circleIndicator = (CirclePageIndicator) view.findViewById(R.id.circleIndicator);
        // Bound after the adapter is set, so the indicator has a page count to draw.
        circleIndicator.setViewPager(pagerDrinks);
    }

    private void getDrinksArray(){
        // Reset on every call, so a re-created view starts from an empty list instead of appending
        // duplicates to the previous one.
        drinks = new JSONArray();
        String drinksString = new SharedPreferencesTools(context).getDrinks();
        // With no stored drinks the pager is left with zero pages.
        if (drinksString == null) {
            return;
        }
        JSONArray jsonArray = new JsonParser().getArrayFromString(drinksString);
        try {
            // Expects the can entry at index 0 and the two-liter entry at index 1. For example, 3
            // can flavors and 2 bottle flavors give 5 pages: positions 0–2 are cans and 3–4 are
            // bottles.
            JSONObject sodaCan = jsonArray.getJSONObject(0);
            JSONObject doubleLiter = jsonArray.getJSONObject(1);
            JSONArray cans = sodaCan.getJSONArray("flavors");
            JSONArray bottles = doubleLiter.getJSONArray("flavors");
            for (int i = 0; i < cans.length(); i++){
                drinks.put(cans.getJSONObject(i));
            }
            for (int i = 0; i < bottles.length(); i++){
                drinks.put(bottles.getJSONObject(i));
            }
        } catch (JSONException e) {
            // If an entry or its "flavors" key is missing, the JSONException lands here, and
            // drinks keeps only the flavors appended before the failure.
            e.printStackTrace();
        }
    }

    private void addClicks(){
        btnLaQuieroYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: login token first, then opening hours, and only then
                // the quantity dialog.
                String token = new SharedPreferencesTools(context).getToken();
                if (token == null) {
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                } else {
                    boolean isRestaurantOpen = new Schedule(context).isScheduleOpen();
                    if (!isRestaurantOpen) {
                        // The closed-store text comes from the "scheduleCloseMessage" preference.
                        String scheduleCloseMessage = new SharedPreferencesTools(context).getSharedPrefs("scheduleCloseMessage");
                        new ToastErrors(context).createToast(scheduleCloseMessage);
                    } else {
                        try {
                            // Uses the pager position directly as the index into drinks and passes
                            // the "drinks" category; if the list is empty, getJSONObject throws
                            // and the catch below swallows it.
                            new DialogCuantasDeseas(context, drinks.getJSONObject(pagerDrinks.getCurrentItem()), "drinks");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
