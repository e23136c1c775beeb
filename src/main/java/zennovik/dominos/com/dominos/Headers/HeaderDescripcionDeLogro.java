/*
 * Sets up the achievement-detail top bar on top of Header's shared setup. It adds a back button
 * that finishes the activity and a share button that sends the activity's "url" extra as plain
 * text through a chooser. After a share, it fetches user data with the stored token through its
 * own callback. That callback saves the token returned in the response, shows the invalid-token
 * dialog for error code 27, and otherwise shows the server's error.
 */
package zennovik.dominos.com.dominos.Headers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

public class HeaderDescripcionDeLogro extends Header {
    Activity context;

    ProgressDialog progressDialog;

    ImageView backBtn;
    TextView activityTitle;
    ImageView btnShare;

    CustomCallbackManager customCallbackManager;
    ToastErrors toast;

    /**
     * addCallbacks runs before addClick, so customCallbackManager already exists before any click
     * can start a request.
     */
    public HeaderDescripcionDeLogro(Activity context) {
        super(context);

        this.context = context;

        instantiating();
        changeFont();
        addCallbacks();
        addClick();
    }

    private void instantiating() {
        backBtn = (ImageView) context.findViewById(R.id.backBtn);
        activityTitle = (TextView) context.findViewById(R.id.activityTitle);
        btnShare = (ImageView) context.findViewById(R.id.btnShare);

        toast = new ToastErrors(context);

        progressDialog = new ProgressDialog(context);

    }

    private void addCallbacks(){

        // A separate anonymous callback keeps the user-data response out of Header's
        // responseReceived, which handles the parameters request.
        customCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isSuccess, String response) {

                progressDialog.dismiss();

                if(!isSuccess && response == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if(isSuccess) {
                    JsonParser json = new JsonParser();
                    String authToken = json.getToken(response);
                    new SharedPreferencesCreator(context).tokenCreator(authToken);
                } else {
                    // This parser is built without a context only to read the error code. Code 27
                    // opens the invalid-token dialog, and any other code is shown by a second
                    // parser that has the context.
                    ErrorParser error = new ErrorParser(response);
                    int errorCode   = error.getSingleErrorCode();

                    if(errorCode == 27){
                        InvalidTokenAlertDialog alertDialog = new InvalidTokenAlertDialog(context);
                        alertDialog.alertDialogBuilder();
                    } else {
                        ErrorParser errors = new ErrorParser(context, response);
                        errors.showErrorWhitToast();
                    }
                }
            }
        };
    }

    private void addClick(){

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });

        // The request starts right after the chooser is launched, not after the user finishes
        // sharing. It runs even if the chooser is dismissed.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                String shareBody = context.getIntent().getStringExtra("url");

                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Compartir"));
                prepareRequest();
            }
        });
    }

    private void changeFont(){
        Typeface titlingRegular = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        activityTitle.setTypeface(titlingRegular);
    }

    /**
     * This private method belongs to this class and is separate from Header's private
     * prepareRequest. When offline it shows a toast and sends nothing; otherwise it sends the
     * stored token with the request.
     */
    private void prepareRequest(){

        boolean isCon = InternetConnection.isConnected(context);

        if (!isCon) {
            toast.createToast("No estás conectado a internet.");
        } else {
            progressDialog.show();
            progressDialog.setCancelable(false);

            String apiUrl = StringCollection.Urls.GET_USER_DATA_API;
            String token = new SharedPreferencesTools(context).getToken();
            sendRequest(apiUrl, token);
        }
    }

    /**
     * When creating or sending the request throws, no callback will arrive, so the dialog is
     * dismissed here to avoid leaving the screen blocked.
     */
    private void sendRequest(String apiUrl, String token) {

        try {
            GetRequest getRequest = new GetRequest(context, null, customCallbackManager);
            getRequest.sendRequest(apiUrl, token);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }
}
