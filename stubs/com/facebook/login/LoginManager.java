// Stand-in for the Facebook SDK's LoginManager (com.facebook.login, not available here). The
// stand-in account is a JSON profile file named by the system property "facebook.profile"
// (id, name, email, gender, picture.data.url). Signing in with it set makes a token for that
// profile the current one and reports onSuccess; without it the sign-in reports onCancel.
package com.facebook.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.json.JSONObject;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn();
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Signs in with the stand-in account and reports to the registered callback.
     */
    public void logIn() {
        String path = System.getProperty("facebook.profile");
        if (path == null) {
            callback.onCancel();
            return;
        }
        String profile;
        try {
            profile = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
            new JSONObject(profile);
        } catch (Exception e) {
            callback.onError(new FacebookException("No se pudo leer el perfil de Facebook."));
            return;
        }
        AccessToken accessToken = new AccessToken(profile);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
