/*
 * Runs the second step of password recovery: the user types the temporary code they received and a
 * new password, and the screen posts both, along with the email passed in by RecuperarPassword, to
 * the restore-password API. onCreate wires the views, and the Next button runs prepareRequest,
 * which validates the input, checks connectivity, shows a blocking progress dialog and sends a
 * JSON body through PostRequest. The activity is its own callback, so the answer arrives in
 * responseReceived. A success shows a confirmation dialog that leads to a fresh Login task. A
 * failure is reported through a toast.
 */
package zennovik.dominos.com.dominos.ForgotPassword;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.LoginYRegistro.Login;
import zennovik.dominos.com.dominos.MainActivity;
import zennovik.dominos.com.dominos.Models.RestorePasswordModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.util.ArrayList;

public class IngresoPassTemporal extends MainActivity implements CustomCallbackManager{

    Button btnNext;
    EditText passwordEditTxt;
    TextView bannerText;
    TextView showPassword;
    TextView hidePassword;
    EditText tempCodeEditTxt;

    EditTextValidationCollection validations;
    ToastErrors toast;
    /**
     * Fields that checkFormEmptiness inspects. It holds only the temporary-code field, because the
     * new password is checked separately by checkPasswordEmptiness.
     */
    ArrayList<EditText> form;
    Gson gson;
    /**
     * Shown as non-cancelable while a request is in flight and dismissed as the first step of
     * responseReceived, so the user cannot act until the server answers.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DominosApplication) getApplication()).startTracking();
        setContentView(R.layout.ingresar_password_temporal);

        // The order matters: instantiating fills the view fields and creates form, and addToForm,
        // changeFont and addClickListeners all dereference them.
        instantiating();
        addToForm();
        changeFont();
        addClickListeners();

    }

    private void instantiating() {
        btnNext     = (Button) findViewById(R.id.btnNext);
        bannerText  = (TextView) findViewById(R.id.bannerText);
        passwordEditTxt = (EditText) findViewById(R.id.passwordEditTxt);
        showPassword    = (TextView) findViewById(R.id.showPassword);
        hidePassword    = (TextView) findViewById(R.id.hidePassword);

        validations = new EditTextValidationCollection();
        toast = new ToastErrors(this);
        gson = new Gson();
        tempCodeEditTxt = (EditText) findViewById(R.id.tempCodeEditTxt);
        form = new ArrayList<>();
        progressDialog = new ProgressDialog(this);
    }

    private void addClickListeners(){
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareRequest();
            }
        });

        // The show and hide labels swap visibility so only one is offered at a time. A null
        // transformation method displays the password as plain text, and a new
        // PasswordTransformationMethod masks it again.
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
    }

    private void addToForm(){
        form.add(tempCodeEditTxt);
    }

    private void changeFont(){
        Typeface titlingRegular = Typeface.createFromAsset(getAssets(), "big-noodle-titling.ttf");
        bannerText.setTypeface(titlingRegular);
    }

    /**
     * Non-cancelable, so the only way out is Ok. Ok opens Login with NEW_TASK and CLEAR_TASK,
     * which empties the task's back stack so Back cannot return to the recovery screens, and
     * finish then ends this activity.
     */
    private void prepareAlertDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Tu contraseña ha sido cambiada. Ahora puedes iniciar sesión con tu nueva contraseña.")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(IngresoPassTemporal.this, Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty temporary code, then empty
     * new password, then no connectivity. Only when all three pass is the dialog shown and the
     * JSON body posted to RESTORE_PASSWORD_API.
     */
    private void prepareRequest(){

        boolean isEmptyForm = validations.checkFormEmptiness(form);

        if(isEmptyForm) {
            toast.createToast("Recuerda ingresar todos tus datos.");
        } else {

            boolean isEmptyPassword = validations.checkPasswordEmptiness(passwordEditTxt);

            if(isEmptyPassword){
                toast.createToast("Recuerda ingresar todos tus datos.");
            } else {

                boolean isCon = InternetConnection.isConnected(this);

                if (!isCon) {
                    toast.createToast("No estás conectado a internet.");
                } else {
                    progressDialog.show();
                    progressDialog.setCancelable(false);

                    String model = setUserInfo();
                    String apiUrl = StringCollection.Urls.RESTORE_PASSWORD_API;
                    sendRequest(model, apiUrl);
                }
            }
        }
    }

    private void sendRequest(String model, String apiUrl) {

        try {
            // This activity is passed both as the context and as the callback, so the result comes
            // back through responseReceived. Any exception while creating or sending the request
            // is logged and reported with a generic toast.
            PostRequest postApi = new PostRequest(this, model, this);
            postApi.sendRequest(apiUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    /**
     * Builds the body from the "email" extra set by RecuperarPassword and the raw text of both
     * fields, without trimming. If the extra is missing the email is null, and Gson's default
     * settings omit null fields from the JSON.
     */
    private String setUserInfo(){

        RestorePasswordModel restorePasswordModel = new RestorePasswordModel();

        String email        = getIntent().getStringExtra("email");
        String code         = tempCodeEditTxt.getText().toString();
        String newPassword  = passwordEditTxt.getText().toString();

        restorePasswordModel.email = email;
        restorePasswordModel.code = code;
        restorePasswordModel.newPassword = newPassword;

        return gson.toJson(restorePasswordModel);
    }

    @Override
    public void responseReceived(boolean isSuccess, String response) {

        progressDialog.dismiss();

        if(!isSuccess && response == null) {
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        } else if(isSuccess) {
            prepareAlertDialog();
        } else {
            ErrorParser error = new ErrorParser(this, response);
            error.showErrorWhitToast();
        }
    }
}
