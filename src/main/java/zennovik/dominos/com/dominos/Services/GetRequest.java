/*
 * Issues one asynchronous HTTP GET through the loopj AsyncHttpClient and hands the result to a
 * CustomCallbackManager. The Activity, an optional body string and the callback are fixed when the
 * object is built. Each sendRequest call sets up a new client with the JSON content type, Basic
 * Authorization, platform, version and optional token headers, starts the request and returns
 * without waiting. The callback later receives only a success flag and the response text, and the
 * HTTP status code is dropped.
 */
package zennovik.dominos.com.dominos.Services;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import zennovik.dominos.com.dominos.Tools.StringCollection;

public class GetRequest {
    private Activity context;
    private String model;

    private CustomCallbackManager callbackManager;

    public GetRequest(Activity context, String model, CustomCallbackManager callbackManager) {
        this.context = context;
        this.model = model;
        this.callbackManager = callbackManager;
    }

    public void sendRequest(String url, String token) throws Exception
    {
        String base64 = generateBase64();
        String versionName = "2.1.7";
        // The client is built per call, so headers never carry over between requests.
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json");
        client.addHeader("Authorization", base64);
        client.addHeader("platform", StringCollection.PLATFORM);
        client.addHeader("version", versionName);
        // A 20000 ms connect timeout gives the server 20 seconds to accept the connection.
        client.setConnectTimeout(20000);
        // A null token leaves the token header out entirely.
        if(token != null)
            client.addHeader("token", token);

        StringEntity entity = null;
        // A null model sends the GET without a body; the body is UTF-8, as in PostRequest.
        if(model != null)
             entity =  new StringEntity(model, "UTF-8");
        // A 2xx reply lands in onSuccess; any other status, or a transport error, lands in
        // onFailure.
        client.get(context, url, entity, "application/json", new TextHttpResponseHandler() {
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
     * Returns "Basic " followed by the Base64 of the fixed credential text; NO_WRAP keeps the
     * encoded value on a single header line.
     */
    private String generateBase64()
    {
        String base = "API_USERNAME:API_PASSWORD";
        String base64 = android.util.Base64.encodeToString(base.getBytes(), android.util.Base64.NO_WRAP);
        return "Basic " + base64;
    }
}
