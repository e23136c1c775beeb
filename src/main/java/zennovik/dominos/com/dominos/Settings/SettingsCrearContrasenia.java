/*
 * Lets a user whose account has no password create one. prepareRequest checks that the field isn't
 * empty, that the device is online and that a token is stored, then posts a SetPasswordModel JSON
 * to the set-password API with this activity as the callback. responseReceived stores the new
 * token from the reply and goes back to Settings. A second path, prepareLogoutRequest, sends a
 * DELETE to the logout API; logoutCallbackManager then clears stored session values and restarts
 * at Login, or shows the invalid-token dialog for error code 27.
 */
package zennovik.dominos.com.dominos.Settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Headers.HeaderSettings;
import zennovik.dominos.com.dominos.LoginYRegistro.Login;
import zennovik.dominos.com.dominos.Models.SetPasswordModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.DeleteRequest;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomCallbackManager itself, so responseReceived handles the set-password POST,
 * while the logout DELETE uses its own anonymous manager.
 */
public class SettingsCrearContrasenia extends Activity implements CustomCallbackManager {

    TextView showPassword, hidePassword;
    Button btnConfirm;
    EditText passwordEditTxt;
    Activity context;
    EditTextValidationCollection validations;
    ToastErrors toast;
    ProgressDialog progressDialog;
    Gson gson;
    SharedPreferences userInfo;
    CustomCallbackManager logoutCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DominosApplication application = (DominosApplication) getApplication();
        application.startTracking();
        setContentView(R.layout.settings_crear_contrasenia);
        addHeader();
        instantiating();
        addCallbacks();
        addClicks();
    }

    private void addHeader(){
        String title = "Crea una contraseña";
        new HeaderSettings(this,title);
    }

    private void instantiating(){
        context = this;
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        passwordEditTxt = (EditText) findViewById(R.id.passwordEditTxt);
        showPassword = (TextView) findViewById(R.id.showPassword);
        hidePassword = (TextView) findViewById(R.id.hidePassword);
        validations = new EditTextValidationCollection();
        toast = new ToastErrors(this);
        gson = new Gson();
        // prepareRequest reads the token straight from these preferences, while
        // prepareLogoutRequest reads it through SharedPreferencesTools.
        userInfo = getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);
    }

    private void addCallbacks(){
        logoutCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean requestSuccessful, String response) {

                progressDialog.dismiss();
                // A failure without a body is treated as a network problem; every other reply goes
                // on to the success check.
                if(requestSuccessful == false && response == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else{
                    if(requestSuccessful){
                        // On a successful logout the token, menu date, current order and promo-day
                        // date are cleared before Login starts in a fresh task; the return skips
                        // the error handling below.
                        new SharedPreferencesCreator(context).tokenCreator(null);
                        new SharedPreferencesCreator(context).setDateMenu(null);
                        new SharedPreferencesCreator(context).currentOrderCreator(null);
                        new SharedPreferencesCreator(context).setDatePromoDay(null);
                        Intent i = new Intent(context, Login.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                        return;
                    }
                    // A failure with a body: its single error code decides between the
                    // invalid-token dialog and a plain error toast.
                    ErrorParser errorParser = new ErrorParser(context,response);
                    int errorCode = errorParser.getSingleErrorCode();
                    // 27 is the server's invalid token error code
                    if(errorCode == 27){
                        InvalidTokenAlertDialog invalidTokenAlertDialog = new InvalidTokenAlertDialog(context);
                        invalidTokenAlertDialog.alertDialogBuilder();
                    }else{
                        new ErrorParser(context,response).showErrorWhitToast();
                    }
                }
            }
        };
    }

    private void addClicks(){

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareRequest();
            }
        });

        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no transformation method the password shows as plain text; the two text
                // views swap so only the action that applies is visible.
                showPassword.setVisibility(View.GONE);
                hidePassword.setVisibility(View.VISIBLE);
                passwordEditTxt.setTransformationMethod(null);
            }
        });

        hidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePassword.setVisibility(View.GONE);
                showPassword.setVisibility(View.VISIBLE);
                // A new PasswordTransformationMethod masks the text again.
                passwordEditTxt.setTransformationMethod(new PasswordTransformationMethod());
            }
        });
    }

    private void prepareRequest(){

        // Checks run in order: empty field, then connectivity, then stored token. The first that
        // fails shows its toast, and no request is sent.
        boolean isEmptyPassword = validations.checkPasswordEmptiness(passwordEditTxt);
        if(isEmptyPassword){
            toast.createToast("Este campo no puede estar vacío.");
        }else if(!InternetConnection.isConnected(this)){
            toast.createToast("No estás conectado a internet.");
        }else{
            String token = userInfo.getString("token", null);

            if(token == null){
                toast.createToast("Algo salió mal, inténtalo más tarde");
            }else{
                String model = setUserInfo();
                String apiUrl = StringCollection.Urls.SET_PASSWORD_API;
                // The dialog stays non-cancelable while the POST is pending; responseReceived or
                // the catch in sendRequest dismisses it.
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendRequest(model, apiUrl, token);
            }
        }
    }

    private void prepareLogoutRequest(){
        if(!InternetConnection.isConnected(this)){
            toast.createToast("No estás conectado a internet.");
        }else{
            SharedPreferencesTools tools = new SharedPreferencesTools(context);
            String token = tools.getToken();
            // With no token a logout can't be sent, so the anonymous variant of the invalid-token
            // dialog is shown instead.
            if(token == null){
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            }else{
                progressDialog.show();
                progressDialog.setCancelable(false);
                String apiUrl = StringCollection.Urls.LOGOUT_API;
                sendLogoutRequest(apiUrl, token);
            }
        }
    }


    private void sendLogoutRequest(String apiUrl,String token){
        try {
            // The DELETE carries no body (null model), only the token.
            new DeleteRequest(context,null, logoutCallbackManager).sendRequest(apiUrl,token);
        }catch (Exception e){
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    private void  sendRequest(String model, String apiUrl,String token){
        try {
            // This activity is passed as the callback, so the reply lands in responseReceived.
            new PostRequest(this, model, this).sendRequest(apiUrl,token);
        }catch (Exception e){
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    private String setUserInfo(){
        SetPasswordModel model = new SetPasswordModel();
        // The password is sent exactly as typed, with no trimming.
        model.newPassword = passwordEditTxt.getText().toString();
        return gson.toJson(model);
    }

    /**
     * Reads the token field from the JSON reply; on a body that isn't JSON or lacks the field, it
     * shows a toast and returns null.
     */
    private String tokenParser(String jsonResponseString){
        String token;
        try{
            JSONObject jsonObject = new JSONObject(jsonResponseString);
            token = jsonObject.getString("token");
        } catch (JSONException e){
            e.printStackTrace();
            toast.createToast("Algo salió mal, inténtalo más tarde");
            return null;
        }
        return token;
    }

    @Override
    public void responseReceived(boolean requestSuccessful, String response) {

        progressDialog.dismiss();

        // A null response is checked first, so even a reported success without a body only shows
        // the generic error.
        if(response == null){
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
        else if(requestSuccessful){
            String newToken = tokenParser(response);
            // The token from the reply replaces the stored one before Settings is started.
            new SharedPreferencesCreator(this).tokenCreator(newToken);
            new SharedPreferencesCreator(this).setPassword();
            toast.createToast("Tu contraseña ha sido creada.");
            // A new Settings instance is started and this screen finished, so Settings reads the
            // preferences again in its onCreate.
            Intent i = new Intent(this, Settings.class);
            startActivity(i);
            finish();
        }else{
            // A failure with a body is turned into a toast by ErrorParser.
            new ErrorParser(this,response).showErrorWhitToast();
        }
    }
}
