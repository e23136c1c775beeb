/*
 * Shows the one-ingredient pizzas in a swipeable pager and sends the one on screen to
 * PersonalizaPizza with the type "oneFlavor". The pizzas come from a JSON array that the
 * preferences helper returns under "oneFlavor". The screen and its pages reuse the specialty
 * layouts. The host Activity is saved in onAttach. onCreateView, which runs after that, wires the
 * views, the pager and the button. A tap on the button checks for a token, then for opening hours,
 * then for loaded data, before it starts the next screen.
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
 * Passes the `options` value inherited from MenuFragment into the adapter.
 */
public class MenuPizzaUnIngredienteFragment extends MenuFragment {


    /**
     * Set in onAttach from the attaching context. Every helper created in this class is built from
     * it.
     */
    Activity context;
    /**
     * Stays null if "oneFlavor" was never stored. The tap handler depends on this null check.
     */
    JSONArray oneFlavor;

    ViewPager pagerPizzas;
    MenuCustomViewPagerAdapter adapter;
    CirclePageIndicator circleIndicator;
    Button btnSelect;
    ToastErrors toast;

    public MenuPizzaUnIngredienteFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the specialty container layout, so the view ids looked up below are the
        // specialty ones.
        View view = inflater.inflate(R.layout.menu_pizzas_especialidad_fragment,container,false);
        instantiating(view);
        prepareViewPager(view);
        addClicks();
        return view;
    }

    public static MenuPizzaUnIngredienteFragment newInstance(){
        MenuPizzaUnIngredienteFragment fragment = new MenuPizzaUnIngredienteFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException unless the host is an Activity.
        this.context = (Activity)context;
    }

    private void instantiating(View view){
        circleIndicator = (CirclePageIndicator)view.findViewById(R.id.circleIndicator);
        btnSelect = (Button)view.findViewById(R.id.btnSelect);
        // Needs context to be set already, which onAttach ensures before onCreateView.
        toast = new ToastErrors(context);
    }


    private void prepareViewPager(View view){
        String oneFlavorString = new SharedPreferencesTools(context).getSharedPrefs("oneFlavor");
        // If "oneFlavor" was never stored, the pager and indicator are left unbound, and
        // oneFlavor and pagerPizzas stay unset.
        if (oneFlavorString != null){
            oneFlavor = new JsonParser().getArrayFromString(oneFlavorString);

            pagerPizzas = (ViewPager)view.findViewById(R.id.pagerPizzas);
            adapter = new MenuCustomViewPagerAdapter(
                    context,
                    R.layout.menu_pizzas_especialidad_fragment_item,
                    R.id.imageFood,
                    oneFlavor,
                    options
            );
            pagerPizzas.setAdapter(adapter);
            // Bound after the adapter exists so the indicator can read the page count.
            circleIndicator.setViewPager(pagerPizzas);
        }
    }

    private void addClicks(){
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetched on each tap, so signing in or out while this screen is open changes the
                // outcome.
                String token = new SharedPreferencesTools(context).getToken();
                if (token == null){
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                }else {
                    Schedule schedule = new Schedule(context);
                    boolean isRestaurantOpen = schedule.isScheduleOpen();
                    // A closed schedule shows the stored "scheduleCloseMessage" text and does not
                    // open the next screen.
                    if (!isRestaurantOpen) {
                        SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
                        String scheduleCloseMessage = sharedPreferencesTools.getSharedPrefs("scheduleCloseMessage");
                        toast.createToast(scheduleCloseMessage);
                    }else if (oneFlavor != null){
                        Intent intent = new Intent(context, PersonalizaPizza.class);
                        intent.putExtra("pizzaType","oneFlavor");
                        try {
                            // The pager position doubles as the array index. For example, with 5
                            // stored pizzas and the first page showing, index 0 is sent. An entry
                            // that is not a JSON object raises JSONException, whose message is
                            // shown as a toast.
                            intent.putExtra("pizzaObject",oneFlavor.getJSONObject(pagerPizzas.getCurrentItem()).toString());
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
