/*
 * Shows the signed-in user's order history in an expandable list and lets each order be added to
 * or removed from favorites. onCreateView binds the views, places the group indicator, builds the
 * callbacks and then sends the GET for the history. That callback turns the "ordersHistory" array
 * into an ExpandableListAdapter, which is given favoritesCallbackManager. When the adapter reports
 * a favorite toggle, a PUT carrying a Gson-serialized FavoritesModel goes out, and on success the
 * stored token is replaced and the history is loaded again. The addFavorite field carries the
 * toggle direction from the favorites callback to the PUT callback.
 */
package zennovik.dominos.com.dominos.MiCuenta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.Callbacks.FavoritesCallbackManager;
import zennovik.dominos.com.dominos.CustomObjects.ExpandableListAdapter;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Models.FavoritesModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Services.PutRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import org.json.JSONArray;

/**
 * addCallbacks must run before prepareRequest, because sendRequest hands getOrdersHistoryCallback
 * to the GetRequest and it would still be null otherwise.
 */
public class MiCuentaPedidosFragment extends Fragment {
    ExpandableListView expandablePedidos;

    TextView errorLabel;

    ExpandableListAdapter expandableListAdapter;

    CustomCallbackManager getOrdersHistoryCallback;
    CustomCallbackManager nameFavoriteCallback;

    FavoritesCallbackManager favoritesCallbackManager;

    ListView listView;
    Gson gson;
    ProgressDialog progressDialog;
    ToastErrors toast;
    JSONArray ordersHistoryArray;
    Activity context;
    /**
     * Written by favoritesCallbackManager and read by nameFavoriteCallback to choose between the
     * "added" and "removed" toast.
     */
    boolean addFavorite;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_cuenta_pedidos_fragment, container, false);

        instantiating(view);
        addExpandListener();
        addCallbacks();
        prepareRequest();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // onAttach runs before onCreateView, so instantiating and addExpandListener can already
        // use this Activity; a host that is not an Activity makes the cast throw
        // ClassCastException.
        this.context = (Activity)context;
        super.onAttach(context);
    }

    public static MiCuentaPedidosFragment newInstance() {
        MiCuentaPedidosFragment miCuentaPedidosFragment = new MiCuentaPedidosFragment();

        return miCuentaPedidosFragment;
    }

    /**
     * Places the expand indicator between 40 and 10 dips from the right edge. For example, with a
     * width of 1080 px and a density of 3, the bounds are 960 to 1050. setIndicatorBoundsRelative
     * exists only from API 18, so older devices use setIndicatorBounds.
     */
    private void addExpandListener() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;

        if(android.os.Build.VERSION.SDK_INT < 18){
            this.expandablePedidos.setIndicatorBounds(width - GetPixelFromDips(40), width - GetPixelFromDips(10));
        }else{
            this.expandablePedidos.setIndicatorBoundsRelative(width - GetPixelFromDips(40), width - GetPixelFromDips(10));
        }
    }
    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
     * example, 10 dips at density 1.5 gives 15.5, which becomes 15, and 40 dips at density 1.5
     * gives exactly 60.
     */
    public int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }
    private void instantiating(View view){
        gson = new Gson();
        progressDialog = new ProgressDialog(this.context);
        toast = new ToastErrors(this.context);
        expandablePedidos = (ExpandableListView) view.findViewById(R.id.expandablePedidos);
        errorLabel = (TextView) view.findViewById(R.id.errorLabel);
    }
    /**
     * Builds all three callbacks. Each response callback first dismisses the non-cancelable
     * progress dialog that prepareRequest or prepareFavoritesRequest opened.
     */
    private void addCallbacks(){
        getOrdersHistoryCallback = new CustomCallbackManager()
        {
            @Override
            public void responseReceived(boolean isRequestSucces, String responseBody) {
                progressDialog.dismiss();
                // A failure with no body is treated as a network problem. A failure with a body is
                // parsed for an error code.
                if(!isRequestSucces && responseBody == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }
                else if(isRequestSucces){
                    prepareExpandableView(responseBody);
                }
                else{
                    // Code 27 opens the invalid-token dialog, and code 30 swaps the list for
                    // errorLabel. Any other code shows the parsed error as a toast.
                    int errorCode = new ErrorParser(context, responseBody).getSingleErrorCode();
                    if(errorCode == 27){
                        new InvalidTokenAlertDialog(context).alertDialogBuilder();
                    }
                    else if(errorCode == 30){
                        // Show the error label in place of the order list
                        errorLabel.setVisibility(View.VISIBLE);
                        expandablePedidos.setVisibility(View.GONE);
                    }
                    else{
                        ErrorParser errorParser = new ErrorParser(context, responseBody);
                        errorParser.showErrorWhitToast();
                    }
                }
            }
        };
        // Invoked by the adapter with the new favorite state, the user-given name and the order's
        // internal number.
        this.favoritesCallbackManager = new FavoritesCallbackManager(){
            @Override
            public void responseReceived(boolean addedFavorite, String name, int internalOrder) {
                prepareFavoritesRequest(addedFavorite, name, internalOrder);
                addFavorite = addedFavorite;
            }
        };
        nameFavoriteCallback = new CustomCallbackManager()
        {
            @Override
            public void responseReceived(boolean isRequestSucces, String responseBody) {
                progressDialog.dismiss();
                if(!isRequestSucces && responseBody == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }
                else if(isRequestSucces){
                    if(addFavorite){
                        toast.createToast("Tu orden ha sido agregada a favoritos.");

                    }
                    else{
                        toast.createToast("Tu orden se ha eliminado de favoritos.");
                    }
                    // On success, the token returned by the server replaces the stored one. The
                    // history is then reloaded so the list reflects the new favorite state.
                    String token = new JsonParser().getToken(responseBody);
                    SharedPreferencesCreator sharedPreferencesCreator = new SharedPreferencesCreator(context);
                    sharedPreferencesCreator.tokenCreator(token);
                    prepareRequest();
                }
                else{
                    ErrorParser errorParser = new ErrorParser(context, responseBody);
                    errorParser.showErrorWhitToast();
                }
            }
        };

    }

    /**
     * A fresh adapter is built for every successful load and replaces the previous one.
     */
    private void prepareExpandableView(String responseBody){
        this.ordersHistoryArray = new JsonParser().getArrayFromObject(responseBody, "ordersHistory");
        this.expandableListAdapter = new ExpandableListAdapter(context, this.ordersHistoryArray, R.layout.mi_cuenta_pedidos_list_item, favoritesCallbackManager);
        expandablePedidos.setAdapter(expandableListAdapter);
        expandableListAdapter.notifyDataSetChanged();
    }
    private void prepareRequest(){
        // Without connectivity, or without a stored token, only a toast is shown and no request or
        // dialog is started.
        if (!InternetConnection.isConnected(context)) {
            toast.createToast("No estás conectado a internet.");
        }
        else{
            String urlApi = StringCollection.Urls.GET_ORDERS_HISTORY;
            String token = new SharedPreferencesTools(context).getToken();
            if(token == null){
                toast.createToast("La sesión ha expirado, ingresa nuevamente.");
            }
            else{
                // The dialog is made non-cancelable so it stays up until a response callback
                // dismisses it.
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendRequest(urlApi, token);
            }
        }

    }
    private void prepareFavoritesRequest(boolean addedFavorite, String name, int internalOrder) {
        if (!InternetConnection.isConnected(context)) {
            toast.createToast("No estás conectado a internet.");
        }
        else{
            String token = new SharedPreferencesTools(context).getToken();
            String json = this.getFavoritesModel(name, addedFavorite);
            // The order's internal number is appended directly to the base URL. For example, 15
            // adds "15" at the end.
            String urlApi = StringCollection.Urls.FAVORITE_ORDER + internalOrder;
            progressDialog.show();
            progressDialog.setCancelable(false);
            sendFavoritesRequest(json, urlApi, token);
        }

    }
    private void sendFavoritesRequest(String json, String urlApi, String token){
        // Exceptions thrown while building or sending the PUT are only printed.
        try {
            new PutRequest(context, json, nameFavoriteCallback).sendRequest(urlApi, token);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Produces the PUT body from FavoritesModel, with the favorite flag and name serialized by
     * Gson.
     */
    private String getFavoritesModel(String name, boolean addFavorite) {
        FavoritesModel favoritesModel = new FavoritesModel();
        favoritesModel.favorite = addFavorite;
        favoritesModel.name = name;
        return gson.toJson(favoritesModel);
    }
    private void sendRequest(String urlApi, String token){
        try {
            // The GET has no body, so null is passed. The token authenticates the request, and the
            // response goes to getOrdersHistoryCallback.
            new GetRequest(context, null, getOrdersHistoryCallback).sendRequest(urlApi, token);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
