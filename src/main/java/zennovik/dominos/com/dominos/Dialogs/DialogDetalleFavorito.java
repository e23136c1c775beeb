/*
 * Shows a saved favorite order in a dialog whose title is the favorite's "name" and whose list has
 * one "amount x name" row per entry of its "items" array. Tapping the order button closes the
 * dialog. If the schedule says the restaurant is open, a connection exists and a token is stored,
 * it rebuilds the items into an ItemsModel, serializes it with Gson and sends it with a
 * PutRequest. The reply reaches customCallbackManager, which on success stores the returned order
 * and token. It then refreshes an item-count badge that lives in the host activity's layout, not
 * in the dialog's.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Models.ItemsModel;
import zennovik.dominos.com.dominos.Models.ProductModel;
import zennovik.dominos.com.dominos.Models.SettingsModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PutRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.Schedule;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogDetalleFavorito {
    Activity context;
    Dialog dialog;
    private RecyclerView itemsList;
    /**
     * The favorite as received; only read, for the title, the list rows and the request body.
     */
    private JSONObject jsonObject;
    private RecyclerFavorites favoritesAdapter;
    private Button ordersBtn;
    private CustomCallbackManager customCallbackManager;
    private ProgressDialog progressDialog;
    private ToastErrors toast;
    /**
     * Looked up in the activity's layout rather than the dialog's, so it is null when the host
     * activity has no view with that id, and inspectExistingOrder then does nothing.
     */
    private TextView itemsOrdered;

    public DialogDetalleFavorito(Activity context, JSONObject jsonObject){
        this.context = context;
        this.jsonObject = jsonObject;
        // Order matters: the dialog must exist and hold its content view before instantiating
        // looks up the list and button inside it, and the callback must be built before any click
        // can send a request.
        prepareDialog();
        instantiating();
        prepareList();
        addCallBacks();
        addClicks();
    }

    private void prepareDialog (){
        dialog = new Dialog(context);
        // Android only accepts a window feature request before content is added, so this must come
        // before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_detalle_favorito);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        // An empty title is shown when the favorite has no "name".
        titleDialogText.setText(getTitleText());
        dialog.show();
    }

    private void addCallBacks(){
        customCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean success, String response) {
                // Dismissed first on every path, because prepareRequest shows it non-cancelable
                // before sending.
                progressDialog.dismiss();
                // A failure without a body is reported as a network problem; a failure with a body
                // is parsed for an error code below.
                if(!success && response == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }
                else if(success){
                    // The whole response is stored as the current order and its token replaces the
                    // stored one before inspectExistingOrder, which reads the order back from
                    // preferences, runs.
                    new SharedPreferencesCreator(context).currentOrderCreator(response);
                    String newToken = new JsonParser().getToken(response);
                    new SharedPreferencesCreator(context).tokenCreator(newToken);
                    inspectExistingOrder();
                }
                // error code 27 means the session token is no longer valid
                else if(new ErrorParser(context,response).getSingleErrorCode() == 27){
                    new InvalidTokenAlertDialog(context).alertDialogBuilder();
                }
                else
                    new ErrorParser(context,response).showErrorWhitToast();
            }
        };
    }
    
    private String getTitleText(){
        String favoriteItemName = "";
        try {
            // getString throws when the key is missing, leaving the empty default.
            favoriteItemName = jsonObject.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return favoriteItemName;
    }
    
    private void instantiating(){
        itemsList = (RecyclerView)dialog.findViewById(R.id.listFavorite);
        ordersBtn = (Button)dialog.findViewById(R.id.ordersBtn);
        progressDialog = new ProgressDialog(context);
        toast = new ToastErrors(context);
        itemsOrdered = (TextView) context.findViewById(R.id.itemsOrdered);
    }

    private void prepareList() {
        JSONArray jsonArray = getItemsArray();
        favoritesAdapter = new RecyclerFavorites(jsonArray);
        itemsList.setLayoutManager(new LinearLayoutManager(context,OrientationHelper.VERTICAL,false));
        // Rows never change the list's own size, so RecyclerView can skip relayout of the list
        // when items change.
        itemsList.setHasFixedSize(true);
        itemsList.setItemAnimator(new DefaultItemAnimator());
        itemsList.setAdapter(favoritesAdapter);
    }
    
    /**
     * Returns null when "items" is missing or is not an array.
     */
    private JSONArray getItemsArray(){
        JSONArray jsonArray = null;
        try {
            jsonArray = jsonObject.getJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    private void addClicks() {
        ordersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before any check, so a closed schedule or a failed request
                // leaves only a toast on the underlying screen.
                dialog.dismiss();
                boolean restaurantIsOpen = new Schedule(context).isScheduleOpen();
                if(!restaurantIsOpen){
                    // The closed message is whatever text is stored under "scheduleCloseMessage".
                    String responseError = new SharedPreferencesTools(context).getSharedPrefs("scheduleCloseMessage");
                    new ToastErrors(context).createToast(responseError);
                }
                else
                    prepareRequest();
            }
        });
    }

    private void prepareRequest(){
        // Checks run in this order: connection, then stored token, then a buildable request body;
        // each failure stops with its own message.
        if(!InternetConnection.isConnected(context))
            toast.createToast("No estás conectado a internet.");
        else {
            String token = new SharedPreferencesTools(context).getToken();
            if (token == null) {
                // With no stored token the anonymous prompt is shown instead of sending anything.
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            }
            else{
                String url_tag = StringCollection.Urls.ADD_ITEMS_TO_ORDER_API;
                String modelJson = getModel();
                // An item that could not be read leaves the body empty, and nothing is sent.
                if(modelJson.isEmpty()){
                    toast.createToast("Algo salió mal, inténtalo más tarde");
                    return;
                }
                progressDialog.show();
                // Non-cancelable, so it stays up until the callback or the catch in sendRequest
                // dismisses it.
                progressDialog.setCancelable(false);
                sendRequest(modelJson, url_tag,token);
            }
        }
    }

    /**
     * Maps each favorite item to a ProductModel; the entries of its removes, products and extras
     * arrays each contribute only their "code". Example: {type:"P", code:"12", amount:2,
     * removes:[{code:"A"}], products:[], extras:[{code:"B"}]} gives amount 2 with settings removes
     * ["A"], products [] and extras ["B"]. Every item needs all six keys, including the three
     * arrays even when empty, or a JSONException is thrown.
     */
    private String getModel(){
        ItemsModel itemsModel;
        String model = "";

        try {
            itemsModel = new ItemsModel();
            itemsModel.items = new ArrayList<>();
            JSONArray productsArray = jsonObject.getJSONArray("items");
            for(int i=0; i<productsArray.length();i++){
                ProductModel productModel = new ProductModel();
                // A fresh SettingsModel with its own lists per item, so codes from one item never
                // land in another.
                SettingsModel settingsModel = new SettingsModel();
                settingsModel.products  = new ArrayList<>();
                settingsModel.removes  = new ArrayList<>();
                settingsModel.extras  = new ArrayList<>();
                JSONObject itemObject = productsArray.getJSONObject(i);
                productModel.type = itemObject.getString("type");
                productModel.code = itemObject.getString("code");
                productModel.amount = itemObject.getInt("amount");
                JSONArray removesArray = itemObject.getJSONArray("removes");
                for(int j=0; j < removesArray.length(); j++){
                    JSONObject entryObject = removesArray.getJSONObject(j);
                    settingsModel.removes.add(entryObject.getString("code"));
                }

                JSONArray itemProductsArray = itemObject.getJSONArray("products");
                for(int j=0; j < itemProductsArray.length(); j++){
                    JSONObject entryObject = itemProductsArray.getJSONObject(j);
                    settingsModel.products.add(entryObject.getString("code"));
                }

                JSONArray extrasArray = itemObject.getJSONArray("extras");
                for(int j=0; j < extrasArray.length(); j++){
                    JSONObject entryObject = extrasArray.getJSONObject(j);
                    settingsModel.extras.add(entryObject.getString("code"));
                }

                productModel.settings = settingsModel;
                itemsModel.items.add(productModel);
            }
            // Serialized only after every item parsed. One malformed item throws first and leaves
            // the body as "", which prepareRequest does not send.
            model = new Gson().toJson(itemsModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return model;
    }

    /**
     * An exception thrown while PutRequest is created or started lands here, where the progress
     * dialog shown by prepareRequest is dismissed and a generic toast shown.
     */
    private void sendRequest(String jsonRequest, String url,String token){
        try {
            new PutRequest(context,jsonRequest,customCallbackManager).sendRequest(url,token);

        }
        catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }
    
    /**
     * Updates the badge from the stored order: it is hidden when no order is stored. With at least
     * one entry in order.items it is shown, pulsed and set to the count, e.g. three entries show
     * "3". An order with zero items is cleared from preferences and the badge hidden. A stored
     * string without order.items throws, and the badge is left as it was.
     */
    private void inspectExistingOrder(){
        String orderInfo = new SharedPreferencesTools(this.context).getCurrentOrder();
        if(this.itemsOrdered == null)
            return;
        if(orderInfo == null) {
            if (this.itemsOrdered != null) {
                this.itemsOrdered.setVisibility(View.GONE);
            }
        }else {
            try {
                JSONObject jsonResponse = new JSONObject(orderInfo);
                JSONObject orderObject = jsonResponse.getJSONObject("order");
                JSONArray itemsArray = orderObject.getJSONArray("items");
                if(itemsArray.length() > 0){
                    String itemsCount = "" + itemsArray.length();
                    if (this.itemsOrdered != null) {
                        this.itemsOrdered.setVisibility(View.VISIBLE);
                        // A 500 ms pulse draws attention to the new count.
                        YoYo.with(Techniques.Pulse)
                                .duration(500)
                                .playOn(this.itemsOrdered);
                        this.itemsOrdered.setText(itemsCount);
                    }
                }else{
                    // Storing null clears the current order, so the next read returns no order.
                    new SharedPreferencesCreator(this.context).currentOrderCreator(null);
                    this.itemsOrdered.setVisibility(View.GONE);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter over the favorite's items array; rows are built from the array on each bind, not
     * copied ahead of time.
     */
    private class RecyclerFavorites extends RecyclerView.Adapter<RecyclerFavorites.FavoritesViewHolder>{

        JSONArray jsonArray;

        private RecyclerFavorites(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        @Override
        public RecyclerFavorites.FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_items_item,parent,false);
            FavoritesViewHolder viewHolder = new FavoritesViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerFavorites.FavoritesViewHolder holder, int position) {
            holder.itemsInfo.setText(getItemInfo(position));
        }

        @Override
        public int getItemCount() {
            // One row per element of the items array.
            return jsonArray.length();
        }
        
        private String getItemInfo(int position){
            String itemInfo = "";
            try {
                String itemName = jsonArray.getJSONObject(position).getString("name");
                // Read with getString so a numeric amount is converted to text.
                String itemAmount = jsonArray.getJSONObject(position).getString("amount");
                // For example amount 2 and name "Pepperoni" give "2x Pepperoni".
                itemInfo = itemAmount + "x " + itemName;
            } catch (JSONException e) {
                // A row whose item lacks "name" or "amount" shows empty text.
                e.printStackTrace();
            }
            return itemInfo;
        }
        
        /**
         * Returns the raw item object at that position, or null if that element is not a JSON
         * object.
         */
        private JSONObject getItem(int position){
            JSONObject singleJSONObject = null;
            try {
                singleJSONObject = jsonArray.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return singleJSONObject;
        }

        /**
         * Holds the single TextView of a row so binding does not search the view again.
         */
        public class FavoritesViewHolder extends RecyclerView.ViewHolder {
            TextView itemsInfo;

            public FavoritesViewHolder(View itemView) {
                super(itemView);
                itemsInfo = (TextView) itemView.findViewById(R.id.itemsInfo);
            }
        }

    }

}
