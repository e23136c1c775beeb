/*
 * Asks how many units of one product to add to the current order and, on confirmation, posts that
 * item to the add-item endpoint with the stored token. The constructor builds the dialog, looks up
 * its views, creates the response callback and binds the clicks before showing it. instantiating
 * needs the content view set by prepareDialog, and the callback must exist before any request can
 * start. The product JSON passed in must hold a "code" key. A successful response replaces the
 * stored token and current order, after which the item count of that order is shown on the hosting
 * activity's itemsOrdered badge.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Models.ProductModel;
import zennovik.dominos.com.dominos.Models.SettingsModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogCuantasDeseas {
    Activity context;
    Dialog dialog;
    private ImageView subtractBtn,addBtn;
    private EditText amountEditText;
    private Button btnConfirm;
    private ProgressDialog progressDialog;
    /**
     * Found in the hosting activity's layout, not the dialog's, so it is null when that screen has
     * no such view, and inspectExistingOrder then does nothing.
     */
    private TextView itemsOrdered;
    private JSONObject jsonObject;
    private String type;
    private Gson gson;
    private CustomCallbackManager customCallbackManager;

    public DialogCuantasDeseas(Activity context, JSONObject jsonObject, String type) {
        this.context = context;
        this.jsonObject = jsonObject;
        this.type = type;
        prepareDialog();
        instantiating();
        addCallback();
        addClick();
        dialog.show();
    }

    private void prepareDialog(){
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cuantos_deseas);
    }

    /**
     * Runs when PostRequest finishes and always closes the spinner first. A failure with no body
     * is treated as a network problem. On success it stores the returned token and the full
     * response body as the current order, then refreshes the badge.
     */
    private void addCallback(){
        customCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean success, String responseBody) {
                progressDialog.dismiss();
                if(success == false && responseBody == null){
                    new ToastErrors(context).createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else{
                    if(success){
                        String token = new JsonParser().getToken(responseBody);
                        new SharedPreferencesCreator(context).tokenCreator(token);
                        new SharedPreferencesCreator(context).currentOrderCreator(responseBody);
                        inspectExistingOrder();
                    }else{
                        new ErrorParser(context,responseBody).showErrorWhitToast();
                    }
                }
            }
        };
    }

    private void instantiating(){
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        itemsOrdered = (TextView)context.findViewById(R.id.itemsOrdered);
        progressDialog = new ProgressDialog(context);
        btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        amountEditText = (EditText) dialog.findViewById(R.id.amountEditText);
        subtractBtn = (ImageView) dialog.findViewById(R.id.subtractBtn);
        addBtn = (ImageView)dialog.findViewById(R.id.addBtn);
        gson = new Gson();
    }

    private void addClick(){
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quantity of zero or an empty field just closes the dialog without sending any
                // request.
                if (quantityEditText() <= 0){
                    dialog.dismiss();
                }else{
                    dialog.dismiss();
                    prepareRequest();
                }
            }
        });

        subtractBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               subtractItem();
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });
    }

    /**
     * Never goes below zero: from 1 it writes 0, and at 0 the field is left as it is.
     */
    private void subtractItem() {
        if (quantityEditText() > 0){
            String amount = "" + (quantityEditText() - 1);
            amountEditText.setText(amount);
        }
    }

    /**
     * Converts the field to a count. Blank text gives 0, a value at or below zero also gives 0,
     * and a positive value is returned as typed, so "" gives 0, "-2" gives 0 and "3" gives 3. Text
     * that is not a plain integer, such as "abc" or " 3", makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int quantityEditText(){
        int currentQuantity;
        int quantity = 0;
        String amount = amountEditText.getText().toString();
        if(amount == null || amount.trim().isEmpty()){
            quantity = 0;
        }else{
            currentQuantity = Integer.parseInt(amount);
            if (currentQuantity > 0){
                quantity = Integer.parseInt(amount);
            }
        }
        return quantity;
    }
    /**
     * An empty field counts as 0, so the first tap writes 1.
     */
    private void addItem() {
        String amount = "" + (quantityEditText() + 1);
        amountEditText.setText(amount);
    }

    /**
     * Serializes the request body with Gson from the product's type, its code and the chosen
     * quantity, with settings holding empty extras, removes and products lists. If jsonObject has
     * no "code", the JSONException is caught and null is returned.
     */
    private String getModel(){
        String json = null;
        try{
            ProductModel productModel = new ProductModel();
            SettingsModel settingsModel = new SettingsModel();
            productModel.type = type;

            String code = jsonObject.getString("code");
            int amount = quantityEditText();

            productModel.code = code;
            productModel.amount = amount;
            //Settings
            settingsModel.extras = new ArrayList<>();
            settingsModel.removes = new ArrayList<>();
            settingsModel.products = new ArrayList<>();
            productModel.settings = settingsModel;

            json = gson.toJson(productModel);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Runs after the dialog is dismissed, and the quantity is still read from amountEditText
     * because dismissing does not clear the view. Without a connection or with no stored token, a
     * toast is shown and nothing is sent.
     */
    private void prepareRequest() {

        if(InternetConnection.isConnected(context)){
            SharedPreferencesTools pref = new SharedPreferencesTools(context);
            String token = pref.getToken();
            if(token == null){
                new ToastErrors(context).createToast("Has ingresado de forma anónima. Para disfrutar esta funcionalidad debes iniciar sesión.");
            }else{
                String url = StringCollection.Urls.ADD_ITEM_TO_ORDER_API;
                String json = getModel();
                // Shown non-cancelable and closed by the callback once PostRequest reports back.
                progressDialog.show();//Progress dialog
                progressDialog.setCancelable(false);
                sendRequest(json,url,token);
            }
        }else{
            new ToastErrors(context).createToast("No estás conectado a internet.");
        }
    }

    private void sendRequest(String json,String url, String token){
        try{
            new PostRequest(context,json,customCallbackManager).sendRequest(url,token);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the badge from the order just stored. No stored order hides it, and an order whose
     * items array is empty is removed from storage and hidden. Otherwise the badge shows the
     * length of the items array with a half-second pulse.
     */
    private void inspectExistingOrder(){
        String order = new SharedPreferencesTools(context).getCurrentOrder();
        if (itemsOrdered != null){
            if (order == null){
                if (itemsOrdered != null){
                    itemsOrdered.setVisibility(View.GONE);
                }
            }else{
                try{
                    JSONObject jsonResponse = new JSONObject(order);
                    JSONObject orderObj = jsonResponse.getJSONObject("order");
                    JSONArray productsArr = orderObj.getJSONArray("items");
                    if (productsArr.length() <= 0){
                        new SharedPreferencesCreator(context).currentOrderCreator(null);
                        itemsOrdered.setVisibility(View.GONE);
                    }else{
                        //ASIGNAMOS LA CANTIDAD DE CAD(AS) TOTALES EN LA ORDEN
                        int amount = productsArr.length();
                        // The count is the number of entries in the items array, so an order with
                        // two entries shows "2".
                        String amountStr = "" + amount;
                        if (itemsOrdered != null){
                            itemsOrdered.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.Pulse)
                                    .duration(500)
                                    .playOn(itemsOrdered);
                            itemsOrdered.setText(amountStr);
                        }
                    }
                }catch (JSONException e){
                    // A stored order without an "order" object or an "items" array ends here,
                    // leaving the badge as it was.
                    e.printStackTrace();
                }
            }
        }
    }

}
