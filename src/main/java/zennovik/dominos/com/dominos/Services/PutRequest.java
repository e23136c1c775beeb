/*
 * Performs one asynchronous HTTP PUT through the loopj AsyncHttpClient and reports back through a
 * CustomCallbackManager. The Activity, an optional body string and the callback are captured at
 * construction. sendRequest configures a fresh client with the JSON content type, Basic
 * Authorization, platform, version and, if given, token headers, then fires the PUT and returns
 * immediately. When the reply comes, responseReceived gets true for success or false for failure,
 * with the response text and no status code.
 */
package zennovik.dominos.com.dominos.Services;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import zennovik.dominos.com.dominos.Tools.StringCollection;

public class PutRequest {
    private Activity context;
    private String model;

    private CustomCallbackManager callbackManager;

    public PutRequest(Activity context, String model, CustomCallbackManager callbackManager) {
        this.context = context;
        this.model = model;
        this.callbackManager = callbackManager;
    }

    public void sendRequest(String url, String token) throws Exception
    {
        String base64 = generateBase64();
        String versionName = "2.1.7";
        // Creating the client inside the call means no header state is shared between requests.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", base64);
        client.addHeader("platform", StringCollection.PLATFORM);
        client.addHeader("version", versionName);
        // Connection attempts give up after 20000 ms, that is 20 seconds, and surface as a
        // failure.
        client.setConnectTimeout(20000);
        // Without a token, no token header is added to the request.
        if(token != null)
            client.addHeader("token", token);

        StringEntity entity = null;
        // A null model sends the PUT without a body; the body is UTF-8, as in PostRequest.
        if(model != null)
             entity =  new StringEntity(model, "UTF-8");
        // The handler routes 2xx responses to onSuccess and everything else to onFailure.
        client.put(context, url, entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                    callbackManager.responseReceived(false, responseString);
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                    callbackManager.responseReceived(true, responseString);
                }
            }
        );
    }

    /**
     * Produces the Authorization value by Base64-encoding the fixed credential text with NO_WRAP,
     * so the header stays on one line, and prefixing "Basic ".
     */
    private String generateBase64()
    {
        String base = "API_USERNAME:API_PASSWORD";
        String base64 = android.util.Base64.encodeToString(base.getBytes(), android.util.Base64.NO_WRAP);
        return "Basic " + base64;
    }
}
