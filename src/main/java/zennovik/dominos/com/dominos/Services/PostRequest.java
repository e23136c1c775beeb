/*
 * Posts a string body asynchronously with the loopj AsyncHttpClient and relays the reply to a
 * CustomCallbackManager. The constructor only stores the Activity, the body text and the callback.
 * sendRequest creates a new client, adds the JSON content type, Basic Authorization, platform,
 * version and optional token headers, and starts the POST. It returns before any reply arrives.
 * Success or failure is reported later through responseReceived, together with the response text,
 * but without the status code.
 */
package zennovik.dominos.com.dominos.Services;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import zennovik.dominos.com.dominos.Tools.StringCollection;

public class PostRequest {
    private Activity context;
    private String model;

    private CustomCallbackManager callbackManager;

    public PostRequest(Activity context, String model, CustomCallbackManager callbackManager) {
        this.context = context;
        this.model = model;
        this.callbackManager = callbackManager;
    }

    public void sendRequest(String url, String token) throws Exception
    {
        String base64 = generateBase64();
        String versionName = "2.1.7";
        // A new client on each call keeps one request's headers from leaking into another.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", base64);
        client.addHeader("platform", StringCollection.PLATFORM);
        client.addHeader("version", versionName);
        // 20000 ms means 20 seconds to connect before the attempt is reported as a failure.
        client.setConnectTimeout(20000);
        // The token header is sent only when a non-null token is given.
        if(token != null)
            client.addHeader("token", token);

        // Unlike the other request classes, the body is always built here (as UTF-8), so model must
        // be set.
        StringEntity entity = new StringEntity(model, "UTF-8");
            // Non-2xx replies reach onFailure and 2xx replies reach onSuccess; both pass on only
            // the body text.
            client.post(context, url, entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                    callbackManager.responseReceived(false, responseString);
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                    callbackManager.responseReceived(true, responseString);
                }
            });
    }

    /**
     * Encodes the fixed user:password text in Base64 without line wrapping and prefixes "Basic "
     * to form the Authorization header value.
     */
    private String generateBase64()
    {
        String base = "API_USERNAME:API_PASSWORD";
        String base64 = android.util.Base64.encodeToString(base.getBytes(), android.util.Base64.NO_WRAP);
        return "Basic " + base64;
    }
}
