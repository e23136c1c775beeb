/*
 * Shows the specialty pizzas in a swipeable pager with a dot indicator, and opens
 * PizzaPersonaliza... no: opens PersonalizaPizza for the pizza on screen when the select button is
 * tapped. The pizzas come from a JSON array stored in shared preferences under "specialities".
 * onAttach keeps the host Activity before onCreateView runs, because the toast, preferences,
 * adapter and click handler all use it. onCreateView finds the views, binds the pager, then sets
 * the click listener. A tap goes through three checks in order: a stored token, then the open
 * schedule, then whether the array was loaded.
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
 * Extends MenuFragment, which supplies the `options` value that is passed to the pager adapter.
 */
public class MenuPizzaEspecialidadFragment extends MenuFragment {

    /**
     * Set only in onAttach, so it is null until the fragment is attached.
     */
    Activity context;
    /**
     * Stays null when nothing is stored under "specialities". The click handler tests this field
     * before it indexes into the array.
     */
    JSONArray specialities;

    ViewPager pagerPizzas;
    MenuCustomViewPagerAdapter adapter;
    CirclePageIndicator circleIndicator;
    Button btnSelect;
    ToastErrors toast;

    public MenuPizzaEspecialidadFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_pizzas_especialidad_fragment,container,false);
        instantiating(view);
        prepareViewPager(view);
        addClicks();
        return view;
    }

    public static MenuPizzaEspecialidadFragment newInstance(){
        MenuPizzaEspecialidadFragment fragment = new MenuPizzaEspecialidadFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context is not an Activity.
        this.context = (Activity)context;
    }

    private void instantiating(View view){
        circleIndicator = (CirclePageIndicator)view.findViewById(R.id.circleIndicator);
        btnSelect = (Button)view.findViewById(R.id.btnSelect);
        // Works only after onAttach, because it is built from the stored Activity.
        toast = new ToastErrors(context);
    }

    private void prepareViewPager(View view){
        // A null string skips the whole block. The adapter and indicator are then never bound, and
        // pagerPizzas and specialities stay null.
        String specialitiesString = new SharedPreferencesTools(context).getSharedPrefs("specialities");
        if (specialitiesString != null){
            specialities = new JsonParser().getArrayFromString(specialitiesString);

            pagerPizzas = (ViewPager)view.findViewById(R.id.pagerPizzas);
            adapter = new MenuCustomViewPagerAdapter(
                    context,
                    R.layout.menu_pizzas_especialidad_fragment_item,
                    R.id.imageFood,
                    specialities,
                    options
            );
            pagerPizzas.setAdapter(adapter);
            // Bound after setAdapter so the indicator shows one dot per array element.
            circleIndicator.setViewPager(pagerPizzas);
        }
    }

    private void addClicks(){
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token is read again on every tap, so a login made after the view was built
                // takes effect here.
                String token = new SharedPreferencesTools(context).getToken();
                if (token == null) {
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                }else {
                    Schedule schedule = new Schedule(context);
                    // When the schedule is closed, the user sees the closing text stored under
                    // "scheduleCloseMessage" and nothing is opened.
                    boolean isRestaurantOpen = schedule.isScheduleOpen();
                    if (!isRestaurantOpen) {
                        SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
                        String scheduleCloseMessage = sharedPreferencesTools.getSharedPrefs("scheduleCloseMessage");
                        toast.createToast(scheduleCloseMessage);
                    }else if (specialities != null){
                        Intent intent = new Intent(context, PersonalizaPizza.class);
                        intent.putExtra("pizzaType","specialities");
                        try {
                            // The adapter was built from this same array, so the current page
                            // index picks the same element. For example, page 2 sends element 2 as
                            // a JSON string. If that element is not a JSON object, the
                            // JSONException message is shown as a toast.
                            intent.putExtra("pizzaObject",specialities.getJSONObject(pagerPizzas.getCurrentItem()).toString());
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
