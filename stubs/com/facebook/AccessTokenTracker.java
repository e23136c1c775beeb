// Stand-in for the Facebook SDK's AccessTokenTracker (com.facebook, not available here), used only
// by the old login fragment, whose override is empty: tracking is a no-op.
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
