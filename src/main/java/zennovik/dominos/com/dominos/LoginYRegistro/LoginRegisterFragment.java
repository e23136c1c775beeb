/*
 * Runs the account sign-up screen. It collects name, email, phone and password and checks them
 * when the create-account button is pressed. If they pass, it posts them as JSON and handles the
 * reply in responseReceived. The host activity is captured in onAttach, which runs before
 * onCreateView, and instantiating uses it to build the toast helper and progress dialog. A
 * successful reply clears the stored current order, stores the reply, opens DireccionesDeCuenta
 * and closes the host activity.
 */
package zennovik.dominos.com.dominos.LoginYRegistro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DireccionesDeCuenta;
import zennovik.dominos.com.dominos.Models.SingUpModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Settings.SettingsTerminosCondiciones;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.StringCollection;
import zennovik.dominos.com.dominos.Tools.VersionTools;

import gt.com.dominos.movil.R;

import java.util.ArrayList;

public class LoginRegisterFragment extends Fragment implements CustomCallbackManager {
    /**
     * Password is kept apart from the other three fields because its emptiness is checked by a
     * separate validation call.
     */
    EditText nameEditTxt, emailEditTxt, passwordEditTxt, phoneEditTxt;
    TextView showPassword, hidePassword;
    TextView termsAndConditionsLabel;
    Button btnCreateAccount;
    LinearLayout rootView;
    TextView passFormatLabel;
    TextView phoneFormatLabel;
    ProgressDialog progressDialog;
    ToastErrors toasts;
    /**
     * Set in onAttach; instantiating depends on it being non-null, which the
     * attach-before-createView lifecycle order guarantees.
     */
    Activity context;
    Gson gson;
    /**
     * Holds name, email and phone only, in that order, and is filled by addEditTxtToForm once
     * instantiating has created the list.
     */
    ArrayList<EditText> form;
    EditTextValidationCollection validations;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_register_fragment, container, false);

        // Order matters: instantiating creates the dialog and the form list, so prepareDialog and
        // addEditTxtToForm would hit null fields if run first.
        instantiating(view);
        prepareDialog();
        addEditTxtToForm();

        addClicks();
        addFocusListener();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        this.context = (Activity) context;
    }

    /**
     * Returns a fragment with no arguments; all views and helpers are built later in onCreateView.
     */
    public static LoginRegisterFragment newInstance() {
        LoginRegisterFragment fragment = new LoginRegisterFragment();
        Bundle bundle = new Bundle();
        return fragment;
    }

    private void instantiating(View view) {
        nameEditTxt = view.findViewById(R.id.name);
        emailEditTxt = view.findViewById(R.id.email);
        passwordEditTxt = view.findViewById(R.id.password);
        phoneEditTxt = view.findViewById(R.id.phone);
        passFormatLabel = view.findViewById(R.id.passFormatLabel);
        showPassword = view.findViewById(R.id.showPassword);
        hidePassword = view.findViewById(R.id.hidePassword);
        phoneFormatLabel = view.findViewById(R.id.phoneFormatLabel);
        btnCreateAccount = view.findViewById(R.id.btnCreateAccount);
        termsAndConditionsLabel = view.findViewById(R.id.termsAndConditionsLabel);
        form = new ArrayList<>();
        validations = new EditTextValidationCollection();
        gson = new Gson();
        toasts = new ToastErrors(context);
        progressDialog = new ProgressDialog(context);
    }

    private void addClicks() {
        // Show and hide are two labels that swap visibility, so only one is on screen at a time; a
        // null transformation method displays the password as plain text.
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                hidePassword.setVisibility(View.VISIBLE);
                passwordEditTxt.setTransformationMethod(null);
            }
        });
        hidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                showPassword.setVisibility(View.VISIBLE);
                // A fresh PasswordTransformationMethod masks the characters again.
                passwordEditTxt.setTransformationMethod(new PasswordTransformationMethod());
            }
        });
        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preparingConsult();
            }
        });
    }

    private void addFocusListener() {
        passwordEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // hasFocus is true when the field gains focus. The hint bounces in for 700 ms and is
                // hidden again when focus leaves.
                if (hasFocus) {
                    passFormatLabel.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.Bounce).duration(700).playOn(passFormatLabel);
                } else {
                    passFormatLabel.setVisibility(View.GONE);
                }
            }
        });
        phoneEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    phoneFormatLabel.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.Bounce).duration(700).playOn(phoneFormatLabel);
                } else {
                    phoneFormatLabel.setVisibility(View.GONE);
                }
            }
        });
        // The terms label opens SettingsTerminosCondiciones as a separate activity; the form stays
        // as typed underneath.
        termsAndConditionsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SettingsTerminosCondiciones.class);
                startActivity(intent);
            }
        });
    }


    private void prepareDialog() {
        // Not cancelable, so the user cannot dismiss it while the request is pending; only
        // responseReceived or the catch in sendRequest dismiss it.
        progressDialog.setCancelable(false);
    }

    private void preparingConsult() {
        // The && chain stops at the first failure. For example, an empty name shows only the
        // fill-in toast, and a bad email stops before the phone is checked, so one problem is
        // reported per tap.
        if (allDataFilled() && validEmail() && validPhone()) {
            // Shown before sending so that an exception thrown while building or sending the
            // request can dismiss it in sendRequest's catch.
            progressDialog.show();
            sendRequest();
        }
    }

    private void addEditTxtToForm() {
        form.add(nameEditTxt);
        form.add(emailEditTxt);
        form.add(phoneEditTxt);
    }

    private boolean allDataFilled() {
        // Both checks always run, and either one being empty produces the same single toast.
        boolean isFormEmpty = validations.checkFormEmptiness(form);
        boolean isPasswordEmpty = validations.checkPasswordEmptiness(passwordEditTxt);
        if (isFormEmpty || isPasswordEmpty) {
            toasts.createToast("Recuerda ingresar todos tus datos.");
            return false;
        }
        return true;
    }

    private boolean validEmail() {
        if (validations.isValidEmail(emailEditTxt)) {
            return true;
        }
        // setError marks the field itself, so the message appears on the email box rather than as
        // a toast.
        emailEditTxt.setError("Email inválido.");
        return false;
    }

    private boolean validPhone() {
        if (validations.isValidPhone(phoneEditTxt)) {
            return true;
        }
        phoneEditTxt.setError("Teléfono inválido.");
        // The toast gives the length rule to the user; the actual check is whatever isValidPhone
        // applies.
        toasts.createToast("El número telefónico debe contener 8 caracteres.");
        return false;
    }

    /**
     * Field text is copied as typed, without trimming. type is fixed at 1, and platform data comes
     * from StringCollection and VersionTools. Gson turns the model into the JSON request body.
     */
    private String createModel() {
        SingUpModel model = new SingUpModel();
        model.type = 1;
        model.email = emailEditTxt.getText().toString();
        model.password = passwordEditTxt.getText().toString();
        model.platform = StringCollection.PLATFORM;
        model.platformVersion = VersionTools.getSDKVersion();
        model.version = VersionTools.getVersionCode(context);
        model.phone = phoneEditTxt.getText().toString();
        model.name = nameEditTxt.getText().toString();
        return gson.toJson(model);
    }

    private void sendRequest() {
        String modelBody = createModel();
        String apiUrl = StringCollection.Urls.SING_UP_API;
        try {
            // This fragment is the callback, so the server's answer arrives in responseReceived.
            PostRequest request = new PostRequest(context, modelBody, this);
            request.sendRequest(apiUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            toasts.createToast("Algo salió mal, inténtalo más tarde");
        }
    }


    @Override
    public void responseReceived(boolean isSuccessful, String response) {
        progressDialog.dismiss();
        // A null response is treated as a network failure whatever isSuccessful says.
        if (response == null) {
            toasts.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        } else if (isSuccessful) {
            // The stored current order is cleared first, then the response is stored through the
            // three-argument SharedPreferencesCreator constructor.
            new SharedPreferencesCreator(context).currentOrderCreator(null);
            new SharedPreferencesCreator(context, response, false);
            Intent intent = new Intent(context, DireccionesDeCuenta.class);
            // Passes 1 under previousActivity for the next screen to read.
            intent.putExtra("previousActivity", 1);
            startActivity(intent);
            // Finishing the host activity keeps Back from returning to the sign-up form.
            context.finish();
        } else {
            // A failed reply that has a body is handed to ErrorParser, which shows its message as
            // a toast.
            new ErrorParser(context, response).showErrorWhitToast();
        }
    }
}
