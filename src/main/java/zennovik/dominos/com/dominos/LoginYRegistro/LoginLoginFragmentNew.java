/*
 * Signs a user in by either of two paths and, on success, opens the menu screen and finishes the
 * host activity. For email and password, the login button validates the fields, serializes a
 * LoginModel to JSON and posts it to the login URL; loginCustomCallback handles the reply. For
 * Facebook, the custom button clicks the SDK LoginButton, and the SDK result comes back through
 * onActivityResult into callback. That path then fetches the Graph profile and posts a SingUpModel
 * to the sign-up URL, which fbCustomCallbackManager answers. The Facebook steps share
 * facebookResponse and isEmailNull between asynchronous callbacks.
 */
package zennovik.dominos.com.dominos.LoginYRegistro;

import android.app.Activity;
import android.app.ProgressDialog;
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
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;
import zennovik.dominos.com.dominos.Tools.VersionTools;

import gt.com.dominos.movil.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLoginFragmentNew extends Fragment {

    Button btnLogin;
    CallbackManager fbCallbackManager;
    /**
     * Handles the sign-up URL reply for the Facebook path; assigned in addCallback before any
     * click can send a request.
     */
    CustomCallbackManager fbCustomCallbackManager;
    ToastErrors toast;
    RelativeLayout btnFacebook;
    ProgressDialog progressDialog;
    LoginButton loginButton;
    /**
     * Handles the login URL reply for the email and password path.
     */
    CustomCallbackManager loginCustomCallback;
    EditTextValidationCollection validations;
    EditText emailEditTxt, passwordEditTxt;
    Switch rememberData;
    /**
     * Set by getModelFbModel and read right after it by prepareFbRequest, so its value belongs to
     * the latest Facebook attempt only.
     */
    boolean isEmailNull;
    /**
     * Graph profile of the latest Facebook attempt, kept so the reply handler can store it when
     * the server rejects the Facebook user.
     */
    JSONObject facebookResponse;
    TextView forgotPassword, showPassword, hidePassword, termsAndConditionsLabel;
    /**
     * Fields checked for emptiness as a group; the password is checked on its own in
     * allDataFilled.
     */
    ArrayList<EditText> form;



    public static LoginLoginFragmentNew newInstance() {

        LoginLoginFragmentNew fragment = new LoginLoginFragmentNew();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The SDK is initialized before the CallbackManager is created here and before
        // onCreateView inflates the LoginButton.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        // Created once per fragment and used both by the LoginButton registration and by
        // onActivityResult.
        fbCallbackManager = CallbackManager.Factory.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_fragment, container, false);
        // instantiating must run first, since every later step dereferences the views, the
        // validations and the list it creates.
        instantiating(view);
        addUnderline();
        addToForm();
        addClicks();
        // Both reply handlers exist before the view is returned; requests are only sent from click
        // handlers, so they are always ready in time.
        addCallback();
        // Runs last so the stored email and password overwrite whatever the freshly inflated
        // fields hold.
        setUserInfo();
        return view;
    }

    private void addToForm() {

        form.add(emailEditTxt);
    }

    private void addUnderline() {

        // OR-ing the flag keeps the existing paint flags and only adds underlining.
        forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void instantiating(View view) {

        loginButton = (LoginButton) view.findViewById(R.id.loginButton);
        toast = new ToastErrors((Activity)getContext());
        btnFacebook = (RelativeLayout) view.findViewById(R.id.btnFacebook);
        progressDialog = new ProgressDialog(getActivity());
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        forgotPassword = (TextView) view.findViewById(R.id.forgotPassword);
        rememberData = (Switch) view.findViewById(R.id.rememberData);
        emailEditTxt = (EditText) view.findViewById(R.id.emailEditTxt);
        passwordEditTxt = (EditText) view.findViewById(R.id.passwordEditTxt);
        showPassword = (TextView) view.findViewById(R.id.showPassword);
        hidePassword = (TextView) view.findViewById(R.id.hidePassword);
        validations = new EditTextValidationCollection();
        form = new ArrayList<>();

    }

    private void addClicks() {

        // Asks for profile, friends and email; the email is required later, or the sign-up request
        // is blocked.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email"));
        // Ties the login flow to this fragment so the result arrives at this fragment's
        // onActivityResult.
        loginButton.setFragment(this);
        loginButton.registerCallback(fbCallbackManager, callback);

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The visible custom layout just forwards a programmatic click to the SDK button,
                // which starts the Facebook login.
                loginButton.performClick();

            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), RecuperarPassword.class);
                startActivity(intent);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                preparingConsult();
            }
        });

        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null transformation shows the password as plain text; the two labels swap
                // visibility so only the opposite action is offered.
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

    private void addCallback() {

        fbCustomCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean correctStatusCode, String response) {

                // The dialog is dismissed before branching, so every outcome closes it.
                progressDialog.dismiss();

                // A failed status with no body is treated as a network problem; a failed status
                // with a body goes to ErrorParser.
                if (!correctStatusCode && response == null) {

                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");

                } else {

                    if (correctStatusCode) {

                        new SharedPreferencesCreator(getActivity(), response, false);
                        Intent intent = new Intent(getActivity(), Menu.class);
                        startActivity(intent);
                        // Finishing the activity keeps the login screen out of the back stack once
                        // the menu opens.
                        getActivity().finish();

                    } else {

                        int errorCode = new ErrorParser(getActivity(), response).getSingleErrorCode();

                        // Facebook user not registered yet: continue with the phone number step
                        if (errorCode == 95) {

                            // Stores the Graph profile, not the server reply, marked with true
                            // instead of false; facebookResponse is always set before the request,
                            // since getUserData assigns it before calling prepareFbRequest.
                            new SharedPreferencesCreator(getActivity(), facebookResponse.toString(), true);
                            Intent intent = new Intent(getActivity(), LoginIngresaTelefono.class);
                            startActivity(intent);

                        } else {

                            new ErrorParser(getActivity(), response).showErrorWhitToast();
                        }
                    }
                }
            }
        };

        loginCustomCallback = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean correctStatusCode, String response) {

                progressDialog.dismiss();

                if (!correctStatusCode && response == null) {

                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");

                } else {

                    if (correctStatusCode) {

                        // Reads the remember switch and both fields when the reply arrives, not
                        // when the button was pressed.
                        saveUserInfo();
                        // Clears the current order with null before the new session data from the
                        // reply is stored.
                        new SharedPreferencesCreator(getActivity()).currentOrderCreator(null);
                        new SharedPreferencesCreator(getActivity(), response, false);
                        Intent intent = new Intent(getActivity(), Menu.class);
                        startActivity(intent);
                        getActivity().finish();

                    } else {

                        new ErrorParser(getActivity(), response).getSingleErrorCode();
                        new ErrorParser(getActivity(), response).showErrorWhitToast();
                    }
                }
            }
        };
    }


    private void getUserData(AccessToken accessToken) {

        // The profile arrives asynchronously; only this callback continues the Facebook sign-in.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {

                // A failed profile request delivers no object; nothing is sent then.
                if (object == null) {
                    toast.createToast("No se puede conectar con facebook.");
                    return;
                }

                facebookResponse = object;
                prepareFbRequest(object);

            }
        });

        Bundle parameters = new Bundle();
        // Asking for picture.type(large) returns a nested picture.data.url, which getFbPhotoUrl
        // reads.
        parameters.putString("fields", "id, name, email, gender, picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void prepareFbRequest(JSONObject profile) {

        // Connectivity is checked before any model is built, so no profile data is processed
        // offline.
        if (!InternetConnection.isConnected(getActivity())) {

            toast.createToast("No est\u00e1s conectado a internet.");

        } else {

            // Must run before the isEmailNull check, because building the model is what sets the
            // flag.
            String modelBody = getModelFbModel(profile);

            if (isEmailNull) {

                toast.createToast("El campo email no esta presente");

            } else {

                progressDialog.show();
                // Not cancelable, so the dialog stays until the reply handler or the catch in
                // sendFbRequest dismisses it.
                progressDialog.setCancelable(false);

                // The Facebook path posts to the sign-up URL, while the email path in
                // preparingConsult posts to the login URL.
                String apiUrl = StringCollection.Urls.SING_UP_API;
                sendFbRequest(modelBody, apiUrl);
            }
        }
    }

    private void sendFbRequest(String modelBody, String apiUrl) {

        try {

            PostRequest postRequest = new PostRequest(getActivity(), modelBody, fbCustomCallbackManager);
            postRequest.sendRequest(apiUrl, null);

        } catch (Exception e) {

            progressDialog.dismiss();
            toast.createToast("Algo sali\u00f3 mal, int\u00e9ntalo m\u00e1s tarde");
            e.printStackTrace();
        }
    }

    private String getModelFbModel(JSONObject fbInfo) {

        SingUpModel model = new SingUpModel();

        // The Graph id arrives as a string and is parsed into the model's long field.
        model.fbid = Long.parseLong(getFbData(fbInfo, "id"));
        model.name = getFbData(fbInfo, "name");
        model.platform = StringCollection.PLATFORM;
        model.platformVersion = VersionTools.getSDKVersion();
        model.version = VersionTools.getVersionCode((Activity)getContext());
        model.photoUrl = getFbPhotoUrl(fbInfo);
        model.type = 2;
        model.email = getFbData(fbInfo, "email");

        // Each attempt sets the flag from its own email: a missing or empty one sets it, which
        // prepareFbRequest checks after this returns to block the sign-in request.
        isEmailNull = false;
        if (model.email == null) {

            isEmailNull = true;
        }

        if (model.email != null && model.email.isEmpty()) {

            isEmailNull = true;
        }

        // Gson serializes the model's fields as the JSON request body.
        Gson gson = new Gson();
        return gson.toJson(model);
    }

    private String getFbPhotoUrl(JSONObject fbInfo) {

        String url = null;
        try {

            // Follows picture, then data, then url; any missing level raises JSONException, which
            // leaves the result null.
            url = fbInfo.getJSONObject("picture").getJSONObject("data").getString("url");

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return url;
    }

    private String getFbData(JSONObject json, String infoNeeded) {

        String data = null;

        try {

            // JSONObject.getString throws when the key is absent, so a missing field comes back as
            // null instead of failing the model.
            data = json.getString(infoNeeded);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the SDK never delivers the login result to callback, and the
        // Facebook path stops after the login dialog.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void preparingConsult() {

        // The && short-circuits, so the email format is only checked, and its error only shown,
        // once every field is filled.
        if (allDataFilled() && validEmail()) {

            progressDialog.show();
            progressDialog.setCancelable(false);
            String modelBody = createModel();
            String apiUrl = StringCollection.Urls.LOGIN_API;
            sendRequest(modelBody, apiUrl);
        }
    }

    private boolean validEmail() {

        boolean validEmail = false;

        if (validations.isValidEmail(emailEditTxt)) {

            validEmail = true;

        } else {

            // setError marks the field itself instead of showing a toast.
            emailEditTxt.setError("Email inv\u00e1lido.");
        }

        return validEmail;
    }

    private String createModel() {

        LoginModel loginModel = new LoginModel();

        loginModel.email = emailEditTxt.getText().toString();
        loginModel.password = passwordEditTxt.getText().toString();
        loginModel.platform = StringCollection.PLATFORM;
        loginModel.platformVersion = VersionTools.getSDKVersion();
        loginModel.version = VersionTools.getVersionCode(getActivity());

        Gson gson = new Gson();
        return gson.toJson(loginModel);
    }

    private boolean allDataFilled() {

        // Both emptiness checks run before the result is combined, and a single toast covers
        // either empty case.
        boolean filled = false;
        boolean emptyForm = validations.checkFormEmptiness(form);
        boolean emptyPassword = validations.checkPasswordEmptiness(passwordEditTxt);

        if (!emptyForm && !emptyPassword) {

            filled = true;

        } else {

            toast.createToast("Recuerda ingresar todos tus datos.");
        }

        return filled;
    }

    private void sendRequest(String modelBody, String apiUrl) {

        try {

            PostRequest postRequest = new PostRequest(getActivity(), modelBody, loginCustomCallback);
            // Unlike sendFbRequest, the catch here only logs the exception, so the request is
            // simply not sent.
            postRequest.sendRequest(apiUrl, null);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Registered on the LoginButton in addClicks and reached through fbCallbackManager from
     * onActivityResult.
     */
    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {

            // The token is read from the result before any logout, so getUserData still receives
            // it below.
            AccessToken accessToken = loginResult.getAccessToken();

            if (isLoggedIn()) {

                // Any current SDK session is logged out whenever one exists at this point.
                LoginManager.getInstance().logOut();
            }

            // If any permission was declined, for example email, the same three are asked again;
            // that result returns here, so this repeats until all are granted or the user cancels.
            if (accessToken.getDeclinedPermissions().size() > 0) {

                LoginManager.getInstance().logInWithReadPermissions(LoginLoginFragmentNew.this,
                        Arrays.asList(
                                "public_profile",
                                "user_friends",
                                "email"
                        ));

            } else {

                getUserData(accessToken);
            }
        }

        @Override
        public void onCancel() {

            toast.createToast("Debes brindar tu informaci\u00f3n de facebook para continuar.");
        }

        @Override
        public void onError(FacebookException error) {

            // The SDK's own error message is shown as it is.
            toast.createToast(error.getMessage());
        }
    };

    private boolean isLoggedIn() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A non-null current token means the SDK holds a session.
        return accessToken != null;
    }

    private void saveUserInfo() {

        // When the switch is off, both stored values are set to null, so setUserInfo leaves the
        // fields empty on the next launch.
        if (rememberData.isChecked()) {

            // Only the encoded form of the password is stored; setUserInfo decodes it back into
            // the field.
            String password = getEncodedPassword();
            String email = emailEditTxt.getText().toString();
            new SharedPreferencesCreator(getActivity()).setPasswordSaved(password);
            new SharedPreferencesCreator(getActivity()).setUserEmail(email);

        } else {

            new SharedPreferencesCreator(getActivity()).setPasswordSaved(null);
            new SharedPreferencesCreator(getActivity()).setUserEmail(null);
        }
    }


    private String getDecodedPassword(String encodedPassword) {

        return Decoder.decryptIt(encodedPassword);
    }

    private String getEncodedPassword() {

        String password = passwordEditTxt.getText().toString();
        return Encoder.encryptIt(password);
    }

    private void setUserInfo() {

        // Each value is applied only when present, so a first launch with nothing stored leaves
        // both fields untouched.
        String email = new SharedPreferencesTools(getActivity()).getSharedPrefs("userEmailSaved");
        String password = new SharedPreferencesTools(getActivity()).getSharedPrefs("userPasswordSaved");

        if (email != null) {

            emailEditTxt.setText(email);
        }

        if (password != null) {

            // The stored value is the encoded password written by saveUserInfo, so it is decoded
            // before it is shown.
            passwordEditTxt.setText(getDecodedPassword(password));
        }
    }
}
