/*
 * Shows the account settings screen: it picks which password and Facebook rows are visible from
 * stored preferences, opens the sub-screens on click, and links or unlinks a Facebook account.
 * Linking runs from the login button click, through the Facebook login result that
 * onActivityResult passes to facebookCallback, to a Graph request for the user's id, then a PUT of
 * that id to the backend. Unlinking sends the same PUT with an empty id. The shared id field
 * carries the id from that start to syncCallbackManager, which stores the returned token and the
 * id and refreshes the visible rows.
 */
package zennovik.dominos.com.dominos.Settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Dialogs.DialogCerrarSesion;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Headers.HeaderSettings;
import zennovik.dominos.com.dominos.MiCuenta.MiCuenta;
import zennovik.dominos.com.dominos.Models.SyncFaceModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PutRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.util.Arrays;

import org.json.JSONObject;

public class Settings extends Activity{

    TextView headerTitle, editProfileData, frequentQuestions, termsAndConditions, editPassword, setPassword, logout;
    Activity context;
    SharedPreferences userInfo;
    ToastErrors toast;
    LinearLayout setPasswordContainer, editPasswordContainer, syncFacebook, fbDesync;
    ProgressDialog progressDialog;
    Gson gson;
    /**
     * Facebook id of the sync request in flight; it is set before prepareSyncRequest and read back
     * by syncCallbackManager when the response arrives, so it has to keep the sent value until the
     * reply.
     */
    String id;
    /**
     * syncCallbackManager receives the PUT responses of both linking and unlinking;
     * logOutCallbackManager is assigned an empty handler in addCallBacks.
     */
    CustomCallbackManager logOutCallbackManager, syncCallbackManager;
    LoginButton loginButton;
    /**
     * Receives Facebook login results only because onActivityResult forwards to it; without that
     * forwarding facebookCallback would never run.
     */
    CallbackManager callbackManager;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DominosApplication application = (DominosApplication) getApplication();
        application.startTracking();
        // The SDK is initialised and the callback manager created before instantiating, because
        // instantiating registers facebookCallback on the login button with this manager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.settings);
        instantiating();
        addHeader();
        changeFont();
        // Visibility is chosen from the stored passwordEmpty flag and fbId before any listener is
        // set.
        selectViewsToShow();
        addCallBacks();
        addClicks();
        // Any Facebook session left from earlier is ended; the screen keeps only the user's
        // Facebook id, not the session.
        if(isLoggedIn()){
            LoginManager.getInstance().logOut();
        }
    }

    private void addHeader(){
        String title = "Configuraciones";
        new HeaderSettings(this,title);
    }

    private void instantiating(){
        context = this;
        headerTitle = (TextView) findViewById(R.id.activityTitle);
        editProfileData = (TextView) findViewById(R.id.editProfileData);
        frequentQuestions = (TextView) findViewById(R.id.frequentQuestions);
        termsAndConditions = (TextView) findViewById(R.id.termsAndConditions);
        editPassword = (TextView) findViewById(R.id.editPassword);
        setPassword = (TextView) findViewById(R.id.setPassword);
        logout = (TextView) findViewById(R.id.logout);
        fbDesync = (LinearLayout) findViewById(R.id.fbDesync);
        gson = new Gson();
        userInfo = getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        toast = new ToastErrors(this);
        setPasswordContainer = (LinearLayout) findViewById(R.id.setPasswordContainer);
        editPasswordContainer = (LinearLayout) findViewById(R.id.editPasswordContainer);
        syncFacebook = (LinearLayout) findViewById(R.id.syncFacebook);
        progressDialog = new ProgressDialog(context);
        loginButton = (LoginButton) findViewById(R.id.loginButton);
        // Only public_profile is requested, and the Graph request later asks for the id field
        // alone.
        loginButton.setReadPermissions(Arrays.asList("public_profile"));
        loginButton.registerCallback(callbackManager, facebookCallback);
    }

    private void selectViewsToShow(){
        String fbId = userInfo.getString("fbId", null);
        // A missing flag counts as false, so a user with no stored flag sees the edit-password
        // row.
        boolean passwordEmpty = userInfo.getBoolean("passwordEmpty", false);

        // The two ifs are complementary, so exactly one of the two password rows is visible.
        if(passwordEmpty){
            editPasswordContainer.setVisibility(View.GONE);
            setPasswordContainer.setVisibility(View.VISIBLE);
        }

        if(!passwordEmpty){
            editPasswordContainer.setVisibility(View.VISIBLE);
            setPasswordContainer.setVisibility(View.GONE);
        }

        // Example: an fbId of null, or "" after an unlink, shows the sync row; any non-empty id
        // such as "123" shows the unlink row.
        if(fbIdExist(fbId)){
            syncFacebook.setVisibility(View.GONE);
            fbDesync.setVisibility(View.VISIBLE);
        }else{
            syncFacebook.setVisibility(View.VISIBLE);
            fbDesync.setVisibility(View.GONE);
        }
    }

    private boolean fbIdExist(String fbId){
        if(fbId == null || fbId.isEmpty()){
            return false;
        }else{
            return true;
        }
    }

    private void changeFont(){
        // The font is loaded from the app's assets on each onCreate and applied to the header
        // title only.
        Typeface font = Typeface.createFromAsset(getAssets(),"big-noodle-titling.ttf");

        headerTitle.setTypeface(font);
    }

    private void addClicks(){

        fbDesync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending an empty facebook id unlinks the account
                id = "";
                // syncCallbackManager stores this id on success, so a successful unlink saves ""
                // and selectViewsToShow then shows the sync row.
                prepareSyncRequest(id);
            }
        });

        editProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Settings.this, SettingsEditarDatos.class);
                startActivity(i);
            }
        });

        editPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Settings.this, SettingsEditarContrasenia.class);
                startActivity(i);
            }
        });

        setPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Settings.this, SettingsCrearContrasenia.class);
                startActivity(i);
            }
        });

        frequentQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Settings.this, SettingsPreguntasFrecuentes.class);
                startActivity(i);
            }
        });

        termsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Settings.this, SettingsTerminosCondiciones.class);
                startActivity(i);
            }
        });

        syncFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The visible row delegates to the LoginButton, so the SDK's login flow and the
                // callback registered in instantiating are used.
                loginButton.performClick();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming and performing the logout are left to DialogCerrarSesion.
                new DialogCerrarSesion(context);
            }
        });
    }

    private void addCallBacks(){
        logOutCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean requestSuccessful, String response) {

            }
        };

        syncCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean requestSuccessful, String response) {
                progressDialog.dismiss();
                // Three outcomes: a failure with no body is treated as a network problem, a
                // failure with a body is turned into a toast by ErrorParser, and success stores
                // the returned token and the id that was sent.
                if(requestSuccessful == false && response == null){
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }else if(requestSuccessful == false){
                    progressDialog.dismiss();
                    new ErrorParser(context,response).showErrorWhitToast();
                }else{
                    JsonParser parser = new JsonParser();
                    String token = parser.getToken(response);
                    // The token is replaced with the one in the sync response; the id comes from
                    // the field, so it is the value of the latest sync attempt.
                    new SharedPreferencesCreator(context).tokenCreator(token);
                    new SharedPreferencesCreator(context).fbIdCreator(id);
                    progressDialog.dismiss();
                    // Refreshing the rows right away swaps the sync and unlink rows without
                    // reopening the screen.
                    selectViewsToShow();
                }
            }
        };
    }

    /**
     * Called from facebookCallback with the fresh login token; the request runs asynchronously and
     * continues into prepareSyncRequest once the Graph response arrives.
     */
    public void getUserData(AccessToken accessToken){
        GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // getString throws when object is null or has no id, so those cases land in
                    // the catch and show the exception text.
                    id = object.getString("id");

                    if(id == null){
                        toast.createToast("No se puede conectar con facebook.");
                    }else{
                        if(id.isEmpty()){
                            toast.createToast("No se puede conectar con facebook.");
                        }
                        // The dialog is shown before the network check; prepareSyncRequest
                        // dismisses it on each early exit.
                        progressDialog.show();
                        progressDialog.setCancelable(false);
                        // The Facebook session is dropped once the id is in hand.
                        if(isLoggedIn()){
                            LoginManager.getInstance().logOut();
                        }
                        prepareSyncRequest(id);
                    }

                } catch (Exception e) {
                    Toast.makeText(context, "error is: "+ e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        Bundle parameters = new Bundle();
        // Only the id field is requested from the /me endpoint.
        parameters.putString("fields","id");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    private void prepareSyncRequest(String idFb){
        // Offline, or with no stored backend token, the dialog getUserData showed is dismissed, a
        // toast is shown and nothing is sent.
        if(!InternetConnection.isConnected(this)){
            progressDialog.dismiss();
            toast.createToast("No estás conectado a internet.");
        }else{
            SharedPreferencesTools tools = new SharedPreferencesTools(context);
            String token = tools.getToken();
            if(token != null) {
                String model = getSyncFacebookModel(idFb);
                String apiUrl = StringCollection.Urls.USER_SYNC_FACEBOOK_API;
                // Shown here as well, because the unlink path reaches this point without
                // getUserData having shown it; non-cancelable while the PUT is pending.
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendSyncRequest(model,apiUrl,token);
            }else{
                progressDialog.dismiss();
                toast.createToast("Algo salió mal, inténtalo más tarde");
            }
        }
    }

    /**
     * Serialises a SyncFaceModel holding only fbId to JSON; with an empty id this is the unlink
     * body.
     */
    private String getSyncFacebookModel(String idFb){
        SyncFaceModel syncFaceModel = new SyncFaceModel();
        syncFaceModel.fbId = idFb;
        return gson.toJson(syncFaceModel);
    }

    /**
     * The PUT is sent with the stored token and its outcome arrives in syncCallbackManager; an
     * exception thrown while building or sending is caught here so the dialog is dismissed.
     */
    private void sendSyncRequest(String SyncFacebookModel,String apiUrl,String token){
        try {
            new PutRequest(context,SyncFacebookModel, syncCallbackManager).sendRequest(apiUrl,token);
        }catch (Exception e){
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    /**
     * True whenever the Facebook SDK holds a current access token.
     */
    private boolean isLoggedIn(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();

            // If the user declined any requested permission, login is started again for
            // public_profile, so getUserData runs only when nothing was declined.
            if(AccessToken.getCurrentAccessToken().getDeclinedPermissions().size() > 0){
                LoginManager.getInstance().logInWithReadPermissions(Settings.this,Arrays.asList("public_profile"));
            }else{
                getUserData(accessToken);
            }
        }

        @Override
        public void onCancel() {
            // Cancelling leaves the stored fbId and the visible rows unchanged.
            toast.createToast("Debes brindar tu información de facebook para continuar.");
        }

        @Override
        public void onError(FacebookException error) {
            // The SDK's error message is shown as is.
            toast.createToast(error.getMessage());
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the SDK deliver the login outcome to facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(Settings.this, MiCuenta.class);
        // Clearing the task and starting MiCuenta means back from settings always lands on a fresh
        // MiCuenta rather than an earlier screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
