/*
 * Startup router that chooses the first screen from the saved session. Without a network it shows
 * a dialog that closes the app. Without a stored token it opens Login. Otherwise it shows a
 * non-cancelable progress dialog and asks for user data with the token. Success stores the data
 * through SharedPreferencesCreator and opens Menu. A failure is routed by its error code.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.LoginYRegistro.Login;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

public class TransitionActivity extends Activity implements CustomCallbackManager {

    private ProgressDialog progressDialog;
    private SharedPreferences userInfo;
    private AlertDialog.Builder builder;
    private ToastErrors toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_activity);
        instantiating();
        prepareRequest();
    }

    private void instantiating() {
        progressDialog = new ProgressDialog(this);
        userInfo = getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        builder = new AlertDialog.Builder(this);
        toast = new ToastErrors(this);
    }

    /**
     * With isExitBuilder true, "Ok" only finishes this activity. With false, it opens Menu and
     * then finishes. The dialog cannot be dismissed without the button.
     */
    private void prepareBuilder(String message, final boolean isExitBuilder) {
        builder.setMessage(message).setCancelable(false).setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isExitBuilder) {
                            finish();
                        } else {
                            dialog.dismiss();
                            Intent intent = new Intent(TransitionActivity.this, Menu.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void prepareRequest() {
        if (!InternetConnection.isConnected(this)) {
            prepareBuilder("No estás conectado a internet.", true);
        } else {
            String apiUrl = StringCollection.Urls.GET_USER_DATA_API;
            // The token is read from the private preferences file named by
            // StringCollection.PREFERENCES; a missing key gives null.
            String token = userInfo.getString("token", null);
            if (token == null) {
                Intent intent = new Intent(this, Login.class);
                startActivity(intent);
                finish();
            } else {
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendRequest(apiUrl, token);
            }

        }
    }

    private void sendRequest(String url, String token) {
        try {
            new GetRequest(this, null, this).sendRequest(url, token);
        } catch (Exception e) {
            e.printStackTrace();
            // If the request cannot be sent, a dialog reports it and closes the activity.
            prepareBuilder("Algo salió mal, inténtalo más tarde", true);
        }
    }

    @Override
    public void responseReceived(boolean success, String result) {
        // The progress dialog is dismissed first, so every branch below starts without it.
        progressDialog.dismiss();
        // A null result is treated as a network problem, but "Ok" still goes on to Menu.
        if (result == null) {
            prepareBuilder("Comprueba el estado de tu red y vuelve a intentarlo.", false);
        } else if (success) {
            new SharedPreferencesCreator(this, result, false);
            Intent intent = new Intent(this, Menu.class);
            startActivity(intent);
            finish();
        } else {
            int errorId = new ErrorParser(this, result).getSingleErrorCode();
            // Error code 27 shows InvalidTokenAlertDialog. Any other error shows the raw response
            // as a toast, deletes the stored token so the next launch goes to Login, and shows
            // ErrorParser's alert.
            if (errorId == 27) {
                InvalidTokenAlertDialog invalidTokenAlertDialog = new InvalidTokenAlertDialog(this);
                invalidTokenAlertDialog.alertDialogBuilder();
            } else {
                toast.createToast(result);
                SharedPreferences.Editor editor = userInfo.edit();
                editor.remove("token");
                // commit writes synchronously, so the token is already gone before the alert
                // appears.
                editor.commit();
                ErrorParser errorParser = new ErrorParser(this, result);
                errorParser.showErrorWhitAlertDialog();
            }
        }

    }
}
