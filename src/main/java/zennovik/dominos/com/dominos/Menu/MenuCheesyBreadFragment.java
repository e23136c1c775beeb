/*
 * Shows cheesy-bread items read from the "cheesy" preference in a pager with a circle indicator,
 * and opens a quantity dialog under the "additionals" category. It reuses the specialty-pizza
 * layout. onCreateView runs instantiating, prepareViewPager and addClicks in that order. If the
 * preference is absent, cheesy and pagerPizzas stay null, the pager gets no adapter, and the click
 * handler skips the dialog.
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

public class MenuCheesyBreadFragment extends MenuFragment {
    /**
     * Assigned in onAttach, which runs before onCreateView, so the helpers and the click handler
     * can use it.
     */
    Activity context;

    /**
     * Remains null until prepareViewPager finds stored data, which is why the click handler checks
     * it.
     */
    JSONArray cheesy;
    MenuCustomViewPagerAdapter adapter;
    /**
     * Only assigned when stored data exists, so it is null in exactly the same case as cheesy.
     */
    ViewPager pagerPizzas;
    Button btnLaQuieroYa;
    CirclePageIndicator circleIndicator;

    public MenuCheesyBreadFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_pizzas_especialidad_fragment, container, false);
        // Must come first, because prepareViewPager binds the indicator that this step looks up.
        instantiating(view);
        prepareViewPager(view);
        addClicks();
        return view;
    }

    /**
     * Called by the extras tab adapter for its last tab.
     */
    public static MenuCheesyBreadFragment newInstance() {
        MenuCheesyBreadFragment fragment = new MenuCheesyBreadFragment();
        Bundle b = new Bundle();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (Activity) context;
    }

    private void instantiating(View view){
        circleIndicator = (CirclePageIndicator) view.findViewById(R.id.circleIndicator);
        btnLaQuieroYa = (Button) view.findViewById(R.id.btnSelect);
    }

    private void prepareViewPager(View view) {
        // Reads the raw JSON array string stored under the "cheesy" key.
        String cheesyString = new SharedPreferencesTools(context).getSharedPrefs("cheesy");
        if (cheesyString != null) {
            cheesy = new JsonParser().getArrayFromString(cheesyString);
            pagerPizzas = (ViewPager) view.findViewById(R.id.pagerPizzas);
            // Each page uses the item layout with a subcategory and the shared image options
            // inherited from MenuFragment.
            adapter = new MenuCustomViewPagerAdapter(context, R.layout.menu_viewpager_item_whit_subcategory, R.id.imageFood, cheesy, options);
            pagerPizzas.setAdapter(adapter);
            circleIndicator.setViewPager(pagerPizzas);
        }
    }

    private void addClicks(){
        btnLaQuieroYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same gate order applies: token, then opening hours, then the dialog.
                String token = new SharedPreferencesTools(context).getToken();
                if (token == null) {
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                } else {

                    boolean isRestaurantOpen = new Schedule(context).isScheduleOpen();
                    if (!isRestaurantOpen) {
                        String scheduleCloseMessage = new SharedPreferencesTools(context).getSharedPrefs("scheduleCloseMessage");
                        new ToastErrors(context).createToast(scheduleCloseMessage);
                    } else if (cheesy != null) {
                        try {
                            // The current pager position indexes the item shown; a JSONException
                            // is logged and no dialog opens.
                            new DialogCuantasDeseas(context, cheesy.getJSONObject(pagerPizzas.getCurrentItem()), "additionals");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
