/*
 * Runs the login screen, which signs in either with email and password or through Facebook. Both
 * paths end in a POST through PostRequest, whose answer comes back to responseReceived through the
 * CustomCallbackManager interface. The email button checks the form and posts to the login URL.
 * The Facebook path fetches the Graph profile and posts a sign-up model to the sign-up URL. The
 * shared fields sessionType and facebookResponse let responseReceived send a Facebook user who
 * must still register to the phone-entry screen, while other failures show an error and a success
 * opens the menu in place of this activity.
 */
package zennovik.dominos.com.dominos.LoginYRegistro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.ForgotPassword.RecuperarPassword;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Models.LoginModel;
import zennovik.dominos.com.dominos.Models.SingUpModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.Decoder;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.Encoder;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;
import zennovik.dominos.com.dominos.Tools.VersionTools;

import gt.com.dominos.movil.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginLoginFragment extends Fragment implements CustomCallbackManager {
    /**
     * Set in onAttach, which runs before onCreate and onCreateView, so it is already filled when
     * instantiating builds the toast and dialog helpers.
     */
    Activity context;
    TextView forgotPassword;
    Switch rememberData;
    EditText emailEditTxt;
    EditText passwordEditTxt;
    /**
     * Holds only the email field, added by addToForm; the password is checked on its own in
     * allDataFilled.
     */
    ArrayList<EditText> form;
    Button btnLogin;
    RelativeLayout btnFacebook;
    EditTextValidationCollection validations;
    ProgressDialog progressDialog;
    CallbackManager facebookCallbackManager;
    LoginButton loginButton;
    AccessTokenTracker accessTokenTracker;
    ProfileTracker profileTracker;
    ToastErrors toast;
    Gson gson;
    TextView showPassword, hidePassword;
    /**
     * Graph profile from the latest Facebook login; it stays null until getUserData completes, and
     * validFacebookRegister returns false while it is null.
     */
    JSONObject facebookResponse;
    Fragment fragment;
    // 1 = email login, 2 = Facebook login
    int sessionType = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before the callback manager and trackers below are created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        fragment = this;
        // Receives the activity results forwarded in onActivityResult and hands them to the
        // callback registered on loginButton.
        facebookCallbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken accessToken, AccessToken currentAccessToken) {

            }
        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile profile, Profile currentProfile) {

            }
        };
        // Tracking starts in each onCreate and is stopped in onStop.
        accessTokenTracker.startTracking();
        profileTracker.startTracking();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // instantiating must run first because every later step uses the fields it assigns;
        // addToForm fills the list that allDataFilled checks, and setUserInfo pre-fills remembered
        // values before the listeners are attached.
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        instantiating(view);
        prepareDialog();
        addUnderline();
        addToForm();
        setUserInfo();
        addClickListeners();
        return view;
    }

    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();
            // From here on, responseReceived treats a failure as possibly needing Facebook
            // registration.
            sessionType = 2;
            // If any permission was declined, the same three permissions are requested again and
            // the profile is not fetched until a later success has none declined.
            if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().size() > 0) {
                LoginManager.getInstance().logInWithReadPermissions(LoginLoginFragment.this,
                        Arrays.asList("public_profile", "user_friends", "email"));
            } else
                getUserData(accessToken);
        }

        @Override
        public void onCancel() {
            // Cancelling only shows this message; sessionType and the form are left as they were.
            toast.createToast("Debes brindar tu información de facebook para continuar.");
        }

        @Override
        public void onError(FacebookException error) {
            toast.createToast(error.getMessage());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the result of the LoginButton flow would never reach the
        // callback.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (Activity) context;
    }

    public void getUserData(AccessToken accessToken) {
        // The "me" request runs asynchronously; onCompleted stores the profile, builds the sign-up
        // JSON and posts it only when the model is not null, so a profile missing a needed field
        // sends nothing and leaves the dialog hidden.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            response.getRawResponse();
                            facebookResponse = object;
                            String model = createModelFacebook(object);
                            String url = StringCollection.Urls.SING_UP_API;
                            if (model != null) {
                                progressDialog.show();
                                sendRequest(model, url);
                            }
                        } catch (Exception e) {
                            // Any exception while handling the Graph result, including a
                            // non-numeric id from createModelFacebook, ends up here as a long
                            // toast.
                            Toast.makeText(context, "error is: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // createModelFacebook reads email, id, name and picture.data.url from these fields.
        parameters.putString("fields", "id, name, email, gender, picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public static LoginLoginFragment newInstance() {
        // Returns a new fragment with no arguments set on it.
        LoginLoginFragment fragment = new LoginLoginFragment();
        Bundle args = new Bundle();
        return fragment;
    }

    private void instantiating(View view) {
        forgotPassword = (TextView) view.findViewById(R.id.forgotPassword);
        rememberData = (Switch) view.findViewById(R.id.rememberData);
        emailEditTxt = (EditText) view.findViewById(R.id.emailEditTxt);
        passwordEditTxt = (EditText) view.findViewById(R.id.passwordEditTxt);
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnFacebook = (RelativeLayout) view.findViewById(R.id.btnFacebook);
        loginButton = (LoginButton) view.findViewById(R.id.loginButton);
        form = new ArrayList<>();
        validations = new EditTextValidationCollection();
        // ToastErrors and ProgressDialog are built with the activity stored by onAttach.
        toast = new ToastErrors(context);
        gson = new Gson();
        progressDialog = new ProgressDialog(context);
        showPassword = (TextView) view.findViewById(R.id.showPassword);
        hidePassword = (TextView) view.findViewById(R.id.hidePassword);
    }

    private void prepareDialog() {
        // The dialog cannot be dismissed by the user while a request is pending; responseReceived
        // dismisses it.
        progressDialog.setCancelable(false);
    }

    private void addUnderline() {
        // The OR keeps the existing paint flags and adds only the underline.
        forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void addClickListeners() {
        // Attaching the fragment makes the SDK start login from this fragment, so the result
        // reaches this fragment's onActivityResult.
        loginButton.setFragment(fragment);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email"));
        loginButton.registerCallback(facebookCallbackManager, callback);

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visible custom button delegates to the SDK LoginButton so that its
                // permissions and registered callback apply.
                loginButton.performClick();
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RecuperarPassword.class);
                startActivity(intent);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preparingConsult();
            }
        });
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation shows the password as plain text; the two toggles swap
                // visibility so only one is shown at a time.
                passwordEditTxt.setTransformationMethod(null);
                v.setVisibility(View.GONE);
                hidePassword.setVisibility(View.VISIBLE);

            }
        });

        hidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEditTxt.setTransformationMethod(new PasswordTransformationMethod());
                v.setVisibility(View.GONE);
                showPassword.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addToForm() {
        form.add(emailEditTxt);
    }

    private void preparingConsult() {
        // Resetting to 1 keeps an email login from being mistaken for the Facebook registration
        // case in validFacebookRegister.
        sessionType = 1;
        // Emptiness is checked first, so an empty email gets the general toast rather than the
        // invalid-email error; the dialog and request happen only when both checks pass.
        if (allDataFilled())
            if (validEmail()) {
                progressDialog.show();
                String model = createModel();
                String url = StringCollection.Urls.LOGIN_API;
                sendRequest(model, url);
            }
    }

    private boolean allDataFilled() {
        boolean checkIfEmailEmpty = validations.checkFormEmptiness(form);
        boolean checkIfPasswordEmpty = validations.checkPasswordEmptiness(passwordEditTxt);
        // If either field is empty, one shared toast is shown and the login stops.
        if (checkIfEmailEmpty || checkIfPasswordEmpty) {
            toast.createToast("Recuerda ingresar todos tus datos.");
            return false;
        } else
            return true;

    }

    private boolean validEmail() {
        boolean valid = validations.isValidEmail(emailEditTxt);
        if (valid)
            return true;
        else {
            // The message appears on the email field itself rather than as a toast.
            emailEditTxt.setError("Email inválido.");
            return false;
        }
    }

    private void sendRequest(String objectToSend, String serviceUrl) {
        PostRequest post;
        try {
            // This fragment is passed as the callback, so the result arrives in responseReceived.
            post = new PostRequest(context, objectToSend, this);
            post.sendRequest(serviceUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String createModel() {
        LoginModel model = new LoginModel();
        model.email = emailEditTxt.getText().toString();
        model.password = passwordEditTxt.getText().toString();
        model.platform = StringCollection.PLATFORM;
        model.platformVersion = VersionTools.getSDKVersion();
        // The platform, SDK and version fields match those filled in createModelFacebook.
        model.version = VersionTools.getVersionCode(context);

        return gson.toJson(model);
    }

    private String createModelFacebook(JSONObject response) {
        SingUpModel model = new SingUpModel();
        // Type 2 marks a Facebook sign-up model.
        model.type = 2;
        String json = null;
        try {
            model.email = response.getString("email");
            // The Graph id arrives as a string and is parsed to a long, for example "12345"
            // becomes 12345L.
            model.fbid = Long.parseLong(response.getString("id"));
            model.platform = StringCollection.PLATFORM;
            model.platformVersion = VersionTools.getSDKVersion();
            model.version = VersionTools.getVersionCode(context);
            model.name = response.getString("name");
            model.photoUrl = response.getJSONObject("picture").getJSONObject("data").getString("url");
            json = gson.toJson(model);
        } catch (JSONException e) {
            // A missing key leaves json null, and getUserData then skips the request.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void responseReceived(boolean wasSuccess, String response) {
        // The dialog is dismissed before any branch runs.
        progressDialog.dismiss();
        // A null response is reported as a network problem.
        if (response == null)
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        else if (wasSuccess) {
            // The remember-me data follows the switch and the current field contents.
            saveUserInfo();
            // Built with the server response and false, while the registration branch below passes
            // the Facebook profile JSON and true.
            SharedPreferencesCreator sharedPref = new SharedPreferencesCreator(context, response, false);
            Intent intent = new Intent(context, Menu.class);
            startActivity(intent);
            // Finishing removes the login activity, so going back from the menu does not return
            // here.
            context.finish();
        } else {
            // After a Facebook login the profile is stored and the phone-entry screen is opened;
            // this activity is not finished, so going back returns to login.
            if (validFacebookRegister(response)) {
                SharedPreferencesCreator sharedPref = new SharedPreferencesCreator(context, facebookResponse.toString(), true);
                Intent intent = new Intent(context, LoginIngresaTelefono.class);
                startActivity(intent);
            } else {
                ErrorParser error = new ErrorParser(context, response);
                // Every other failure is shown from the server's error content.
                error.showErrorWhitToast();
            }
        }
    }

    /**
     * Returns the "errors" array, or null when the response is not a JSON object or has no such
     * key.
     */
    private JSONArray responseToJson(String response) {
        JSONArray jsonArray = null;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            jsonArray = jsonResponse.getJSONArray("errors");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Reads the code of the first error and returns 0 when it is missing; validFacebookRegister
     * checks that the array has exactly one element before calling.
     */
    private int getErrorCode(JSONArray array) {
        int code = 0;
        try {
            JSONObject jsonObject = array.getJSONObject(0);
            code = jsonObject.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    private void saveUserInfo() {
        // When the switch is checked, the encoded password and the email are stored; otherwise
        // both are set to null, and setUserInfo skips null values on the next visit.
        if (rememberData.isChecked()) {
            String passwordSaved = getEncodedPassword();
            String emailSaved = emailEditTxt.getText().toString();
            new SharedPreferencesCreator(context).setPasswordSaved(passwordSaved);
            new SharedPreferencesCreator(context).setUserEmail(emailSaved);
        } else {
            new SharedPreferencesCreator(context).setPasswordSaved(null);
            new SharedPreferencesCreator(context).setUserEmail(null);
        }
    }

    // A single error with code 95 after a Facebook login sends the user on to finish the registration
    private boolean validFacebookRegister(String response) {
        JSONArray array = responseToJson(response);
        if (array != null && facebookResponse != null)
            if (array.length() == 1 && getErrorCode(array) == 95 && sessionType == 2)
                return true;
            else
                return false;
        else
            return false;
    }


    /**
     * Passes the typed password through Encoder.encryptIt before saveUserInfo stores it;
     * getDecodedPassword applies Decoder.decryptIt when the value is loaded again.
     */
    private String getEncodedPassword() {
        String password = passwordEditTxt.getText().toString();
        return Encoder.encryptIt(password);
    }

    private String getDecodedPassword(String passwordSaved) {
        return Decoder.decryptIt(passwordSaved);
    }

    private void setUserInfo() {
        // Each remembered value fills its field only when it is not null, and the password is
        // decoded before it is shown.
        String emailSaved = new SharedPreferencesTools(context).getSharedPrefs("userEmailSaved");
        String passwordSaved = new SharedPreferencesTools(context).getSharedPrefs("userPasswordSaved");
        if (emailSaved != null)
            emailEditTxt.setText(emailSaved);
        if (passwordSaved != null)
            passwordEditTxt.setText(getDecodedPassword(passwordSaved));
    }
}
