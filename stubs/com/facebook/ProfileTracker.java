// Stand-in for the Facebook SDK's ProfileTracker (com.facebook, not available here), used only by
// the old login fragment, whose override is empty: tracking is a no-op.
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
