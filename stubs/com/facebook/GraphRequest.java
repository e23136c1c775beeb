// Stand-in for the Facebook SDK's GraphRequest (com.facebook, not available here). A "me" request
// answers, on the main thread, with the profile of the token's stand-in account.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK, executeAsync sends no network request and ignores the parameters: on the main
 * looper it parses the token's getProfile string, and a string that is not JSON gives a null
 * object.
 */
public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final GraphRequestAsyncTask executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String raw = accessToken.getProfile();
                JSONObject object = null;
                try {
                    object = new JSONObject(raw);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onCompleted(object, new GraphResponse(raw));
            }
        });
        return new GraphRequestAsyncTask();
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
