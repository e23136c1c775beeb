// Stand-in for the Facebook SDK's AccessToken (com.facebook, not available here). A token of the
// stand-in account: it carries that account's profile and declines no permission.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {

    private static AccessToken current;

    private final String profile;

    public AccessToken(String profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public Set<String> getDeclinedPermissions() {
        return Collections.emptySet();
    }

    String getProfile() {
        return profile;
    }
}
