/*
 * Runs the first step of password recovery: the user enters an email, and the screen posts it to
 * the forgot-password API so a temporary code can be issued. The Next button runs prepareRequest,
 * which validates the field, checks connectivity and sends a JSON body through PostRequest, with
 * this activity as the callback. On success it opens IngresoPassTemporal and passes the email as
 * an extra, which that screen needs to build its own request. Cancel simply closes the screen.
 */
package zennovik.dominos.com.dominos.ForgotPassword;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.MainActivity;
import zennovik.dominos.com.dominos.Models.ForgotPasswordModel;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.EditTextValidationCollection;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.util.ArrayList;

public class RecuperarPassword extends MainActivity implements CustomCallbackManager {

    Button btnNext;
    Button btnCancel;
    TextView bannerText;
    EditText editTxtEmail;

    EditTextValidationCollection validations;
    /**
     * Fields that checkFormEmptiness inspects; here it holds only the email field.
     */
    ArrayList<EditText> form;
    ToastErrors toast;
    Gson gson;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DominosApplication) getApplication()).startTracking();
        setContentView(R.layout.recuperar_password);

        instantiating();
        addToForm();
        changeFont();
        addClickListeners();

    }

    private void instantiating(){
        btnNext     = (Button) findViewById(R.id.btnNext);
        btnCancel   = (Button) findViewById(R.id.btnCancel);
        bannerText  = (TextView) findViewById(R.id.bannerText);
        editTxtEmail= (EditText) findViewById(R.id.editTxtEmail);

        validations = new EditTextValidationCollection();
        form    = new ArrayList<>();
        toast   = new ToastErrors(this);
        gson    = new Gson();
        progressDialog = new ProgressDialog(this);
    }

    private void addClickListeners(){

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareRequest();
            }
        });

        // Closes this screen and returns to whatever activity opened it.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void changeFont(){
        Typeface titlingRegular = Typeface.createFromAsset(getAssets(), "big-noodle-titling.ttf");
        bannerText.setTypeface(titlingRegular);
    }

    /**
     * Both checks are computed before branching, but an empty field wins: its toast shows even
     * when the email would also fail validation. An invalid email is flagged on the field itself
     * with setError rather than with a toast. The progress dialog appears only after the body is
     * built, just before the post to FORGOT_PASSWORD_API.
     */
    private void prepareRequest(){

        boolean isFormEmpty     = validations.checkFormEmptiness(form);
        boolean isValidEmail    = validations.isValidEmail(editTxtEmail);

        if(isFormEmpty) {
            toast.createToast("Este campo no puede estar vacío.");
        } else if(!isValidEmail){
            editTxtEmail.setError("Email inválido.");
        } else {

            boolean isCon = InternetConnection.isConnected(this);

            if(!isCon){
                toast.createToast("No estás conectado a internet.");
            } else {

                String model    = setUserInfo();
                String apiUrl   = StringCollection.Urls.FORGOT_PASSWORD_API;

                if(model == null){
                    toast.createToast("Algo salió mal, inténtalo más tarde");
                } else {
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    sendRequest(model, apiUrl);
                }
            }
        }
    }

    private void addToForm(){
        form.add(editTxtEmail);
    }

    /**
     * The body carries only the email, taken as typed and without trimming.
     */
    private String setUserInfo(){

        ForgotPasswordModel user = new ForgotPasswordModel();
        user.email = editTxtEmail.getText().toString();

        return gson.toJson(user);
    }

    private void sendRequest(String model, String apiUrl){

        try {
            // This activity serves as both the context and the callback, so the result arrives in
            // responseReceived.
            PostRequest postApi = new PostRequest(this, model, this);
            postApi.sendRequest(apiUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    @Override
    public void responseReceived(boolean isSuccess, String response) {

        progressDialog.dismiss();

        if(isSuccess) {
            Intent intent = new Intent(this, IngresoPassTemporal.class);
            intent.putExtra("email", editTxtEmail.getText().toString());
            startActivity(intent);
        } else {
            ErrorParser error = new ErrorParser(this, response);
            error.showErrorWhitToast();
        }
    }
}
