/*
 * Shows desserts in a swipeable pager and lets a signed-in user pick one during opening hours.
 * Picking opens DialogCuantasDeseas for the dessert on screen. Two callbacks are prepared in
 * onCreateView. The first, on itemAddedCallback, takes a model string and passes it to
 * prepareRequest. prepareRequest checks the connection and the token, then posts the model to the
 * add-item URL. The second callback shows the server's reply as a toast. The dessert list comes
 * from SharedPreferencesTools.getDesserts, and onAttach must already have stored the host
 * Activity.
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
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.Callbacks.ItemCallbackManager;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.MenuCustomViewPagerAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogCuantasDeseas;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.Schedule;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Inherits the `options` value that is handed to the pager adapter.
 */
public class MenuPostresFragment extends MenuFragment{

    Activity context;
    ViewPager pagerDessert;
    Button btnLaQuieroYa;
    CirclePageIndicator circleIndicator;
    MenuCustomViewPagerAdapter viewPagerAdapter;
    ToastErrors toast;
    View postresView;
    /**
     * Receives the result of the post request. It is created in addCallbacks before any request
     * can be sent.
     */
    CustomCallbackManager customCallbackManager;
    /**
     * Null when no dessert string is stored. Both the tap handler and the pager binding depend on
     * it.
     */
    JSONArray desserts;
    /**
     * Its responseReceived forwards a model string to prepareRequest. It is only a field here and
     * is not passed to the dialog in this class.
     */
    ItemCallbackManager itemAddedCallback;
    Gson gson;


    public MenuPostresFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_postres_fragment,container,false);
        instantiating(view);
        prepareViewPager(view);
        // Clicks are wired before the callbacks exist. The click path only builds the dialog and
        // does not use the callbacks directly.
        addClicks();
        addCallbacks();
        postresView = view;
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the context requires the host to be an Activity; any other context throws
        // ClassCastException.
        this.context = (Activity)context;
    }

    /**
     * The text argument is not read.
     */
    public static MenuPostresFragment newInstance(String text) {
        MenuPostresFragment f = new MenuPostresFragment();
        Bundle b = new Bundle();
        return f;
    }

    private void instantiating(View view){
        toast = new ToastErrors(context);
        btnLaQuieroYa = (Button)view.findViewById(R.id.btnSelect);
        // A Gson instance is kept on the fragment, but no JSON conversion here uses it.
        gson = new Gson();
    }

    private void prepareViewPager(View view){
        // Desserts use a dedicated getter rather than a key passed in, unlike the pizza tabs.
        String dessertsString = new SharedPreferencesTools(context).getDesserts();
        if (dessertsString != null) {
            desserts = new JsonParser().getArrayFromString(dessertsString);
            pagerDessert = (ViewPager) view.findViewById(R.id.pagerDessert);
            viewPagerAdapter = new MenuCustomViewPagerAdapter(
                    context,
                    R.layout.menu_postres_fragment_item,
                    R.id.imageFood,
                    desserts,
                    options
            );
            pagerDessert.setAdapter(viewPagerAdapter);
            // The indicator is looked up only inside this block, so it stays null when no desserts
            // are stored.
            circleIndicator = (CirclePageIndicator) view.findViewById(R.id.circleIndicator);
            circleIndicator.setViewPager(pagerDessert);
        }
    }

    private void addCallbacks(){
        itemAddedCallback = new ItemCallbackManager() {
            @Override
            public void responseReceived(String model) {
                prepareRequest(model);
            }
        };
        customCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean success, String response) {
                // The reply text is toasted whether success is true or false.
                toast.createToast(response);
            }
        };
    }

    private void addClicks(){
        btnLaQuieroYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = new SharedPreferencesTools(context).getToken();
                if (token == null){
                    new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
                }else {
                    Schedule schedule = new Schedule(context);
                    boolean isRestaurantOpen = schedule.isScheduleOpen();
                    if (!isRestaurantOpen) {
                        SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
                        String scheduleCloseMessage = sharedPreferencesTools.getSharedPrefs("scheduleCloseMessage");
                        new ToastErrors(context).createToast(scheduleCloseMessage);
                    }else if (desserts != null){
                        try {
                            // Gives the dialog the current page's dessert object and the category
                            // name "desserts". A JSONException here is only printed, and the user
                            // sees no message.
                            DialogCuantasDeseas dialogCuantasDeseas = new DialogCuantasDeseas(context,
                                    desserts.getJSONObject(pagerDessert.getCurrentItem()),
                                    "desserts"
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void getRandomItem(){

    }


    private void prepareRequest(String model){
        // Without a connection, nothing happens and no message is shown.
        if (InternetConnection.isConnected(context)) {
            String token = new SharedPreferencesTools(context).getToken();
            String apiUrl = StringCollection.Urls.ADD_ITEM_TO_ORDER_API;
            // The token is checked again here because the model can arrive through the callback,
            // separately from the click path.
            if (token == null){
                toast.createToast("Has ingresado de forma anónima. Para disfrutar esta funcionalidad debes iniciar sesión.");
            }else {
                sendRequest(apiUrl, model, token);
            }
        }
    }

    private void sendRequest(String apiUrl, String model, String token){
        try {
            // Exceptions thrown while building or sending the request are only printed. The reply,
            // when there is one, arrives through customCallbackManager.
            new PostRequest(context,model, customCallbackManager).sendRequest(apiUrl, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
