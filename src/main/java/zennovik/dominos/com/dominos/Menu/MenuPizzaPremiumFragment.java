/*
 * Shows the premium pizzas in a swipeable pager and sends the one on screen to PersonalizaPizza
 * with the type "premium". The data is a JSON array read from shared preferences under "premium".
 * It reuses the specialty screen layout, but each page uses the premium item layout. onAttach must
 * run first so that the stored Activity exists for the toast, preferences and adapter.
 * onCreateView then finds the views, fills the pager and sets the click handler.
 */
package zennovik.dominos.com.dominos.Menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import zennovik.dominos.com.dominos.PersonalizaPizza;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.Schedule;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The inherited `options` value is passed on to the pager adapter.
 */
public class MenuPizzaPremiumFragment extends MenuFragment {

    /**
     * The host Activity, cast in onAttach. It stays null before attach.
     */
    Activity context;
    MenuCustomViewPagerAdapter adapter;
    ViewPager pagerPizzas;
    CirclePageIndicator circleIndicator;
    /**
     * Null when "premium" was never stored. The tap handler checks it before indexing.
     */
    JSONArray premium;
    Button btnSelect;
    ToastErrors toast;

    public MenuPizzaPremiumFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same container layout as the specialty tab, so it looks up the same view
        // ids.
        View view = inflater.inflate(R.layout.menu_pizzas_especialidad_fragment,container,false);
        instantiating(view);
        prepareViewPager(view);
        addClicks();
        return view;
    }

    public static MenuPizzaPremiumFragment newInstance(){
        MenuPizzaPremiumFragment fragment = new MenuPizzaPremiumFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host context is not an Activity.
        this.context = (Activity)context;
    }

    private void instantiating(View view){
        circleIndicator = (CirclePageIndicator)view.findViewById(R.id.circleIndicator);
        btnSelect = (Button)view.findViewById(R.id.btnSelect);
        toast = new ToastErrors(context);
    }


    private void prepareViewPager(View view){
        String premiumString = new SharedPreferencesTools(context).getSharedPrefs("premium");
        // When the string is missing, premium, pagerPizzas and the adapter stay unset, and the
        // indicator is left without a pager.
        if (premiumString != null){
            premium = new JsonParser().getArrayFromString(premiumString);

            pagerPizzas = (ViewPager)view.findViewById(R.id.pagerPizzas);
            adapter = new MenuCustomViewPagerAdapter(
                    context,
                    R.layout.menu_pizzas_premium_fragment_item,
                    R.id.imageFood,
                    premium,
                    options
            );
            pagerPizzas.setAdapter(adapter);
            // Must follow setAdapter so the dot count matches the number of premium entries.
            circleIndicator.setViewPager(pagerPizzas);
        }
    }

    private void addClicks(){
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read fresh on every tap instead of being cached, so the current login state
                // decides.
                String token = new SharedPreferencesTools(context).getToken();
                if (token == null){
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                }else {
                    Schedule schedule = new Schedule(context);
                    // Checked only for signed-in users. Anonymous users get the sign-in dialog
                    // instead.
                    boolean isRestaurantOpen = schedule.isScheduleOpen();
                    if (!isRestaurantOpen) {
                        SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
                        String scheduleCloseMessage = sharedPreferencesTools.getSharedPrefs("scheduleCloseMessage");
                        // The message shown comes from preferences. If none is stored, ToastErrors
                        // receives whatever getSharedPrefs returns.
                        toast.createToast(scheduleCloseMessage);
                    }else if (premium != null){
                        Intent intent = new Intent(context, PersonalizaPizza.class);
                        intent.putExtra("pizzaType","premium");
                        try {
                            // Page and array share the same index, so the fourth page (index 3)
                            // sends premium element 3 as text. A JSONException from a non-object
                            // entry is reported through the toast and stops the activity from
                            // starting.
                            intent.putExtra("pizzaObject",premium.getJSONObject(pagerPizzas.getCurrentItem()).toString());
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            toast.createToast(e.getMessage());
                        }
                    }
                }
            }
        });
    }

}
