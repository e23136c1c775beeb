package zennovik.dominos.com.dominos;

import android.app.Application;
import android.util.Log;

/**
 * The app's Application class, named in the manifest. Screens call startTracking() as their first
 * step to start the app's analytics tracking.
 *
 * The analytics service the tracking was sent to is not part of this project. This class
 * only stands in for it and tracks nothing; it writes one log line, once, saying tracking started.
 */
public class DominosApplication extends Application {

    private static final String TAG = "DominosApplication";
    private boolean trackingStarted = false;

    public void startTracking() {
        // Every screen calls this, so only the first call does anything.
        if (!trackingStarted) {
            trackingStarted = true;
            Log.i(TAG, "Tracking started");
        }
    }
}
