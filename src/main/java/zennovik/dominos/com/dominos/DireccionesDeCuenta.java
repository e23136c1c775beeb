/*
 * Fetches the account's addresses from a GET endpoint, lists them, lets the user select rows by
 * tapping, and posts the selected ids to an add-address endpoint. onCreate sets up the views,
 * builds the POST callback, attaches the button listeners and then starts the GET at once. The
 * activity itself receives the GET reply through responseReceived, while addAddressCallback
 * receives the POST reply. The tap handler fills selectedAddressList and getAddressModel reads it
 * to build the request body. After a successful post or a skip, the "previousActivity" extra
 * decides the next screen: the value 1 opens Menu, and any other value finishes or opens MiCuenta.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.JsonAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.MiCuenta.MiCuenta;
import zennovik.dominos.com.dominos.Models.AddAddressModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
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

/**
 * Implementing CustomCallbackManager lets this activity be passed as the callback of the GET
 * request in sendRequest.
 */
public class DireccionesDeCuenta extends ListActivity implements CustomCallbackManager{

    Button btnAddAddress;
    TextView skipBtn, noAddressLabel;
    LinearLayout container;
    Activity context;
    ToastErrors toast;
    SharedPreferences userInfo;
    ProgressDialog progressDialog;
    ListView addressList;
    JsonAdapter jsonAdapter;
    /**
     * Holds the adapter row ids, cast to int, of the rows currently shown as selected, in the
     * order they were tapped.
     */
    ArrayList<Integer> selectedAddressList;
    InternetConnection internetConnection;
    CustomCallbackManager addAddressCallback;
    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DominosApplication) getApplication()).startTracking();

        setContentView(R.layout.asociar_direcciones);

        // instantiate must run first because every later step reads the fields it assigns, and the
        // POST callback is built before any button can trigger a post.
        instantiate();
        setAddAddressCallback();
        addBtnAction();
        prepareRequest();

    }

    private void instantiate(){
        context = this;
        btnAddAddress = (Button) findViewById(R.id.btnAddAddress);
        skipBtn = (TextView) findViewById(R.id.skipBtn);
        toast = new ToastErrors(this);
        userInfo = getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);
        addressList = (ListView) findViewById(android.R.id.list);
        noAddressLabel = (TextView) findViewById(R.id.noAddressLabel);
        container = (LinearLayout) findViewById(R.id.container);
        selectedAddressList = new ArrayList<>();
        gson = new Gson();
    }

    /**
     * Called only when the GET returns a non-empty address array; a tapped row's current
     * background colour decides whether the tap selects or deselects it.
     */
    private void prepareRecycleView(JSONArray addressListArray){
        jsonAdapter = new JsonAdapter(this, addressListArray);
        addressList.setAdapter(jsonAdapter);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row's background color tells whether it is currently selected
                Drawable background = view.getBackground();
                // The cast requires each row's background to be a plain ColorDrawable, so rows
                // must set a solid background colour.
                int colorView = ((ColorDrawable) background).getColor();
                if(colorView != ContextCompat.getColor(context, R.color.azulDominos)){
                    showSelectedAddressStyle(view);
                    // A row becomes selected when its background is any colour other than
                    // azulDominos, including the initial white.
                    setAddressToList(id);
                }else{
                    showUnselectedAddressStyle(view);
                    removeAddressFromList(id);
                }
            }
        });
    }

    /**
     * Marks a row as selected by painting the row and its divider azulDominos and turning the text
     * white; this colour is what the click handler checks on the next tap.
     */
    private void showSelectedAddressStyle(View view){
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.azulDominos));
        TextView description = ((TextView) view.findViewById(R.id.directionTxt));
        View dividingLine = view.findViewById(R.id.dividingLine);

        dividingLine.setBackgroundColor(ContextCompat.getColor(context, R.color.azulDominos));
        description.setTextColor(ContextCompat.getColor(context, R.color.blanco));
    }

    private void setAddressToList(long id){
        // The long id is narrowed to int, so only ids that fit in an int keep their value.
        selectedAddressList.add((int) id);
    }

    private void removeAddressFromList(long id){
        for(int i = 0; i < selectedAddressList.size(); i++){
            // get(i) unboxes the Integer, so the comparison is by value, not by object identity.
            if(selectedAddressList.get(i) == (int) id){
                selectedAddressList.remove(i);
            }
        }
    }

    /**
     * Restores the unselected look: white row, grey divider and blue text, which makes the next
     * tap select the row again.
     */
    private void showUnselectedAddressStyle(View view){
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.blanco));
        TextView description = ((TextView) view.findViewById(R.id.directionTxt));

        View dividingLine = view.findViewById(R.id.dividingLine);
        dividingLine.setBackgroundColor(ContextCompat.getColor(context, R.color.grisLineaDivisoria));
        description.setTextColor(ContextCompat.getColor(context, R.color.azulTexto));

    }

    /**
     * Handles the POST reply. A null response counts as a network failure. On success the returned
     * address array is stored in preferences before navigating away.
     */
    private void setAddAddressCallback(){
        addAddressCallback = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean success, String response) {
                progressDialog.dismiss();
                if(response == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else{
                    if(success){
                        toast.createToast("Direcciones sincronizadas exitosamente.");
                        String address = new JsonParser().getAddressArray(response);
                        new SharedPreferencesCreator(context).addressCreator(address);
                        whereToGoOnSuccess();
                    }else{
                        int errorCode = new ErrorParser(response).getSingleErrorCode();
                        // An error code of 27 opens InvalidTokenAlertDialog; every other code is
                        // shown as a toast.
                        if(errorCode == 27){
                            new InvalidTokenAlertDialog(context).alertDialogBuilder();
                        }else{
                            new ErrorParser(context, response).showErrorWhitToast();
                        }
                    }
                }
            }
        };
    }

    /**
     * Used for skip and for an empty selection. If the extra is missing it defaults to 0, so the
     * activity just finishes and returns to its caller.
     */
    private void whereToGo(){
        int prev = getIntent().getIntExtra("previousActivity", 0);
        if(prev == 1){
            Intent intent = new Intent(context, Menu.class);
            startActivity(intent);
            finish();
        }else{
            finish();
        }
    }

    /**
     * On a successful post, callers other than 1 are sent to MiCuenta with tabIndex 2 instead of
     * simply returning.
     */
    private void whereToGoOnSuccess(){
        int prev = getIntent().getIntExtra("previousActivity", 0);
        if(prev == 1){
            Intent intent = new Intent(context, Menu.class);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(DireccionesDeCuenta.this, MiCuenta.class);
            intent.putExtra("tabIndex", 2);
            startActivity(intent);
            finish();
        }
    }

    private void addBtnAction(){
        btnAddAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareAddAddressRequest();
            }
        });
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                whereToGo();
            }
        });
    }

    private void prepareAddAddressRequest(){
        if(!InternetConnection.isConnected(context)){
            toast.createToast("No est\u00e1s conectado a internet.");
        }else{
            // With no rows selected nothing is posted; the screen leaves exactly as a skip would.
            if(selectedAddressList.size() == 0){
                whereToGo();
            }else {
                String token = new SharedPreferencesTools(context).getToken();
                String url = StringCollection.Urls.ADD_ADDRESS_API;
                String body = getAddressModel();
                // The dialog cannot be cancelled, so it blocks the screen until addAddressCallback
                // dismisses it.
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendAddAddressRequest(body, url, token);
            }
        }
    }

    /**
     * Builds the POST body. For example, tapping rows with ids 3 and 7 puts the list [3, 7] into
     * addressId with type 1, and Gson then serializes the model to a JSON string.
     */
    private String getAddressModel(){
        AddAddressModel addAddressModel = new AddAddressModel();
        addAddressModel.type = 1;
        addAddressModel.addressId = selectedAddressList;
        return gson.toJson(addAddressModel);
    }

    private void sendAddAddressRequest(String body, String url, String token){
        try {
            // The reply arrives in addAddressCallback, not in this activity's responseReceived.
            new PostRequest(context, body, addAddressCallback).sendRequest(url, token);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void prepareRequest(){
        if(!InternetConnection.isConnected(context)){
            toast.createToast("No est\u00e1s conectado a internet.");
        }else{
            String url = StringCollection.Urls.GET_ADDRESS_BY_PHONE_API;
            String token = new SharedPreferencesTools(context).getToken();
            progressDialog.show();
            progressDialog.setCancelable(false);
            sendRequest(url, token);
        }
    }

    private void sendRequest(String url, String token){
        try {
            // The GET is sent with a null body, and this activity is the callback, so its reply
            // reaches responseReceived below.
            new GetRequest(DireccionesDeCuenta.this, null, this).sendRequest(url, token);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when info is not a JSON object or has no "address" array, because the
     * JSONException is caught here; the caller treats null like an empty list.
     */
    private JSONArray setAddressList(String info){
        JSONArray array = null;
        try {
            JSONObject object = new JSONObject(info);
            array = object.getJSONArray("address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    @Override
    public void responseReceived(boolean success, String info) {
        progressDialog.dismiss();
        if(info == null){
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        }else{
            // The address array is parsed before the success flag is checked. A failed response
            // with no "address" key therefore shows the empty label, not the error toast.
            JSONArray addressListArray = setAddressList(info);
            progressDialog.dismiss();
            if(addressListArray == null){
                addressList.setVisibility(View.GONE);
                noAddressLabel.setVisibility(View.VISIBLE);
            }else if(addressListArray.length() == 0){
                addressList.setVisibility(View.GONE);
                noAddressLabel.setVisibility(View.VISIBLE);
            }else{
                if(success){
                    // On success the token in the reply is saved over the stored one, after the
                    // list has been bound.
                    String token = new JsonParser().getToken(info);
                    prepareRecycleView(addressListArray);
                    new SharedPreferencesCreator(this).tokenCreator(token);
                }else{
                    // A failed reply that still contains addresses leaves the list hidden from
                    // binding and reports the server error as a toast.
                    new ErrorParser(this, info).showErrorWhitToast();
                }
            }
        }
    }
}
