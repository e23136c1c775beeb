/*
 * Shows a yes/no confirmation dialog and, when the user confirms, ends the session by sending a
 * DELETE request to the logout endpoint with the stored token. The class is its own callback for
 * that request. The constructor must create and show the dialog before it looks up the buttons and
 * binds their clicks. On success it signs out of the Facebook SDK if that SDK is signed in, clears
 * the stored session data and restarts at Login in a fresh task. On failure it shows either a
 * network toast, the invalid-token dialog or the server's parsed error.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.LoginYRegistro.Login;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.DeleteRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

public class DialogCerrarSesion implements CustomCallbackManager {
    Activity context;
    Dialog dialog;
    Button btnYes, btnNo;
    ToastErrors toast;
    ProgressDialog progressDialog;
    SharedPreferences userInfo;
    SharedPreferences.Editor editor;

    public DialogCerrarSesion(Activity context) {
        this.context = context;
        prepareDialog();
        instantiating();
        addClicks();
    }

    /**
     * Reuses the dialog_eliminar_direccion layout, so the title is overwritten here and the yes/no
     * buttons come from that layout.
     */
    private void prepareDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_eliminar_direccion);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);
        titleDialogText.setText("Cerrar sesión");
        dialog.show();
    }

    /**
     * Must run after prepareDialog, because the buttons are looked up inside the dialog's content
     * view, which only exists after setContentView.
     */
    private void instantiating() {
        toast = new ToastErrors(context);
        progressDialog = new ProgressDialog(context);
        userInfo = context.getSharedPreferences(StringCollection.PREFERENCES,Context.MODE_PRIVATE);
        btnYes = (Button) dialog.findViewById(R.id.btnYes);
        btnNo = (Button) dialog.findViewById(R.id.btnNo);
    }

    private void addClicks() {
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation closes before the request starts, so only the progress spinner
                // is visible while the logout call runs.
                dialog.dismiss();
                prepareRequest();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void prepareRequest() {
        if(InternetConnection.isConnected(context)){
            SharedPreferencesTools pref = new SharedPreferencesTools(context);
            String token = pref.getToken();
            // A null token means there is no signed-in session to end, so the anonymous variant of
            // the invalid-token dialog is shown and nothing is sent.
            if(token == null){
                new InvalidTokenAlertDialog(context).alertDialogBuilderAnon();
            }else{
                progressDialog.show();//Progress dialog
                // Made non-cancelable so the user cannot dismiss it while waiting. It is closed by
                // responseReceived, or by sendRequest's catch block if the request cannot be
                // started.
                progressDialog.setCancelable(false);
                sendRequest(token);
            }
        }else{
            toast.createToast("No estás conectado a internet.");
        }
    }

    private void sendRequest(String token){
        try{
            String url = StringCollection.Urls.LOGOUT_API;
            // Passing this dialog as the callback makes the result arrive in responseReceived
            // below.
            new DeleteRequest(context,null,this).sendRequest(url,token);
        }catch (Exception e){
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }

    @Override
    public void responseReceived(boolean success, String responseBody) {
        progressDialog.dismiss();
        // A failure with no body is treated as a network problem. A failure with a body is parsed
        // for the server's error code further down.
        if(success == false && responseBody == null){
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        }else{
            if(success){
                // Only signs out of the Facebook SDK when it holds an access token, so users who
                // signed in another way skip this step.
                if(isLoggedIn()){
                    LoginManager.getInstance().logOut();
                }
                // Passing null clears each stored value in turn: the token, both stored dates and
                // the current order.
                new SharedPreferencesCreator(context).tokenCreator(null);
                new SharedPreferencesCreator(context).setDateMenu(null);
                new SharedPreferencesCreator(context).setDatePromos(null);
                new SharedPreferencesCreator(context).currentOrderCreator(null);
                context.finish();
                Intent intent = new Intent(context,Login.class);
                // NEW_TASK together with CLEAR_TASK discards the existing back stack, so pressing
                // back from Login cannot return to a signed-in screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }else{
                int numError = new ErrorParser(responseBody).getSingleErrorCode();
                // Error code 27 gets the non-anonymous invalid-token dialog; any other code is
                // shown as a toast by ErrorParser.
                if (numError == 27){
                    new InvalidTokenAlertDialog(context).alertDialogBuilder();
                }else{
                    new ErrorParser(context, responseBody).showErrorWhitToast();
                }
            }
        }
    }

    private boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }
}
