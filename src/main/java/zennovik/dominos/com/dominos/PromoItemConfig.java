/*
 * Lets the user configure one promotion, received as JSON in the "item" intent extra, and add it
 * to the server-side order. onCreate parses the promo, fills in the name and price, and binds a
 * recycler adapter. The adapter reports choices back through productsSelectedInfo, which fills
 * selectedProducts, and through promoHasPizza, which shows or hides the extra-cheese row. Tapping
 * makeOrder checks the connection and the stored token, builds a ProductModel from the promo code,
 * the cheese switch and the selected codes, and posts it as JSON. addItemCallback then either
 * saves the returned token and order to shared preferences and finishes the activity, or reports
 * the error.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.Callbacks.PromoItemInterface;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.PromoItemRecyclerAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Headers.HeaderPersonalizaPizza;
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
import java.util.HashMap;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoItemConfig extends Activity implements PromoItemInterface {

    private Button makeOrder;
    private RecyclerView recyclerView;
    private LinearLayout extraQuesoContainer;
    private Switch extraQuesoSwitch;
    private TextView priceLabel;
    /**
     * Maps each list position to the product code chosen there. put replaces an earlier choice at
     * the same position, so each position sends at most one code.
     */
    private HashMap<Integer, String> selectedProducts;
    /**
     * Parsed in setupCurrentPromo and read by the name, price, products and code getters.
     */
    private JSONObject currentPromo;
    private TextView promoName;
    private AutofitTextView activityTitle;
    private ProgressDialog progressDialog;
    private ToastErrors toast;
    private CustomCallbackManager addItemCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.promo_item_config);

        instantiating();

        // Built after the views. The callback is only used once the order button is tapped.
        setAddItemCallback();
    }

    private void setAddItemCallback() {

        // Handles three outcomes: result false with null data means the network failed; result
        // true means success; result false with data means the server returned an error body.
        addItemCallback = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean result, String data) {

                // Dismissed first in every case, because prepareAddPromosRequest showed the dialog
                // as non-cancelable.
                PromoItemConfig.this.progressDialog.dismiss();

                if (!result && data == null) {

                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if (result) {

                    // The response carries a token, which replaces the stored one. The whole
                    // response is then saved as the current order.
                    String token = new JsonParser().getToken(data);

                    new SharedPreferencesCreator(PromoItemConfig.this).tokenCreator(token);
                    new SharedPreferencesCreator(PromoItemConfig.this).currentOrderCreator(data);
                    // When started from Promos, finishing returns there, and Promos.onResume
                    // refreshes the item badge from the saved order.
                    PromoItemConfig.this.finish();
                } else {

                    int errorCode = new ErrorParser(PromoItemConfig.this, data).getSingleErrorCode();

                    // Error code 27 gets the invalid-token dialog; any other code is shown as a
                    // toast.
                    if (errorCode == 27) {

                        new InvalidTokenAlertDialog(PromoItemConfig.this).alertDialogBuilder();
                    } else {

                        new ErrorParser(PromoItemConfig.this, data).showErrorWhitToast();
                    }
                }
            }
        };
    }

    private void instantiating(){

        selectedProducts = new HashMap<Integer, String>();

        progressDialog = new ProgressDialog(this);

        toast = new ToastErrors(PromoItemConfig.this);

        // The header instance is not kept; only its constructor runs.
        HeaderPersonalizaPizza header = new HeaderPersonalizaPizza(this);

        activityTitle = (AutofitTextView) findViewById(R.id.activityTitle);

        setActivityTitle();

        // Must run before setupPromoName, setupPriceLabel and setupRecyclerView, because all three
        // read currentPromo.
        setupCurrentPromo();

        promoName = (TextView) findViewById(R.id.promoName);

        setupPromoName();

        priceLabel = (TextView) findViewById(R.id.priceLabel);

        setupPriceLabel();

        // The cheese container and switch are looked up before the adapter is attached, since the
        // adapter may call promoHasPizza, which changes the container's visibility.
        extraQuesoContainer = (LinearLayout) findViewById(R.id.extraQuesoContainer);

        extraQuesoSwitch = (Switch) findViewById(R.id.extraQuesoSwitch);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        setupRecyclerView();

        makeOrder = (Button) findViewById(R.id.makeOrder);

        setupOrderBtn();
    }

    private void setupRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(PromoItemConfig.this, LinearLayoutManager.VERTICAL, false);

        JSONArray products = getAlternatives();

        // The activity is passed twice: once as the context and once as the PromoItemInterface
        // that receives selections.
        PromoItemRecyclerAdapter recyclerAdapter = new PromoItemRecyclerAdapter(PromoItemConfig.this, products, PromoItemConfig.this);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(recyclerAdapter);
    }

    private JSONArray getAlternatives() {

        // Stays null if the promo has no "products" array, and that null is what reaches the
        // adapter.
        JSONArray jsonArray = null;

        try {
            jsonArray = currentPromo.getJSONArray("products");
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return jsonArray;
    }

    private void setActivityTitle() {

        Typeface tf = Typeface.createFromAsset(getAssets(), "big-noodle-titling.ttf");
        activityTitle.setText("Elige tus opciones");
        activityTitle.setTypeface(tf);
    }

    private void setupCurrentPromo() {

        String itemString = getIntent().getStringExtra("item");

        try {
            currentPromo = new JSONObject(itemString);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    private void setupPromoName() {

        try {
            promoName.setText(currentPromo.getString("name"));
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    private void setupPriceLabel() {
        priceLabel.setText(getFormattedPrice());
    }

    private String getFormattedPrice() {

        String price = "";

        try {
            // Locale.US forces a dot as the decimal separator. A price of 45 gives "Q.45.00" and
            // 39.5 gives "Q.39.50". If "price" is missing, the label is empty.
            price =  "Q." + String.format(Locale.US, "%.2f", currentPromo.getDouble("price"));
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return price;
    }

    private void setupOrderBtn(){

        makeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareAddPromosRequest();
            }
        });
    }

    private void prepareAddPromosRequest() {

        if (!InternetConnection.isConnected(PromoItemConfig.this)) {

            toast.createToast("No estás conectado a internet.");
        } else {

            SharedPreferencesTools prefs = new SharedPreferencesTools(PromoItemConfig.this);

            String token = prefs.getToken();

            // With no stored token, the anonymous-user dialog is shown instead of sending a
            // request.
            if (token == null) {

                new InvalidTokenAlertDialog(PromoItemConfig.this).alertDialogBuilderAnon();
            } else {

                String apiUrl = StringCollection.Urls.ADD_ITEM_TO_ORDER_API;

                String model = getModel();

                progressDialog.show();

                // Non-cancelable, so the dialog stays until addItemCallback or the catch block in
                // sendAddPromosRequest dismisses it.
                progressDialog.setCancelable(false);

                sendAddPromosRequest(model, apiUrl, token);
            }
        }
    }

    private void sendAddPromosRequest(String model, String apiUrl, String token) {

        try {
            // Only exceptions thrown while starting the request land in the catch block; server
            // and network errors arrive through addItemCallback.
            new PostRequest(PromoItemConfig.this, model, addItemCallback).sendRequest(apiUrl, token);
        } catch (Exception e) {

            e.printStackTrace();

            progressDialog.dismiss();

            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    /**
     * Builds the add-item payload as JSON: type "promotions", amount 1, the promo code, an empty
     * removes list, extras holding "EQ" only when the switch is on, and the selected product
     * codes. For example, with cheese on and two positions chosen, extras has one entry and
     * products has two.
     */
    private String getModel(){

        ProductModel model = new ProductModel();
        SettingsModel settingsModel = new SettingsModel();


        model.type = "promotions";
        model.amount = 1;
        model.code = getPromoCode();

        settingsModel.removes = new ArrayList<String>();
        settingsModel.extras = getExtraCheeseArray();
        settingsModel.products = getProductsArray();

        model.settings = settingsModel;

        return new Gson().toJson(model);
    }

    private ArrayList<String> getExtraCheeseArray() {

        ArrayList<String> arrayList = new ArrayList<String>();

        if (extraQuesoSwitch.isChecked()) {

            // "EQ" is the only extra this screen can send.
            arrayList.add("EQ");
        }

        return arrayList;
    }

    private ArrayList<String> getProductsArray(){

        ArrayList<String> arrayList = new ArrayList<String>();

        // HashMap values come out in no guaranteed order, so the codes may not follow list
        // position. Positions never selected contribute nothing.
        for (String productCode : selectedProducts.values()) {

            arrayList.add(productCode);
        }

        return arrayList;
    }

    private String getPromoCode() {

        String code = "";

        try {
            // Left as an empty string if the promo has no "code".
            code = currentPromo.getString("code");
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return code;
    }

    @Override
    public void productsSelectedInfo(int pos, String code) {

        // Called by the adapter each time a choice is made at a list position.
        selectedProducts.put(pos, code);
    }

    @Override
    public void promoHasPizza(boolean hasPizza) {

        // Promotions without pizza hide the extra-cheese row.
        if (!hasPizza) {

            extraQuesoContainer.setVisibility(View.GONE);
        } else {
            extraQuesoContainer.setVisibility(View.VISIBLE);
        }
    }
}
