/*
 * Shows calzone items read from the "calzzone" preference in a pager with a circle indicator, and
 * opens a quantity dialog under the "additionals" category. onCreateView looks up the indicator
 * and button, builds the pager, and then wires the click, in that order. The adapter is kept
 * local, while the array and pager are kept as fields because the click handler needs the current
 * item. A missing preference leaves the array and pager null, and the handler skips the dialog.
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

public class MenuExtrasCalzzoneFragment extends MenuFragment {
    /**
     * Set in onAttach; the cast requires an Activity host.
     */
    private Activity context;
    private Button btnLaQuieroYa;
    private CirclePageIndicator circleIndicator;
    private ViewPager pagerPizzas;
    /**
     * Null until stored data is parsed; a null value makes the click handler skip the dialog.
     */
    private JSONArray calzzone;

    public MenuExtrasCalzzoneFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_pizzas_especialidad_fragment, container, false);
        // Runs before prepareViewPager, which needs circleIndicator already found.
        instantiating(view);
        prepareViewPager(view);
        addClicks();
        return view;
    }

    /**
     * Used by the extras tab adapter for the first tab.
     */
    public static MenuExtrasCalzzoneFragment newInstance() {
        MenuExtrasCalzzoneFragment fragment = new MenuExtrasCalzzoneFragment();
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
        // Reads the JSON array string stored under the "calzzone" key.
        String calzzoneString = new SharedPreferencesTools(context).getSharedPrefs("calzzone");
        if (calzzoneString != null) {
            calzzone = new JsonParser().getArrayFromString(calzzoneString);
            pagerPizzas = (ViewPager) view.findViewById(R.id.pagerPizzas);
            // Pages inflate the subcategory item layout and load images with the shared rounded
            // options.
            MenuCustomViewPagerAdapter adapter = new MenuCustomViewPagerAdapter(context, R.layout.menu_viewpager_item_whit_subcategory, R.id.imageFood, calzzone, options);
            pagerPizzas.setAdapter(adapter);
            // Bound after setAdapter so the indicator can read the page count.
            circleIndicator.setViewPager(pagerPizzas);
        }
    }

    private void addClicks(){
        btnLaQuieroYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gate order: a missing token shows the anonymous alert, closed hours show a
                // toast, and otherwise the dialog opens.
                String token = new SharedPreferencesTools(context).getToken();
                if (token == null) {
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                } else {
                    boolean isRestaurantOpen = new Schedule(context).isScheduleOpen();
                    if (!isRestaurantOpen) {
                        // The toast text is read from the "scheduleCloseMessage" preference.
                        String scheduleCloseMessage = new SharedPreferencesTools(context).getSharedPrefs("scheduleCloseMessage");
                        new ToastErrors(context).createToast(scheduleCloseMessage);
                    } else if (calzzone != null) {
                        try {
                            // The pager's current position selects the calzone passed to the
                            // dialog; a JSONException is logged and nothing opens.
                            new DialogCuantasDeseas(context, calzzone.getJSONObject(pagerPizzas.getCurrentItem()), "additionals");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
