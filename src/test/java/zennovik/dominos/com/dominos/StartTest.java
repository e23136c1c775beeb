package zennovik.dominos.com.dominos;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zennovik.dominos.com.dominos.LoginYRegistro.Login;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher screen resumes a stored session or sends the user to Login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSessionLoginOpens() {
        AppRun.open(TransitionActivity.class);
        assertEquals(Login.class.getName(), AppRun.started().getComponent().getClassName());
    }

    @Test
    public void storedSessionIsCheckedAndMenuOpens() throws Exception {
        AppRun.signIn("ana@example.com", "secreto1");
        AppRun.open(TransitionActivity.class);
        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
    }

    @Test
    public void refusedTokenShowsExpiredSession() {
        AppRun.app().getSharedPreferences(StringCollection.PREFERENCES, 0).edit().putString("token", "caducado").commit();
        AppRun.open(TransitionActivity.class);
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringCollection.StringsErrors.EXPIRED_SESSION, shadowOf(dialog).getMessage().toString());
    }
}
