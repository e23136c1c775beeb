// Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget, not available here): a
// plain Button whose click runs the stand-in sign-in (see LoginManager) for its callback.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * Read permissions and the fragment are ignored. A click makes this button's callback the one the
 * shared LoginManager reports to, replacing any other, and then signs in.
 */
public class LoginButton extends Button {

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, callback);
        loginManager.logIn();
        return true;
    }
}
