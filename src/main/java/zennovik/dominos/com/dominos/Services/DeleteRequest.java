/*
 * Sends one asynchronous HTTP DELETE with the loopj AsyncHttpClient and reports the outcome
 * through a CustomCallbackManager. The constructor stores the calling Activity, an optional body
 * string and the callback. sendRequest then builds a fresh client, sets a JSON content type, a
 * Basic Authorization header, platform and version headers and an optional token, and returns at
 * once. The response later reaches responseReceived with true or false and the body text, and the
 * status code is not passed on.
 */
package zennovik.dominos.com.dominos.Services;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import zennovik.dominos.com.dominos.Tools.StringCollection;

public class DeleteRequest {
    private Activity context;
    private String model;

    private CustomCallbackManager callbackManager;

    public DeleteRequest(Activity context, String model, CustomCallbackManager callbackManager) {
        this.context = context;
        this.model = model;
        this.callbackManager = callbackManager;
    }

    public void sendRequest(String url, String token) throws Exception
    {
        String base64 = generateBase64();
        String versionName = "2.1.7";
        // A new client on each call keeps the headers of one request out of the next.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", base64);
        client.addHeader("platform", StringCollection.PLATFORM);
        client.addHeader("version", versionName);
        // The timeout is 20000 ms, so a connection that is not made within 20 seconds ends as a
        // failure.
        client.setConnectTimeout(20000);
        // When token is null, the request goes out with no token header at all.
        if(token != null)
            client.addHeader("token", token);

        StringEntity entity = null;
        // A null model sends the DELETE with no body; the body is UTF-8, as in PostRequest.
        if(model != null)
             entity =  new StringEntity(model, "UTF-8");
        // TextHttpResponseHandler hands over the body as text: 2xx replies go to onSuccess and all
        // other replies go to onFailure.
        client.delete(context, url, entity, "application/json", new TextHttpResponseHandler() {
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
     * Builds the Basic Authorization value: the fixed user:password text, Base64-encoded with
     * NO_WRAP so no line break lands inside the header.
     */
    private String generateBase64()
    {
        String base = "API_USERNAME:API_PASSWORD";
        String base64 = android.util.Base64.encodeToString(base.getBytes(), android.util.Base64.NO_WRAP);
        return "Basic " + base64;
    }
}
