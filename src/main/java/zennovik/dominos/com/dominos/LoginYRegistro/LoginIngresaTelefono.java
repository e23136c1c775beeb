/*
 * Finishes a Facebook sign-up by asking for a phone number. On Next, prepareRequest validates the
 * field, reads the Facebook profile JSON saved in temporary preferences, merges it with the phone
 * into a SingUpModel serialized by Gson, shows a blocking progress dialog and posts it to the
 * sign-up URL. The post reports back through responseReceived, which dismisses the dialog and
 * either stores the returned account and opens the account-addresses screen, or shows the parsed
 * error.
 */
package zennovik.dominos.com.dominos.LoginYRegistro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DireccionesDeCuenta;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Models.SingUpModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.StringCollection;
import zennovik.dominos.com.dominos.Tools.VersionTools;

import gt.com.dominos.movil.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginIngresaTelefono extends Activity implements CustomCallbackManager{

    TextView bannerText;
    EditText editTxtPhone;
    Button btnNext, btnCancel;
    Activity context;
    /**
     * Fields checked together by checkFormEmptiness; addToForm adds only the phone field.
     */
    ArrayList<EditText> form;
    EditTextValidationCollection validations;
    ToastErrors toast;
    ProgressDialog progressDialog;
    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DominosApplication dominosApplication = (DominosApplication) getApplication();
        dominosApplication.startTracking();

        setContentView(R.layout.login_ingresar_telefono);
        instantiating();
        changeFont();
        addToForm();
        addClicks();
    }

    private void instantiating(){
        context = this;
        bannerText = (TextView) findViewById(R.id.bannerText);
        editTxtPhone = (EditText) findViewById(R.id.editTxtPhone);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        validations = new EditTextValidationCollection();
        form = new ArrayList<>();
        toast = new ToastErrors(this);
        gson = new Gson();

        // Created once and reused for every request; prepareRequest shows it, and responseReceived
        // or the failure path of sendRuest dismisses it.
        progressDialog = new ProgressDialog(context);
    }

    private void addToForm(){
        form.add(editTxtPhone);
    }
    /**
     * THIS METHOD CHANGES THE FONT ON THE BANNER TEXT
     */
    private void changeFont(){
        Typeface font = Typeface.createFromAsset(getAssets(), "big-noodle-titling.ttf");
        bannerText.setTypeface(font);
    }

    /*
        ADD CLICKS LISTENERS
     */
    private void addClicks(){
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prepareRequest();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void prepareRequest(){

        // Both checks run up front, but emptiness wins: an empty field gives a toast, and only a
        // non-empty invalid number puts an error on the field itself.
        boolean emptiness = validations.checkFormEmptiness(form);
        boolean valid = validations.isValidPhone(editTxtPhone);

        if (emptiness){

            toast.createToast("Este campo no puede estar vacío.");

        }else if (!valid){

            editTxtPhone.setError("Teléfono inválido.");

        }else{

            String userInfo = catchFacebookInfo();

            // catchFacebookInfo returns null when no profile was saved under TEMP_USER_INFO, and
            // the request is abandoned.
            if (userInfo == null){
                toast.createToast("Algo salió mal, inténtalo más tarde");
                return;
            }

            // Replaced by the serialized model, or null if the stored JSON lacks a required key.
            userInfo = setUserInfo(userInfo);

            String WEB_SERVICE_LINK =  StringCollection.Urls.SING_UP_API;

            if (userInfo == null){

                toast.createToast("Algo salió mal, inténtalo más tarde");

            }else{

                // Not cancellable, so the user cannot act again until responseReceived (or the
                // exception path of sendRuest) dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                sendRuest(userInfo, WEB_SERVICE_LINK);
            }

        }
    }

    private String catchFacebookInfo(){
        SharedPreferences preferences = getSharedPreferences(StringCollection.TEMP_PREFERENCES, Context.MODE_PRIVATE);
        String result = preferences.getString(StringCollection.TEMP_USER_INFO, null);

        if (result == null){

            toast.createToast("Algo salió mal, inténtalo más tarde");

            return null;
        }

        return result;
    }

    private String setUserInfo(String userInfo){
        try{
            JSONObject facebookInfo = new JSONObject(userInfo);
            SingUpModel user = new SingUpModel();

            // type, email, fbid, name, gender and photoUrl come from the Facebook JSON; getString
            // throws JSONException on any missing key, which lands in the catch and makes this
            // method return null.
            user.type = 2;
            user.email = facebookInfo.getString("email");
            // The id is read as a string and parsed to long, so "1234" becomes 1234L.
            user.fbid = Long.parseLong(facebookInfo.getString("id"));
            user.platform = StringCollection.PLATFORM;
            user.platformVersion = VersionTools.getSDKVersion();
            user.version = VersionTools.getIncrementalVersion();
            user.name = facebookInfo.getString("name");
            user.phone = editTxtPhone.getText().toString();
            user.gender= getGender(facebookInfo.getString("gender"));
            // The picture URL is nested as picture.data.url, so all three levels must be present.
            user.photoUrl =  facebookInfo.getJSONObject("picture")
                    .getJSONObject("data").getString("url");

            return gson.toJson(user);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void sendRuest(String model, String LINK){

        try{
            // The activity is passed as the callback, so the result arrives in responseReceived.
            PostRequest postRequest = new PostRequest(this, model, this);
            postRequest.sendRequest(LINK, null);
        }catch (Exception e){
            // A failure while building or sending the request never reaches responseReceived, so
            // the dialog is dismissed here to let the user try again.
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }

    }

    private String getGender(String gender){

        // Only the exact string "male" maps to "M"; any other value, such as "female" or "Male",
        // maps to "F".
        return gender.equals("male") ? "M" : "F";
    }

    @Override
    public void responseReceived(boolean success, String response) {

        // Dismissed first, on every outcome.
        progressDialog.dismiss();

        // A null response is treated as a network problem, separately from a server error.
        if (response == null){
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
            return;
        }

        if (success){

            // currentOrderCreator is called with null before the response is stored; the account
            // screen then opens with previousActivity set to 1, and this screen finishes.
            new SharedPreferencesCreator(context).currentOrderCreator(null);
            new SharedPreferencesCreator(this, response, false);

            Intent intent = new Intent(this, DireccionesDeCuenta.class);
            intent.putExtra("previousActivity", 1);
            startActivity(intent);
            finish();

        }else{
            // On failure the response body is handed to ErrorParser, which shows the message as a
            // toast.
            ErrorParser errorParser = new ErrorParser(this, response);
            errorParser.showErrorWhitToast();
        }

    }

}
