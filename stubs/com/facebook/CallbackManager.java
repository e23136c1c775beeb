// Stand-in for the Facebook SDK's CallbackManager (com.facebook, not available here). The stand-in
// sign-in answers its callback directly, so onActivityResult only accepts the call.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
