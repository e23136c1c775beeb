/*
 * Lets a signed-in user change their password and then signs them out. The confirm button runs
 * prepareRequest, which checks that both fields are filled and the device is online. It serializes
 * the current and new password with Gson and sends them in a PUT with the stored token.
 * responseReceived saves the token the reply carries and starts a DELETE logout, whose reply goes
 * to the separate logoutCustomCallback; on success that callback clears the saved session values
 * and restarts at Login. The progress dialog is shown before each request and dismissed in each
 * callback and each send failure.
 */
package zennovik.dominos.com.dominos.Settings;

import android.app.Activity;
import android.app.ProgressDialog;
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
import zennovik.dominos.com.dominos.Models.ChangePasswordModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.DeleteRequest;
import zennovik.dominos.com.dominos.Services.PutRequest;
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
 * Acts as its own callback for the password PUT, while the logout DELETE uses the anonymous
 * logoutCustomCallback, so the two replies are handled apart.
 */
public class SettingsEditarContrasenia extends Activity implements CustomCallbackManager {

    //Activity context
    Activity context;

    //UI components
    TextView showPassword, showNewPassword, hideNewPassword, hidePassword;
    /**
     * Each password field has a show and a hide TextView, and the click handlers keep exactly one
     * of each pair visible.
     */
    EditText passwordEditTxt, newPasswordEditTxt;
    Button btnConfirm;

    //Alert Components
    ToastErrors toast;

    //Shared Preferences
    SharedPreferences userInfo;

    //Validation Objects;
    EditTextValidationCollection validations;

    //Gson Objects
    Gson gson;

    //Progress Dialog
    ProgressDialog progressDialog;

    /**
     * Receives the logout reply; it is built in addCallbacks during onCreate, so it exists before
     * prepareLogoutRequest can run.
     */
    CustomCallbackManager logoutCustomCallback;

    //Lifecycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DominosApplication)getApplication()).startTracking();
        // The layout must be set before addHeader and instantiating, which look up views in it;
        // addClicks comes after instantiating because its listeners attach to the views found
        // there.
        setContentView(R.layout.settings_cambiar_contrasenia);
        addHeader();
        instantiating();
        addCallbacks();
        addClicks();
    }


    //Initialization Methods

    private void addHeader() {
        String title = "Edita tu contraseña";
        new HeaderSettings(this,title);
    }

    private void instantiating() {
        context = this;
        showPassword = (TextView)findViewById(R.id.showPassword);
        showNewPassword = (TextView)findViewById(R.id.showNewPassword);
        hideNewPassword = (TextView)findViewById(R.id.hideNewPassword);
        hidePassword = (TextView)findViewById(R.id.hidePassword);
        passwordEditTxt = (EditText)findViewById(R.id.passwordEditTxt);
        newPasswordEditTxt = (EditText)findViewById(R.id.newPasswordEditTxt);
        btnConfirm = (Button)findViewById(R.id.btnConfirm);
        validations = new EditTextValidationCollection();
        toast = new ToastErrors(this);
        userInfo = getSharedPreferences(StringCollection.PREFERENCES,MODE_PRIVATE);
        gson = new Gson();
        progressDialog = new ProgressDialog(this);
    }

    private void addClicks() {
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareRequest();
            }
        });

        // Showing removes the transformation so the characters appear as typed; the matching hide
        // handler restores masking with a new PasswordTransformationMethod and swaps which toggle
        // is visible.
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                hidePassword.setVisibility(View.VISIBLE);
                passwordEditTxt.setTransformationMethod(null);
            }
        });

        hidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                showPassword.setVisibility(View.VISIBLE);
                passwordEditTxt.setTransformationMethod(new PasswordTransformationMethod());
            }
        });

        showNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                hideNewPassword.setVisibility(View.VISIBLE);
                newPasswordEditTxt.setTransformationMethod(null);
            }
        });

        hideNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                showNewPassword.setVisibility(View.VISIBLE);
                newPasswordEditTxt.setTransformationMethod(new PasswordTransformationMethod());
            }
        });
    }

    private void addCallbacks() {
        // Handles the logout reply: no success and no body means no reply arrived, success clears
        // the session, error code 27 from ErrorParser opens the invalid-token dialog, and any
        // other error is shown as a toast.
        logoutCustomCallback = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean requestSuccessful, String response) {
                progressDialog.dismiss();
                if (!requestSuccessful && response == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else {
                    if (requestSuccessful) {
                        // Writes null for the token, the two stored dates and the current order
                        // through SharedPreferencesCreator before leaving the screen.
                        new SharedPreferencesCreator(context).tokenCreator(null);
                        new SharedPreferencesCreator(context).setDateMenu(null);
                        new SharedPreferencesCreator(context).setDatePromoDay(null);
                        new SharedPreferencesCreator(context).currentOrderCreator(null);
                        Intent intent = new Intent(context, Login.class);
                        // NEW_TASK with CLEAR_TASK empties the task, so Back from Login cannot
                        // return to the settings screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else if (new ErrorParser(context,response).getSingleErrorCode()==27) {
                        new InvalidTokenAlertDialog(context).alertDialogBuilder();
                    } else {
                        new ErrorParser(context,response).showErrorWhitToast();
                    }

                }
            }
        };
    }


    //Logout

    private void prepareLogoutRequest() {
        if (!InternetConnection.isConnected(context)) {
            toast.createToast("No estás conectado a internet.");
        } else {
            // Reads the token that responseReceived just stored; a null token opens the anonymous
            // variant of the invalid-token dialog and no request is sent.
            String token =  new SharedPreferencesTools(context).getToken();
            if (token == null) {
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            } else {
                progressDialog.show();
                // The dialog cannot be cancelled, so the user waits for the callback, which is
                // where it is dismissed.
                progressDialog.setCancelable(false);
                String url = StringCollection.Urls.LOGOUT_API;
                sendLogoutRequest(url,token);
            }
        }
    }

    private void sendLogoutRequest(String url, String token) {
        try {
            // The DELETE is sent with a null body; an exception while sending is caught below,
            // where the dialog is dismissed and a generic error is shown.
            new DeleteRequest(context,null,logoutCustomCallback).sendRequest(url,token);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }


    //Validations and Request Methods

    private void prepareRequest() {
        // A true flag means that field is empty; if either is, one reminder toast is shown and
        // nothing is sent.
        boolean passwordFlag = validations.checkPasswordEmptiness(passwordEditTxt);
        boolean newPasswordFlag = validations.checkPasswordEmptiness(newPasswordEditTxt);
        if (passwordFlag || newPasswordFlag) {
            toast.createToast("Recuerda ingresar todos tus datos.");
        } else {
            if (!InternetConnection.isConnected(this)) {
                toast.createToast("No estás conectado a internet.");
            } else {
                String body = createModel();
                String url = StringCollection.Urls.CHANGE_PASSWORD_API_URL;
                // The token is read straight from preferences and passed as is, even when null.
                String token = userInfo.getString("token",null);
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendRequest(body,url,token);
            }
        }
    }

    /**
     * Copies both field texts into a ChangePasswordModel and serializes it with Gson, so the JSON
     * keys follow the model's field names.
     */
    private String createModel() {
        ChangePasswordModel model = new ChangePasswordModel();
        model.password = passwordEditTxt.getText().toString();
        model.newPassword = newPasswordEditTxt.getText().toString();
        return gson.toJson(model);
    }

    private void sendRequest(String body, String url, String token) {
        try {
            // This activity is the callback, so the reply arrives in responseReceived below.
            new PutRequest(this,body,this).sendRequest(url,token);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    @Override
    public void responseReceived(boolean requestSuccessful, String response) {
        progressDialog.dismiss();
        // A null body is treated as failure whether or not the request reported success.
        if (response == null) {
            toast.createToast("Algo salió mal, inténtalo más tarde");
        } else {
            if (requestSuccessful) {
                // A successful reply must carry a token, which replaces the stored one; a reply
                // without it ends with the generic error and no logout.
                String token = tokenParser(response);
                if (token != null) {
                    new SharedPreferencesCreator(this).tokenCreator(token);
                    toast.createToast("Tu contraseña ha sido actualizada.");
                    // After the password changes the session is ended through the logout request,
                    // which leads to Login on success.
                    prepareLogoutRequest();
                } else {
                    toast.createToast("Algo salió mal, inténtalo más tarde");
                }
            } else {
                new ErrorParser(this,response).showErrorWhitToast();
            }
        }
    }


    //JSON Parser

    private String tokenParser(String json) {
        String token;
        try {
            // Returns the top-level token value, e.g. {"token":"abc"} gives abc; invalid JSON or a
            // missing key raises JSONException and yields null.
            JSONObject jsonObject = new JSONObject(json);
            token = jsonObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
            token = null;
        }
        return token;
    }

}
