/*
 * Callback contract passing a success flag together with an Activity.
 */
package zennovik.dominos.com.dominos.Callbacks;

import android.app.Activity;

public interface OkCallback {
    void responseReceived(boolean isSucess, Activity context);
}
