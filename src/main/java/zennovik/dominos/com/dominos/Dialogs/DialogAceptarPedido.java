/*
 * Asks the user to confirm an order and, on yes, posts the order model to the process-order URL
 * and handles the server reply. The constructor shows the dialog with the address and total, then
 * finds and wires the buttons inside it. A yes checks the connection and the stored token before
 * sending through PostRequest, with this object as the callback. responseReceived then either
 * clears the current order, stores the returned token and opens the receipt screen, or shows an
 * error. A non-cancelable progress dialog covers the time between send and reply.
 */
package zennovik.dominos.com.dominos.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import zennovik.dominos.com.dominos.Carretilla.ComprobantePago;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.PostRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

public class DialogAceptarPedido implements CustomCallbackManager {
    private static String TAG = "DialogAceptarPedido";
    Dialog dialog;
    Activity context;

    private Button btnYes, btnNo;
    private ProgressDialog progressDialog;
    private ToastErrors toast;

    /**
     * Order payload handed to PostRequest together with the stored token.
     */
    private String model;
    private String addressDescription;
    private String total;
    /**
     * Only passed on to the receipt screen; the request does not use it.
     */
    private boolean isCreditCard;


    public DialogAceptarPedido(Activity context, String model, String address, String total, boolean isCreditCard) {
        this.context = context;
        this.model = model;
        this.addressDescription = address;
        this.total = total;
        this.isCreditCard = isCreditCard;
        // The order matters: instantiating looks the buttons up inside the content view that
        // prepareDialog sets.
        prepareDialog();
        instantiating();
        addClicks();
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_aceptar_pedido);
        TextView titleDialogText = (TextView) dialog.findViewById(R.id.titleDialogText);
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        titleDialogText.setTypeface(typeFace);

        TextView addressDescription = (TextView)dialog.findViewById(R.id.addressDescription);
        addressDescription.setText(this.addressDescription);

        TextView totalLabel = (TextView)dialog.findViewById(R.id.totalLabel);
        totalLabel.setText(total);
        dialog.show();
    }

    private void instantiating(){
        btnYes = (Button)dialog.findViewById(R.id.btnYes);
        btnNo = (Button)dialog.findViewById(R.id.btnNo);
        progressDialog = new ProgressDialog(context);
        toast = new ToastErrors(context);
    }

    private void addClicks() {

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                prepareRequest();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    private void prepareRequest() {
        if (!InternetConnection.isConnected(context)){
            dialog.dismiss();
            new ToastErrors(context).createToast("No estás conectado a internet.");
        } else {
            SharedPreferencesTools mySharedPreferencesTools = new SharedPreferencesTools(context);
            String token = mySharedPreferencesTools.getToken();
            // With no stored token nothing is sent, and the anonymous variant of the invalid-token
            // alert is shown instead.
            if (token == null) {
                InvalidTokenAlertDialog dialog = new InvalidTokenAlertDialog(context);
                dialog.alertDialogBuilderAnon();
            } else {
                String url = StringCollection.Urls.PROCESS_ORDER;
                progressDialog.show();
                // Non-cancelable, so the user cannot close it while the request is in flight; only
                // responseReceived or the catch below dismiss it.
                progressDialog.setCancelable(false);
                sendRequest(url, token);
            }
        }
    }

    private void sendRequest(String url, String token) {
        try {
            Log.d(TAG, "model " + model + " url " + url);
            PostRequest request = new PostRequest(context, model, this);
            request.sendRequest(url, token);
        } catch (Exception e) {
            progressDialog.dismiss();
            new ToastErrors(context).createToast("Algo salió mal, inténtalo más tarde");
            e.printStackTrace();
        }
    }

    @Override
    public void responseReceived(boolean success, String response) {
        progressDialog.dismiss();
        dialog.dismiss();
        Log.d(TAG, "success " + success);
        if (!success && response == null) {
            toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
        } else if (success) {
            // The order stored on the device is cleared, and the token from the reply replaces the
            // stored one before the screen is left.
            new SharedPreferencesCreator(context).currentOrderCreator(null); //Set current order to null.
            String token = new JsonParser().getToken(response);
            new SharedPreferencesCreator(context).tokenCreator(token); //Set token to json token
            // The whole response body goes to the receipt screen as billInfo, together with the
            // payment type and the address text.
            Intent intent = new Intent(context, ComprobantePago.class);
            intent.putExtra("billInfo", response);
            intent.putExtra("isCreditCard", isCreditCard);
            intent.putExtra("address", addressDescription);
            context.startActivity(intent);
            // Finishing this activity removes it from the back stack, so Back does not return to
            // the confirmation.
            context.finish();
        } else {
            int errorCode = new ErrorParser(context, response).getSingleErrorCode();
            // Error code 27 is handled by clearing the stored token and showing the invalid-token
            // alert; ErrorParser shows any other code as a toast.
            if (errorCode == 27) {
                new SharedPreferencesCreator(context).tokenCreator(null);
                InvalidTokenAlertDialog dialog = new InvalidTokenAlertDialog(context);
                dialog.alertDialogBuilder();
            } else {
                new ErrorParser(context, response).showErrorWhitToast();
            }
        }
    }
}
