/*
 * Shows the cart summary for the current order and lets the user change item quantities, apply a
 * coupon, cancel the order or go on to payment. On creation it GETs the order with the stored
 * token. Each successful response saves the order JSON and the returned token to shared
 * preferences, fills the subtotal, discount and total labels, and rebuilds the list. Tapping + or
 * - edits a per-row map and starts a one-second timer whose finish PUTs the whole item list; the
 * coupon field POSTs its value, and both responses go through the same update handler. The Next
 * button GETs the order again and opens payment only after the address, 2x1 promo and amount-limit
 * checks pass.
 */
package zennovik.dominos.com.dominos.Carretilla;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.Callbacks.SuccessCallback;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogCancelOrder;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Headers.HeaderCarretilla;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Models.CouponModel;
import zennovik.dominos.com.dominos.Models.ProductModel;
import zennovik.dominos.com.dominos.Models.SettingsModel;
import zennovik.dominos.com.dominos.Models.UpdateOrderModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.DeleteRequest;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Services.PutRequest;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;
import zennovik.dominos.com.dominos.UpCell.UpCellPromo;
import zennovik.dominos.com.dominos.UpCell.UpCellRecommended;

import gt.com.dominos.movil.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network responses come back through the CustomCallbackManager instances built in addCallbacks.
 * Those handlers and the click listeners read and write the same fields, mainly progressDialog,
 * countDownTimer, timerStarted and total.
 */
public class CarretillaResumen extends FragmentActivity{
    private Activity context;
    private HeaderCarretilla header;
    private Button btnNext,continueShopping;
    private CustomCallbackManager getFinalOrderCallback,getOrderCallbackManager,updateOrderCallbackManager,deleteCallbackManager,addCouponCallback;
    private ProgressDialog progressDialog;
    private ToastErrors toast;
    private TextView totalLabel,cancelOrderBtn,subtotalLabel,discountLabel;
    private ImageView backBtn;
    /**
     * Order total as last parsed by setTotal, already rounded to two decimals. validatePurchase
     * compares it with the stored minimum and maximum, so it must be refreshed before that check
     * runs; getFinalOrderCallback does this by calling setTotal first.
     */
    private float total;
    private EditText couponEditTxt;

    private SuccessCallback successCallback;
    private View tooltipMessage;

    /**
     * The most recent quantity timer, created by a row's initCountDownTimer. The back,
     * continue-shopping, next, cancel-order and coupon-focus paths cancel it, so any PUT still
     * pending is dropped.
     */
    private CountDownTimer countDownTimer;
    /**
     * True when no quantity timer or update request is pending. A + or - tap starts a new timer
     * only while this is true, and sets it to false at that moment.
     */
    private boolean timerStarted = true;
    /**
     * Static, so every instance of this activity shares it. Only the two GET handlers assign it,
     * and getPizzaSizesAmount reads it for the 2x1 check. The update handler keeps its parsed
     * array in a local variable, so this field holds the items from the last GET.
     */
    private static JSONArray items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // instantiating must run first because every later step uses the views, dialog and toast
        // it sets up. addCallbacks must come before prepareRequest, because the initial GET is
        // given getOrderCallbackManager.
        super.onCreate(savedInstanceState);
        ((DominosApplication)getApplication()).startTracking();
        setContentView(R.layout.carretilla);
        instantiating();
        addCallbacks();
        prepareRequest();
        addOnEditorListener();
        addHeader();
        addClicks();
    }

    /**
     * Binds the layout views and creates the single ProgressDialog and ToastErrors that every
     * request path shows and dismisses.
     */
    private void instantiating(){
        context = this;
        btnNext                     =   (Button)        findViewById(R.id.btnNext);
        cancelOrderBtn              =   (TextView)      findViewById(R.id.cancelOrderBtn);
        couponEditTxt               =   (EditText)      findViewById(R.id.couponEditTxt);
        continueShopping            =   (Button)        findViewById(R.id.continueShopping);
        progressDialog              =   new             ProgressDialog(context);
        totalLabel                  =   (TextView)      findViewById(R.id.totalLabel);
        subtotalLabel               =   (TextView)      findViewById(R.id.subtotalLabel);
        backBtn                     =   (ImageView)     findViewById(R.id.backBtn);
        toast                       =   new             ToastErrors(context);
        discountLabel               =   (TextView)      findViewById(R.id.discountLabel);
        tooltipMessage              =   findViewById(R.id.tooltipMessage);
    }

    /**
     * Creates the response handlers. The four order handlers follow the same steps: dismiss the
     * progress dialog; show a network toast when the request failed with no body; on success store
     * the order and the new token; otherwise read the error code and either reset the token on
     * code 27 or toast the server message.
     */
    private void addCallbacks(){
        getFinalOrderCallback = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isSuccessful, String response) {
                // Dismissed first, so the dialog shown by prepareFinalOrderRequest closes on every
                // outcome, including failures.
                progressDialog.dismiss();
                // A failure with a null body is treated as a network problem, because ErrorParser
                // has nothing to read.
                if(!isSuccessful && response == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else{
                    if(isSuccessful){
                        // The response carries a fresh token. It and the full order JSON replace
                        // the stored values before anything else reads them.
                        String token                                           =       new     JsonParser().getToken(response);
                        new     SharedPreferencesCreator(context).currentOrderCreator(response);
                        new     SharedPreferencesCreator(context).tokenCreator(token);
                        // Reassigns the static items field, so the 2x1 count in validatePurchase
                        // uses this fresh order and not the local edits.
                        items                                                    =       getItemsArray(response);
                        setSubtotal(response);
                        // Must run before validatePurchase, because the amount limits are checked
                        // against the total field that setTotal writes.
                        setTotal(response);
                        setDiscountLabel(response);
                        prepareRecyclerView(items);
                        validatePurchase();
                    }else{
                        int validateInvalidToken =       new ErrorParser(context,response).getSingleErrorCode();
                        // isSuccessful is always false in this branch, so only the error code
                        // decides. On code 27 the stored token is cleared before the dialog is
                        // shown.
                        if(!isSuccessful && validateInvalidToken == 27){
                            new     SharedPreferencesCreator(context).tokenCreator(null);

                            new InvalidTokenAlertDialog(context).alertDialogBuilder();
                        }else{
                            new ErrorParser(context,response).showErrorWhitToast();
                        }
                    }
                }
            }
        };


        // Handles the GET sent from onCreate. It stores the order and fills the labels the same
        // way as the final-order handler, but shows UpCellRecommended with the items instead of
        // validating the purchase.
        getOrderCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isSuccessful, String response) {
                progressDialog.dismiss();
                if(!isSuccessful && response == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else{
                    if(isSuccessful){
                        String token                                      =       new             JsonParser().getToken(response);
                        new                 SharedPreferencesCreator(context).currentOrderCreator(response);
                        new                 SharedPreferencesCreator(context).tokenCreator(token);
                        items                                                    =       getItemsArray(response);
                        setSubtotal(response);
                        setDiscountLabel(response);
                        setTotal(response);
                        prepareRecyclerView(items);
                        // Built only for what its constructor does; the object is not kept.
                        new UpCellRecommended(context,items);
                    }else{
                        int validateInvalidToken =       new ErrorParser(context,response).getSingleErrorCode();
                        if(!isSuccessful && validateInvalidToken == 27){
                            new     SharedPreferencesCreator(context).tokenCreator(null);
                            new InvalidTokenAlertDialog(context).alertDialogBuilder();
                        }else{
                            new ErrorParser(context,response).showErrorWhitToast();
                        }
                    }
                }
            }
        };


        // Handles both the quantity PUT and the coupon POST. It sets timerStarted back to true on
        // every outcome, and that is what lets the next + or - tap start a new timer.
        updateOrderCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isSuccessful, String response) {
                progressDialog.dismiss();
                // The coupon field may still hold the soft keyboard. The keyboard is hidden
                // whenever some view in the window has focus.
                View view = context.getCurrentFocus();
                timerStarted                             =   true;
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if(!isSuccessful && response == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else{
                    if(isSuccessful){
                        String token                                            =       new             JsonParser().getToken(response);
                        new                 SharedPreferencesCreator(context).currentOrderCreator(response);
                        new                 SharedPreferencesCreator(context).tokenCreator(token);
                        // A local variable, so the static items field keeps the array from the
                        // last GET.
                        JSONArray items                                         =       getItemsArray(response);
                        setSubtotal(response);
                        setDiscountLabel(response);
                        setTotal(response);
                        // Only this handler writes the server's coupon back into the field, so it
                        // appears after a coupon or quantity change but not after the initial
                        // load.
                        setCouponEditTxt(response);
                        prepareRecyclerView(items);
                    }else{
                        int validateInvalidToken =       new ErrorParser(context,response).getSingleErrorCode();
                        if(!isSuccessful && validateInvalidToken == 27){
                            new     SharedPreferencesCreator(context).tokenCreator(null);
                            new InvalidTokenAlertDialog(context).alertDialogBuilder();
                        }else{
                            new ErrorParser(context,response).showErrorWhitToast();
                        }
                    }
                }
            }
        };

        // Handles the DELETE sent after the user confirms the cancellation. On success it stores
        // the returned token, calls resumeOrderNeverShowed, clears the stored current order and
        // closes this screen.
        deleteCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isSuccessful, String response) {
                progressDialog.dismiss();
                if(!isSuccessful && response == null){
                    new ToastErrors(context).createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else{
                    if(isSuccessful){
                        String token                                            =       new             JsonParser().getToken(response);
                        new                 SharedPreferencesCreator(context).tokenCreator(token);
                        new                 SharedPreferencesCreator(context).resumeOrderNeverShowed();
                        new                 SharedPreferencesCreator(context).currentOrderCreator(null);
                        finish();
                    }else{
                        int errorCode                               =   new     ErrorParser(context,response).getSingleErrorCode();
                        // Unlike the other handlers, code 27 here shows the dialog without
                        // clearing the stored token.
                        if(errorCode == 27){
                            new InvalidTokenAlertDialog(context).alertDialogBuilder();
                        }else{
                            new ErrorParser(context,response).showErrorWhitToast();
                        }
                    }
                }
            }
        };

        // Passed to DialogCancelOrder. When it fires, any pending quantity timer is cancelled
        // first, so no PUT follows the cancel request.
        successCallback = new SuccessCallback() {
            @Override
            public void responseReceived(boolean hasNotifiedLogin) {
                if(countDownTimer!=null)
                    countDownTimer.cancel();
                prepareCancelOrderRequest();
            }
        };

        addCouponCallback = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isSuccessful, String response) {
            }
        };

    }

    /**
     * Checks the four 2x1 promotions in a fixed order: personal, mediana, grande, then dominator.
     * The first one that is active and has an odd pizza count shows an UpCellPromo and returns
     * false, and the later sizes are not checked. It returns true only when none applies. Example:
     * the personal promo is on with 3 personal pizzas, so the result is false and the personal
     * message shows, even if grande would also match.
     */
    private boolean isValidOrderBecauseOfPizzaPromo(){
        boolean                       isValid                                 =   false;
        String                         promo;
        boolean                         applyPromoToPersonalPizza           =   isItValidToShowUpCell("today2x1Personal","personal");

        if(applyPromoToPersonalPizza){
            promo = "¡No olvides que hoy es 2x1, escoge otra pizza personal!";
            new UpCellPromo(context,promo);
        }else{
            boolean applyPromoToMediumPizza = isItValidToShowUpCell("today2x1Mediana","mediana");
            if(applyPromoToMediumPizza){
                promo = "¡No olvides que hoy es 2x1, escoge otra pizza mediana!";
                new UpCellPromo(context,promo);
            }else{
                boolean applyPromoToBigPizza = isItValidToShowUpCell("today2x1Grande","grande");
                if(applyPromoToBigPizza){
                    promo = "¡No olvides que hoy es 2x1, escoge otra pizza grande!";
                    new UpCellPromo(context,promo);
                }else{
                    boolean applyPromoToDominatorPizza = isItValidToShowUpCell("today2x1Dominator","dominator");
                    if(applyPromoToDominatorPizza){
                        promo = "¡No olvides que hoy es 2x1, escoge otra pizza dominator!";
                        new UpCellPromo(context,promo);
                    }else{
                        isValid             =           true;
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Returns true when the flag stored under promoToInspect is set and the order holds an odd
     * number of pizzas of pizzaSize. Example: today2x1Mediana is true and there are 3 medianas, so
     * 3 % 2 = 1 and the result is true; 0 or 2 medianas give false. When the flag is off, the
     * items are never counted.
     */
    private boolean                         isItValidToShowUpCell(String promoToInspect,String pizzaSize){
        boolean                             isValid                 =       false;
        boolean                             isPromoAvailable =     new         SharedPreferencesTools(context).getSharedPrefsBoolean(promoToInspect);
        int                                 pizzasInCurrentOrder;

        /*
         * Getting if its valid or not to show upsell of promotion
         * */

        if(isPromoAvailable){
            pizzasInCurrentOrder                                =           getPizzaSizesAmount(pizzaSize);
            if(pizzasInCurrentOrder%2 !=0){
                isValid                                         =           true;
            }
        }
        return isValid;
    }


    /**
     * Counts pizza units, not rows. Each row whose lower-cased size equals sizeToSearch adds one,
     * plus getPizzasAmount more, so sizeToSearch must already be lower case. Example: two
     * "Mediana" rows with amounts 2 and 1 add 1+1 and 1+0, giving 3. A row without a size is
     * skipped by the catch.
     */
    private static int                      getPizzaSizesAmount(String sizeToSearch){
        ArrayList<String>                   pizzasFounded               =       new         ArrayList<>();
        JSONObject                          pizzaObject;

        /*
         * Getting the cuantity of a type of pizza in current order
         * */
        for(int i=0;i<items.length();i++){
            try{
                pizzaObject                             =       items.getJSONObject(i);
                if(pizzaObject.getString("size").toLowerCase().equals(sizeToSearch)){
                    // The list serves only as a counter; its size is the result.
                    pizzasFounded.add("ok");
                    for(int j=0;j<getPizzasAmount(pizzaObject);j++){
                        pizzasFounded.add("ok");
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return pizzasFounded.size();
    }

    /**
     * Returns the row's amount minus one, because getPizzaSizesAmount already counted the row
     * once. A missing amount gives 0 and an amount of 0 gives -1; either way the row counts as a
     * single pizza.
     */
    private static int                      getPizzasAmount(JSONObject jsonObject){
        int                                 amount      =   0;
        try {
            amount              =           jsonObject.getInt("amount")-1;
        }catch (JSONException e){
            e.printStackTrace();
        }

        return amount;
    }

    /**
     * Checks connectivity and the stored token before sending the DELETE. A null token shows
     * alertDialogBuilder, not the anonymous variant that the other prepare methods use.
     */
    private void prepareCancelOrderRequest(){
        boolean                         isInternetAvailable             =       InternetConnection.isConnected(context);
        if(!isInternetAvailable)
        {
            new ToastErrors(context).createToast("No estás conectado a internet.");
        }else{
            String                          token                       =       new             SharedPreferencesTools(context).getToken();
            if(token == null){
                new InvalidTokenAlertDialog(context).alertDialogBuilder();
            }else{
                String                          apiUrl                      =       StringCollection.Urls.GET_ORDER_API;
                progressDialog.show();
                // Made non-cancelable, so only a response handler or an exception path can close
                // it.
                progressDialog.setCancelable(false);
                sendRequest(apiUrl,token);
            }
        }
    }


    /**
     * Sends a DELETE with no body to the order URL. If building or sending the request throws, the
     * dialog is dismissed here, because no response will arrive to dismiss it.
     */
    private void sendRequest(String apiUrl,String token){
        try{
            new         DeleteRequest(context,null,deleteCallbackManager).sendRequest(apiUrl,token);
        }catch (Exception e){
            progressDialog.dismiss();
            new ToastErrors(context).createToast("Algo salió mal, inténtalo más tarde");
            e.printStackTrace();
        }
    }

    /**
     * The keyboard action only clears focus and hides the keyboard. Clearing focus then triggers
     * the focus listener below, which sends the coupon, so Enter, Done and tapping elsewhere all
     * lead to the same request.
     */
    private void addOnEditorListener(){
        couponEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Evaluated as (a non-null Enter key event) or (the Done action), because && binds
                // tighter than ||. Returning false lets the system still run its default handling
                // of the action.
                if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)||actionId== EditorInfo.IME_ACTION_DONE) {

                    couponEditTxt.clearFocus();
                    InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(couponEditTxt.getWindowToken(), 0);
                }
                return false;
            }
        });
        //Adding listener focus edit Text
        couponEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // The tooltip appears only while the field has focus, with a 700 ms bounce
                    // from the YoYo animation library.
                    tooltipMessage.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.BounceIn)
                            .duration(700)
                            .playOn(tooltipMessage);
                }else{
                    tooltipMessage.setVisibility(View.GONE);
                    if(countDownTimer != null){
                        countDownTimer.cancel();
                        timerStarted                             =   true;
                    }
                    // The coupon is sent whenever the field loses focus. Any pending quantity
                    // timer is cancelled first, so its PUT does not go out alongside the coupon
                    // POST, and the quantity buttons are re-armed.
                    prepareAddCouponRequest();
                }
            }
        });
    }

    /**
     * When the field is empty, getCouponModel returns null, so no dialog is shown and nothing is
     * sent. The POST reuses updateOrderCallbackManager, so its response refreshes the labels, the
     * list and the coupon text the same way a quantity change does.
     */
    private void prepareAddCouponRequest(){
        boolean                         isInternetAvailable             =       InternetConnection.isConnected(context);
        if(!isInternetAvailable)
        {
            toast.createToast("No estás conectado a internet.");
        }else{
            String                         token                          =       new             SharedPreferencesTools(context).getToken();
            if(token == null){
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            }else{
                String                         apiUrl                  =       StringCollection.Urls.ADD_COUPON_TO_ORDER;
                String                  model                  =       getCouponModel();

                if(model != null){
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    sendCouponRequest(model,apiUrl,token);
                }
            }
        }
    }

    /**
     * Returns null for an empty field. Otherwise it returns the Gson JSON of a CouponModel whose
     * coupon is the text parsed as a long, so the coupon goes out as a number, not a string; for
     * example "1234" becomes 1234.
     */
    private String                          getCouponModel(){
        EditTextValidationCollection    editTextValidationCollection    =       new     EditTextValidationCollection();
        String                          model                           =       null;
        CouponModel                     couponModel;
        Gson                            gson;
        if(!editTextValidationCollection.checkEditTextEmptiness(couponEditTxt)){
            couponModel                         =       new         CouponModel();
            couponModel.coupon                  =       Long.parseLong(couponEditTxt.getText().toString());

            gson                                =       new         Gson();
            model                               =       gson.toJson(couponModel);
        }
        return model;
    }

    /**
     * If the POST throws, the dialog is dismissed and a generic toast is shown, because the update
     * handler will not run.
     */
    private void                            sendCouponRequest(String model,String apiUrl,String token){
        try{
            new PostRequest(context,model,updateOrderCallbackManager).sendRequest(apiUrl,token);
        }catch (Exception e){
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    /**
     * The initial load from onCreate. Without a network it only shows a toast, so the list stays
     * empty until a later action fetches the order.
     */
    private void prepareRequest(){
        boolean isInternetAvailable = InternetConnection.isConnected(context);
        if(!isInternetAvailable){
            toast.createToast("No estás conectado a internet.");
        }else{
            String                             token                       =       new             SharedPreferencesTools(context).getToken();
            if(token == null){
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            }else{
                String                             apiUrl                      =       StringCollection.Urls.GET_ORDER_API;
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendGetOrderRequest(apiUrl,token);
            }
        }
    }

    /**
     * Called from a row timer's onFinish with the JSON built by getUpdateOrderModel. It keeps the
     * same connectivity and token checks as the other prepare methods, and each branch that sends
     * nothing re-arms the timer flag itself.
     */
    private void prepareUpdateOrderRequest(String model){
        boolean isInternetAvailable = InternetConnection.isConnected(context);
        if(!isInternetAvailable){
            // No response will come to re-arm the quantity timer, so it is re-armed here.
            timerStarted                             =   true;
            toast.createToast("No estás conectado a internet.");
        }else{
            String                             token                       =       new             SharedPreferencesTools(context).getToken();
            if(token == null){
                timerStarted                             =   true;
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            }else{
                String                             apiUrl                      =       StringCollection.Urls.UPDATE_ORDER;
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendUpdateOrderRequest(model,apiUrl,token);
            }
        }
    }

    /**
     * Sends the full item list with PUT. On an exception the flag and the dialog are reset here,
     * with no toast.
     */
    private void sendUpdateOrderRequest(String model,String apiUrl,String token){
        try{
            new PutRequest(context,model,updateOrderCallbackManager).sendRequest(apiUrl,token);
        }catch (Exception e){
            timerStarted                             =   true;
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * On an exception only the dialog is dismissed; no message is shown.
     */
    private void sendGetOrderRequest(String apiUrl,String token){
        try{
            new GetRequest(context,null,getOrderCallbackManager).sendRequest(apiUrl,token);
        }catch (Exception e){
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }


    /**
     * Reads order.items from the response. It returns null when the text does not parse or either
     * key is missing, and that null is passed on to prepareRecyclerView unchanged.
     */
    private JSONArray getItemsArray(String response){
        JSONArray                           jsonArray;
        try {
            JSONObject jsonObject                                   =       new JSONObject(response);
            jsonArray                                               =       jsonObject.getJSONObject("order").getJSONArray("items");
        }catch (JSONException e){
            jsonArray = null;
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Formats order.subtotal to two decimals with Locale.US, so the separator is always a dot; for
     * example 57.5 becomes "SUBTOTAL: Q.57.50". On a parse error the label keeps its previous
     * text.
     */
    private void setSubtotal(String response){
        String                             subtotal;
        try{
            JSONObject jsonObject = new JSONObject(response);
            subtotal                   =   String.format(Locale.US,"%.2f",jsonObject.getJSONObject("order").getDouble("subtotal"));
            subtotal                   =    "SUBTOTAL: Q."+subtotal;
            subtotalLabel.setText(subtotal);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Rounds order.total to two decimals, stores that rounded value in the total field and shows
     * it. Locale.US matters here, because Float.parseFloat needs a dot, which a comma-decimal
     * default locale would not produce. Example: 123.456 formats as "123.46", giving total 123.46f
     * and "TOTAL: Q.123.46".
     */
    private void setTotal(String response){
        String           total;
        try{
            JSONObject jsonObject = new JSONObject(response);
            total                   =   String.format(Locale.US,"%.2f",jsonObject.getJSONObject("order").getDouble("total"));
            this.total              =   Float.parseFloat(total);
            total                   =   "TOTAL: Q."+total;
            totalLabel.setText(total);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the same two-decimal Locale.US format for order.discount. If the key is missing, the
     * label keeps its previous text.
     */
    private void setDiscountLabel(String response){
        String discount;
        try{
            JSONObject jsonObject                       =       new JSONObject(response);
            discount                                    =           String.format(Locale.US,"%.2f",jsonObject.getJSONObject("order").getDouble("discount"));
            discount                                    =           "Descuento: Q."+discount;
            discountLabel.setText(discount);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes order.coupon into the field only when it is non-empty, so an order without a coupon
     * leaves whatever the user typed in place.
     */
    private void setCouponEditTxt(String response){
        try{
            JSONObject                      jsonObject          =           new     JSONObject(response);
            String                          coupon              =           jsonObject.getJSONObject("order").getString("coupon");
            if(coupon != null && !coupon.isEmpty()){
                couponEditTxt.setText(coupon);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter on each response, and with it a new empty amounts map. Local quantity
     * edits are therefore replaced by the server's amounts every time the order is reloaded. The
     * layout manager and animator are set again each time.
     */
    private void prepareRecyclerView(JSONArray jsonArray){
        RVAdapterResumenCarretilla                  rvAdapterResumenCarretilla      =       new             RVAdapterResumenCarretilla(jsonArray);
        RecyclerView recyclerViewCarretilla         =       (RecyclerView)                  findViewById(R.id.recyclerViewCarretilla);
        LinearLayoutManager                         linearLayoutManager             =       new                     LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);

        recyclerViewCarretilla.setLayoutManager(linearLayoutManager);
        recyclerViewCarretilla.setHasFixedSize(true);
        recyclerViewCarretilla.setItemAnimator(new DefaultItemAnimator());
        recyclerViewCarretilla.setAdapter(rvAdapterResumenCarretilla);
    }

    /**
     * Shows one row per item of the order JSON. The quantities the user edits are kept in amounts,
     * keyed by adapter position and stored as text, until a timer sends them.
     */
    private class RVAdapterResumenCarretilla extends RecyclerView.Adapter<RVAdapterResumenCarretilla.ResumenViewHolder>{
        JSONArray                            orderedItemsArray;
        HashMap<Integer,String>                amounts;

        RVAdapterResumenCarretilla(JSONArray orderedItemsArray){
            this.orderedItemsArray              =               orderedItemsArray;
            this.amounts                        =               new     HashMap<>();
        }

        //Crea la vista de cada elemento que será renderizado por el recyclerview
        @Override
        public ResumenViewHolder onCreateViewHolder(ViewGroup viewGroup, int position){
            // Inflated against the parent without attaching it, as RecyclerView requires. The new
            // holder wires its + and - clicks once, in its constructor.
            View                v               =   LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.carretilla_resumen_item,viewGroup,false);
            ResumenViewHolder   pvh             =   new ResumenViewHolder(v);
            return pvh;
        }

        //Adding the text to the table items
        @Override
        public void onBindViewHolder(ResumenViewHolder resumenViewHolder, int position){
            // The row title is the item name followed by its product names. For example, name
            // "Combo" with products "A" and "B" gives "Combo, A, B".
            String               itemsNames                  =   getItemName(position) + getProducts(position);
            resumenViewHolder.nombreItemComprado.setText(itemsNames);
            String               itemTotal                   =   "Q."+getItemTotal(position);
            // Seeds the map with the server quantity before any click; getText reads the same
            // quantity for a row that was never bound.
            amounts.put(position,getItemAmount(position));
            resumenViewHolder.itemTotal.setText(itemTotal);
            resumenViewHolder.itemAmountLabel.setText(getItemAmount(position));
        }

        //Number of items in the order
        @Override
        public int getItemCount(){
            // A null items array from getItemsArray reaches this method as orderedItemsArray.
            return orderedItemsArray.length();
        }

        /**
         * Returns the item JSONObject, or an empty string when the position cannot be read.
         * getUpdateOrderModel turns that string into a JSONException and leaves the item out.
         */
        public Object                               getItem(int position){
            Object                                  item;
            try {
                item                            =   orderedItemsArray.getJSONObject(position);
            }catch (JSONException e){
                item                            =   "";
                e.printStackTrace();
            }

            return item;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Reads the item's integer id, or returns 0 when it is missing or not a number.
         */
        @Override
        public long                            getItemId(int position){
            long                                   id;
            try{
                JSONObject                              jsonObject              =       orderedItemsArray.getJSONObject(position);
                id                                      =       jsonObject.getInt("id");
            }catch (JSONException e)        {
                id                                      =   0;
                e.printStackTrace();
            }
            return id;
        }

        /**
         * Returns an empty string when the name is missing, so the title then starts with the
         * product list.
         */
        private String                          getItemName(int position){
            String                           name;
            try{
                JSONObject                              jsonObject              =       orderedItemsArray.getJSONObject(position);
                name                                    =       jsonObject.getString("name");
            }catch (JSONException e){
                e.printStackTrace();
                name                                    =   "";
            }
            return name;
        }

        /**
         * Joins the names of the item's products with a leading ", " so they can be appended to
         * the name. An item with no products, or with an unreadable product, adds nothing.
         */
        private String                          getProducts(int position){
            String                              products;
            try{
                JSONArray                           productsArray               =       orderedItemsArray.getJSONObject(position).getJSONArray("products");
                ArrayList<String>                       productsName                =       new     ArrayList<>();
                for(int i=0; i<productsArray.length();i++){
                    productsName.add(productsArray.getJSONObject(i).getString("name"));
                }
                if(productsName.size() > 0){
                    products                            =       ", "+TextUtils.join(", ",productsName);
                }else{
                    products                            =       "";
                }
            }catch (JSONException e){
                e.printStackTrace();
                products                                 =       "";
            }
            return products;
        }

        /**
         * The line total with two decimals in Locale.US. When it is missing the result is empty,
         * and the row shows just "Q.".
         */
        private String                          getItemTotal(int position){
            String                           total;
            try{
                JSONObject                              jsonObject              =       orderedItemsArray.getJSONObject(position);
                total                                   =       String.format(Locale.US,"%.2f",jsonObject.getDouble("total"));
            }catch (JSONException e){
                e.printStackTrace();
                total                                   =   "";
            }
            return total;
        }

        /**
         * Returned as a string because both the label and the amounts map hold text. The result is
         * empty when the amount is missing.
         */
        private String                          getItemAmount(int position){
            String                              amount;
            try{
                JSONObject                              jsonObject              =       orderedItemsArray.getJSONObject(position);
                amount                                  =       ""+jsonObject.getInt("amount");
            }catch (JSONException e){
                e.printStackTrace();
                amount                                  =   "";
            }
            return amount;
        }

        //Clase que hereda la clase ViewHolder para realizar un supercalss del objeto
        //Los objectos de los views que tendremos en el formulario se pasarán por el constructuor y se definen como variables
        class ResumenViewHolder extends RecyclerView.ViewHolder{
            /**
             * The + and - listeners use getLayoutPosition, so a recycled holder updates the entry
             * for the row it currently shows.
             */
            TextView                                nombreItemComprado,itemTotal,itemAmountLabel;
            ImageView                               subtractBtn,additionBtn;
            LinearLayout                            container;

            ResumenViewHolder(View itemView){
                super(itemView);
                nombreItemComprado              =       (TextView)      itemView.findViewById(R.id.nombreItemComprado);
                itemTotal                       =       (TextView)      itemView.findViewById(R.id.itemTotal);
                container                       =       (LinearLayout)  itemView.findViewById(R.id.itemCarretillaContainer);
                itemAmountLabel                 =       (TextView)      itemView.findViewById(R.id.itemAmountLabel);
                subtractBtn                     =       (ImageView)     itemView.findViewById(R.id.subtractBtn);
                additionBtn                     =       (ImageView)     itemView.findViewById(R.id.additionBtn);
                addClicks();
            }

            /**
             * Both buttons change the count right away, but only a tap made while timerStarted is
             * true creates a timer.
             */
            private void                            addClicks(){
                subtractBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subtraction();
                        // The flag goes back to true when the update response arrives, or when the
                        // update is not sent, so at most one timer or update is pending at a time.
                        if(timerStarted){
                            timerStarted                             =   false;
                            initCountDownTimer();
                        }
                    }
                });

                additionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addition();
                        if(timerStarted){
                            timerStarted                             =   false;
                            initCountDownTimer();
                        }
                    }
                });
            }

            /**
             * Reads the current value from the label, not from the map. Above zero it decrements
             * both the label and the map. At zero or below it stores "0" and leaves the label
             * unchanged, so a negative count is never sent. Example: a label of 1 becomes 0, and
             * the next update sends amount 0.
             */
            private void                            subtraction(){
                String                      amount                  =       itemAmountLabel.getText().toString();
                int                         sub                     =       Integer.parseInt(amount);
                if(sub <= 0){
                    amounts.put(getLayoutPosition(),"0");
                }else{
                    sub--;
                    amount                              =       ""+sub;
                    amounts.put(getLayoutPosition(),amount);
                    itemAmountLabel.setText(amount);
                }
            }

            /**
             * Increments the label value with no upper bound and records it under the row's layout
             * position; for example 2 becomes 3.
             */
            private void                            addition(){
                String                              amount                              =   itemAmountLabel.getText().toString();
                int                                 sub                                 =   Integer.parseInt(amount);
                sub++;
                amount                                      =       ""+sub;
                amounts.put(getLayoutPosition(),amount);
                itemAmountLabel.setText(amount);
            }


            /**
             * A one-second timer with no work on each tick. Only the first tap starts it; later
             * taps within that second just update the map, and onFinish sends all of them in one
             * PUT. Example: three + taps within a second produce one update carrying the final
             * amount. The timer is stored in the activity field so other handlers can cancel it.
             */
            private void                            initCountDownTimer(){
                countDownTimer                  =   new CountDownTimer(1000, 1000) {

                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish(){
                        String                          model               =             getUpdateOrderModel(orderedItemsArray);
                        prepareUpdateOrderRequest(model);
                    }
                };
                countDownTimer.start();
            }

            /**
             * Rebuilds the whole order rather than a single change: one ProductModel per item,
             * with its type, code, current amount from getText, remove strings, and the codes of
             * its extras and products. An item missing any of these keys is left out of the
             * request, because adding it is the last step inside the try.
             */
            private String                              getUpdateOrderModel(JSONArray array){
                UpdateOrderModel                           updateOrderModel            =   new UpdateOrderModel();
                updateOrderModel.items                                                 =   new     ArrayList<>();
                SettingsModel                       settingsModelOutsideProducts    =   new     SettingsModel();
                settingsModelOutsideProducts.removes                                     =   new     ArrayList<>();
                settingsModelOutsideProducts.extras                                      =   new     ArrayList<>();
                settingsModelOutsideProducts.products                                    =   new     ArrayList<>();

                for(int i=0;i<array.length();i++){
                    ProductModel productModel                                           =   new ProductModel();
                    productModel.settings                                                =   new         SettingsModel();
                    productModel.settings.extras                                      =   new     ArrayList<>();
                    productModel.settings.products                                    =   new     ArrayList<>();
                    productModel.settings.removes                                      =   new     ArrayList<>();
                    try{
                        String                              json                    =       getItem(i).toString();
                        JSONObject                          jsonObject              =       new JSONObject(json);
                        productModel.type                                           =       jsonObject.getString("type");
                        productModel.code                                           =       jsonObject.getString("code");
                        // Uses the edited amount when the row has one, otherwise the server
                        // amount, through getText.
                        productModel.amount                                         =       getText(i);
                        JSONArray                           removes                 =       jsonObject.getJSONArray("removes");
                        for(int j=0;j<removes.length();j++){
                            productModel.settings.removes.add(removes.getString(j));
                        }

                        JSONArray                           extras                  =       jsonObject.getJSONArray("extras");
                        for(int j=0;j<extras.length();j++){
                            productModel.settings.extras.add(extras.getJSONObject(j).getString("code"));
                        }

                        JSONArray                           products                =   jsonObject.getJSONArray("products");
                        for(int j=0;j<products.length();j++){
                            productModel.settings.products.add(products.getJSONObject(j).getString("code"));
                        }
                        // Reached only when every key above was read, so a partly parsed item is
                        // never added.
                        updateOrderModel.items.add(productModel);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                Gson                                gson                        =   new     Gson();
                String                              model                       =   gson.toJson(updateOrderModel);
                return    model;
            }

            /**
             * Returns 0 when the stored or server text is not a number, including an empty string.
             */
            private int                                 getText(int position){
                int                                 amount;
                try{
                    // Amounts are stored as strings keyed by adapter position. A row never bound
                    // (scrolled out of sight) has no entry and keeps its server amount.
                    amount                          =       Integer.parseInt(amounts.containsKey(position) ? amounts.get(position) : getItemAmount(position));
                }catch (Exception e){
                    amount                          =   0;
                    e.printStackTrace();
                }
                return amount;
            }

        }

    }

    /**
     * The header is given this activity and the screen title; the instance is kept in header.
     */
    private void addHeader(){
        header = new HeaderCarretilla(CarretillaResumen.this,"Resumen de Orden");
    }

    /**
     * Wires the four screen buttons. Back, continue shopping and next cancel any pending quantity
     * timer, so edits made in its last second are not sent.
     */
    private void addClicks(){
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cancelled timer sends nothing, so the quantity buttons are re-armed here.
                if(countDownTimer != null){
                    countDownTimer.cancel();
                    timerStarted                             =   true;
                }
                prepareFinalOrderRequest();
            }
        });

        // Cancels the timer and closes the screen; timerStarted is not changed on this path.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(countDownTimer != null){
                    countDownTimer.cancel();
                }
                finish();
            }
        });

        continueShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(countDownTimer != null){
                    countDownTimer.cancel();
                }
                // CLEAR_TASK combined with NEW_TASK starts Menu as the root of a fresh task,
                // removing the activities below it; the explicit finish also closes this one.
                Intent intent                               =       new                 Intent(context,Menu.class);
                int                                      flags                           =       Intent.FLAG_ACTIVITY_CLEAR_TASK;
                flags                                       |=      Intent.FLAG_ACTIVITY_NEW_TASK;
                intent.setFlags(flags);
                startActivity(intent);
                context.finish();
            }
        });

        cancelOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets successCallback, which sends the DELETE through
                // prepareCancelOrderRequest.
                new DialogCancelOrder(context,successCallback);
            }
        });
    }

    /**
     * Fetches the order again before checkout, so the promo and amount checks run on the server's
     * current items and total rather than on local edits that were not sent.
     */
    private void prepareFinalOrderRequest(){
        boolean                         isInternetAvailable             =       InternetConnection.isConnected(context);
        if(!isInternetAvailable)
        {
            toast.createToast("No estás conectado a internet.");
        }else{
            String                             token                       =       new             SharedPreferencesTools(context).getToken();
            if(token == null){
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            }else{
                String apiUrl = StringCollection.Urls.GET_ORDER_API;
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendGetFinalOrderRequest(apiUrl,token);
            }
        }
    }

    /**
     * If sending throws, the dialog is dismissed and a generic toast is shown, and
     * validatePurchase does not run.
     */
    private void sendGetFinalOrderRequest(String apiUrl,String token){
        try {
            new         GetRequest(context,null,getFinalOrderCallback).sendRequest(apiUrl,token);
        }catch (Exception e){
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    /**
     * Runs the checkout conditions in this order: at least one address with status ok, no 2x1
     * upsell pending, total not below orderAmountMinimum, and total not above orderAmountMaximum.
     * Only when all pass is the timer cancelled and CarretillaPago started, with this screen left
     * on the back stack. Example: a total of 45.00 with a minimum of 50 shows "El monto mínimo de
     * compra es de Q.50" and stops there.
     */
    private void        validatePurchase(){
        if(!approvedAddressExist()){
            toast.createToast("Por favor asocia a tu cuenta alguna dirección para confirmar tu orden.");
        }else{
            if(isValidOrderBecauseOfPizzaPromo()){
                // The limits are read from shared preferences as ints and compared with the float
                // total, so a total of exactly 50.00 against a minimum of 50 passes.
                int                 minAmount                       =   new SharedPreferencesTools(context).getSharedPrefsInt("orderAmountMinimum");
                String              alertMessage;

                if(total < minAmount){
                    alertMessage                        =           "El monto mínimo de compra es de Q."+minAmount;
                    toast.createToast(alertMessage);
                }else{
                    int                 maxAmount                   =   new SharedPreferencesTools(context).getSharedPrefsInt("orderAmountMaximum");
                    if(total > maxAmount){
                        alertMessage                    =           "El monto máximo de compra es de Q."+maxAmount;
                        toast.createToast(alertMessage);
                    }else{
                        // Cancelled here as well, so no quantity PUT fires while the payment
                        // screen is open.
                        if(countDownTimer != null){
                            countDownTimer.cancel();
                        }
                        Intent intent                   =       new             Intent(context,CarretillaPago.class);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Parses the stored address list and returns true when at least one entry has status ok, in
     * any letter case. Example: statuses "pending" and "OK" give true; an empty array gives false.
     */
    private boolean approvedAddressExist(){
        boolean                                     exist                       =   false;
        String                                      approvedAddresses           =   new     SharedPreferencesTools(context).getAddress();
        ArrayList<Object>                           addressObjectArrayList      =   new     ArrayList<>();
        String                                      addressStatus;
        JSONArray                                   addressArray                =   new JsonParser().getArrayFromString(approvedAddresses);

        if(addressArray.length() != 0){
            for(int i=0;i<addressArray.length();i++){
                addressStatus                                             =   getAddressStatus(addressArray,i);
                if(isValidAddress(addressStatus)){
                    try {
                        addressObjectArrayList.add(addressArray.getJSONObject(i));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            if(addressObjectArrayList.size() != 0){
                exist                           =   true;
            }
        }
        return exist;
    }

    /**
     * Lower-cases before comparing, so "OK", "Ok" and "ok" all pass, while the empty string from
     * getAddressStatus fails.
     */
    private boolean                             isValidAddress(String status){
        boolean                                 isValid;
        status                                          =   status.toLowerCase();
        isValid                                         =   status.equals("ok");
        return isValid;
    }

    /**
     * Returns an empty string for an entry that is not an object or has no status, and
     * isValidAddress rejects that.
     */
    private String getAddressStatus(JSONArray addressArray,int i){
        String addressStatus;
        try {
            JSONObject jsonObject                                       =   addressArray.getJSONObject(i);
            addressStatus                                               =   jsonObject.getString("status");
        }catch (JSONException e){
            addressStatus = "";
            e.printStackTrace();
        }
        return addressStatus;
    }

    /**
     * Cancels the quantity timer after the default back handling, so a pending PUT does not go out
     * once the user leaves; finish is also called directly.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(countDownTimer != null){
            countDownTimer.cancel();
        }

        finish();
    }
}
