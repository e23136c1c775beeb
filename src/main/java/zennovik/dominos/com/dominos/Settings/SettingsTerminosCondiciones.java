/*
 * Shows the terms-and-conditions page in a WebView, using a URL cached in shared preferences under
 * "termsUrl". When that key is absent, it calls the parameters endpoint, stores the response
 * through SharedPreferencesCreator.setParametersPreferences and then retries the load. A progress
 * dialog is shown while the request runs and is dismissed either in the callback or when sending
 * throws. Failures are reported by toast, either as a fixed message or as the server errors parsed
 * by ErrorParser.
 */
package zennovik.dominos.com.dominos.Settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;

import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Headers.HeaderSettings;
import zennovik.dominos.com.dominos.MainActivity;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

public class SettingsTerminosCondiciones extends MainActivity {

    Activity context;
    WebView webView;
    CustomCallbackManager customCallbackManager;
    ToastErrors toast;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DominosApplication) this.getApplication()).startTracking();
        setContentView(R.layout.settings_terminos_condiciones);
        addHeader();
        instantiating();
        // The callback must exist before prepareWebView runs, because a missing URL sends the
        // request with customCallbackManager right away.
        setCustomCallbackManager();
        prepareWebView();
    }

    private void addHeader() {
        String title = "Términos y condiciones";
        new HeaderSettings(this, title);
    }

    private void instantiating() {
        context = this;
        webView = (WebView)findViewById(R.id.webView);
        toast = new ToastErrors(context);
        progressDialog = new ProgressDialog(context);
    }

    private void prepareWebView() {
        // A null value means the parameters have not been stored yet, so they are fetched instead.
        String url = new SharedPreferencesTools(context).getSharedPrefs("termsUrl");
        if(url == null) {
            prepareRequest();
        }
        else {
            webView.loadUrl(url);
        }
    }

    private void setCustomCallbackManager() {
        customCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean success, String result) {
                progressDialog.dismiss();
                // A false result with no body is treated as a network failure; a false result with
                // a body is an error payload handed to ErrorParser.
                if(!success && (result == null)) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                }
                else {
                    if(success) {
                        new SharedPreferencesCreator(context).setParametersPreferences(result);
                        // Reads termsUrl again now that the response has been saved, so the page
                        // loads from the freshly stored value.
                        prepareWebView();
                    }
                    else {
                        new ErrorParser(context, result).showErrorWhitToast();
                    }
                }
            }
        };
    }

    private void prepareRequest() {
        if (InternetConnection.isConnected(context) == false){
            toast.createToast("No est\u00e1s conectado a internet.");
        }
        else {
            String url = StringCollection.Urls.GET_PARAMETERS_API;
            progressDialog.show();
            // The dialog is made non-cancelable so the user cannot close it while the callback is
            // still pending.
            progressDialog.setCancelable(false);
            sendParametersRequest(url);
        }
    }

    private void sendParametersRequest(String parameters) {
        try {
            new GetRequest(context, null, customCallbackManager).sendRequest(parameters, null);
        }
        catch(Exception e){
            e.printStackTrace();
            progressDialog.dismiss();
            toast.createToast("Algo sali\u00f3 mal, int\u00e9ntalo m\u00e1s tarde");
        }
    }
}
