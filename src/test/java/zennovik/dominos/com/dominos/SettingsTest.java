/*
 * Robolectric tests for the account screens reached from MiCuenta and Settings: profile edit with
 * a photo, password change and creation, web pages, Facebook link and logout. Each test signs in
 * through AppRun first, or stores a Facebook session built by facebookSession, then opens the
 * screen through MiCuenta's settings button and the Settings row. Results are checked against the
 * backend's answers for /users/me and /users/login and /app/parameters. Because this class has no
 * @After, the one test that sets "facebook.profile" clears it itself in a finally block.
 */
package zennovik.dominos.com.dominos;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import gt.com.dominos.movil.R;
import zennovik.dominos.com.dominos.LoginYRegistro.Login;
import zennovik.dominos.com.dominos.MiCuenta.MiCuenta;
import zennovik.dominos.com.dominos.Settings.Settings;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit my data, change or create the password, FAQ, terms, link Facebook and log out from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Generic failure toast. Its absence is asserted after a password change that must not also
     * report an error.
     */
    private static final String SOMETHING_WRONG = "Algo salió mal, inténtalo de nuevo.";

    /**
     * Edits the name, phone, gender, birth date and photo in one form submission, then checks
     * every field on the backend.
     */
    @Test
    public void editMyDataWithPhoto() throws Exception {
        AppRun.signIn(AppRun.newUser("55500001"), "clave123");
        Activity form = openFromSettings(R.id.editProfileData);
        AppRun.type(form, R.id.editTextName, "María Pérez");
        AppRun.type(form, R.id.phone, "55500009");
        ((Spinner) form.findViewById(R.id.genderSpinner)).setSelection(1);
        AppRun.click(form, R.id.blankView);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so (1991, 6, 21) is July 21 and is stored as
        // "1991-07-21".
        picker.updateDate(1991, 6, 21);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The storage permission is granted before tapping the photo, so the tap goes straight to
        // the gallery pick Intent.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRun.click(form, R.id.profileImage);
        File picked = new File(form.getCacheDir(), "galeria.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 1024x768 PNG is written to the cache directory as the image the gallery returns.
            Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(form);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Sends the picked file's URI back as the result of the ACTION_PICK request.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppRun.click(form, R.id.btnConfirm);

        assertEquals("Tus datos han sido actualizados.", ShadowToast.getTextOfLatestToast());
        assertEquals("María Pérez", ((TextView) form.findViewById(R.id.editTextName)).getText().toString());
        JSONObject user = me().getJSONObject("user");
        assertEquals("María Pérez", user.getString("name"));
        assertEquals("55500009", user.getString("phone"));
        assertEquals("F", user.getString("gender"));
        assertEquals("1991-07-21", user.getString("birthdate"));
        // The photo the backend serves must equal, byte for byte, the profile_photo.jpg file the
        // app left in its cache directory.
        try (InputStream photo = new URL(user.getString("photoUrl")).openStream()) {
            byte[] sent = Files.readAllBytes(new File(form.getCacheDir(), "profile_photo.jpg").toPath());
            assertArrayEquals(sent, photo.readAllBytes());
        }
    }

    /**
     * Changing the password ends the session: the app goes to Login and clears its token, and the
     * backend no longer accepts the old token.
     */
    @Test
    public void changePasswordLogsOutToLogin() throws Exception {
        String email = AppRun.newUser("55500001");
        AppRun.signIn(email, "clave123");
        // The token is kept so that it can be tried against the backend after logout.
        String oldToken = token();
        Activity form = openFromSettings(R.id.editPassword);
        AppRun.type(form, R.id.passwordEditTxt, "clave123");
        AppRun.type(form, R.id.newPasswordEditTxt, "nueva456");
        AppRun.click(form, R.id.btnConfirm);

        assertEquals(Login.class.getName(), AppRun.started().getComponent().getClassName());
        assertEquals("Tu contraseña ha sido actualizada.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(SOMETHING_WRONG));
        assertNull(token());
        // The backend answers the old token with error code 27.
        assertEquals(27, errorCode(AppRun.call("GET", "/users/me", oldToken, null)));
        assertTrue(new JSONObject(login(email, "nueva456")).has("token"));
    }

    /**
     * A Facebook account has no password, so Settings offers to create one. After creating it,
     * Settings must switch to offering a password change.
     */
    @Test
    public void createPasswordForFacebookAccount() throws Exception {
        String email = "fb" + System.nanoTime() + "@example.com";
        facebookSession(String.valueOf(System.nanoTime()), email);
        Activity form = openFromSettings(R.id.setPassword);
        AppRun.type(form, R.id.passwordEditTxt, "propia789");
        AppRun.click(form, R.id.btnConfirm);

        assertEquals("Tu contraseña ha sido creada.", ShadowToast.getTextOfLatestToast());
        // Settings is started again after creation, and its two password rows swap visibility.
        Activity settings = AppRun.next();
        assertEquals(Settings.class, settings.getClass());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.editPasswordContainer).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setPasswordContainer).getVisibility());
        assertTrue(new JSONObject(login(email, "propia789")).has("token"));
    }

    /**
     * The FAQ page loads the URL given by the backend's app parameters.
     */
    @Test
    public void frequentQuestionsPageLoads() throws Exception {
        AppRun.signIn("ana@example.com", "secreto1");
        Activity page = openFromSettings(R.id.frequentQuestions);
        assertEquals(parameter("faqUrl"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void termsPageLoadsFromSettings() throws Exception {
        AppRun.signIn("ana@example.com", "secreto1");
        Activity page = openFromSettings(R.id.termsAndConditions);
        assertEquals(parameter("termsUrl"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * The terms page can also be reached from the registration tab of Login, without a session.
     */
    @Test
    public void termsPageLoadsFromRegistrationTab() throws Exception {
        AppRun.open(TransitionActivity.class);
        Activity login = AppRun.next();
        ((ViewPager) login.findViewById(R.id.loginViewPager)).setCurrentItem(1);
        AppRun.settle();
        AppRun.click(login, R.id.termsAndConditionsLabel);
        Activity page = AppRun.next();
        // Settling lets the new activity's WebView load before its last URL is read.
        AppRun.settle();
        assertEquals(parameter("termsUrl"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Links and unlinks Facebook from Settings, then checks that an offline link attempt is
     * refused without leaving the screen stuck.
     */
    @Test
    public void linkAndUnlinkFacebook() throws Exception {
        AppRun.signIn(AppRun.newUser("55500002"), "clave123");
        String fbId = String.valueOf(System.nanoTime());
        File profile = File.createTempFile("perfil", ".json");
        // A profile with only an id and a name is enough to link an existing account.
        Files.write(profile.toPath(), new JSONObject().put("id", fbId).put("name", "Prueba").toString().getBytes("UTF-8"));
        System.setProperty("facebook.profile", profile.getPath());
        try {
            Activity settings = openSettings();
            AppRun.click(settings, R.id.syncFacebook);
            // Linking finishes only after the backend answers, so the test waits until the unlink
            // button is shown.
            AppRun.waitFor(() -> settings.findViewById(R.id.fbDesync).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, settings.findViewById(R.id.syncFacebook).getVisibility());
            assertEquals(fbId, me().getJSONObject("user").getString("fbId"));

            AppRun.click(settings, R.id.fbDesync);
            AppRun.waitFor(() -> settings.findViewById(R.id.syncFacebook).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, settings.findViewById(R.id.fbDesync).getVisibility());
            // After unlinking, the backend keeps fbId as an empty string.
            assertEquals("", me().getJSONObject("user").getString("fbId"));

            // offline, the link is refused with a message and the screen is not left blocked
            AppRun.online(false);
            AppRun.click(settings, R.id.syncFacebook);
            assertEquals("No estás conectado a internet.", ShadowToast.getTextOfLatestToast());
            // The link button stays visible, so the user can try again.
            assertEquals(View.VISIBLE, settings.findViewById(R.id.syncFacebook).getVisibility());
        } finally {
            // Cleared here because no @After method in this class clears the property.
            System.clearProperty("facebook.profile");
        }
    }

    /**
     * Logout asks for confirmation in a dialog, then clears the token and starts Login as a new
     * task.
     */
    @Test
    public void logOutClearsSessionAndOpensLogin() throws Exception {
        AppRun.signIn(AppRun.newUser("55500001"), "clave123");
        String oldToken = token();
        Activity settings = openSettings();
        AppRun.click(settings, R.id.logout);
        // The "yes" button lives in the dialog's own window, so it is looked up from that decor
        // view.
        AppRun.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnYes);

        Intent login = AppRun.started();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK removes the signed-in screens from the back stack.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(token());
        assertEquals(27, errorCode(AppRun.call("GET", "/users/me", oldToken, null)));
    }

    /**
     * Each form rejects bad input before calling the backend, except the birth date, which is
     * reported but does not stop the update.
     */
    @Test
    public void mistakesTheFormsCheck() throws Exception {
        AppRun.signIn(AppRun.newUser("55500001"), "clave123");
        Activity data = openFromSettings(R.id.editProfileData);
        AppRun.type(data, R.id.phone, "5551");
        AppRun.click(data, R.id.btnConfirm);
        assertEquals("Teléfono inválido.", ShadowToast.getTextOfLatestToast());
        // The 4-digit phone was refused locally, so the backend still holds the original phone.
        assertEquals("55500001", me().getJSONObject("user").getString("phone"));

        AppRun.type(data, R.id.phone, "55500001");
        AppRun.type(data, R.id.editTextName, "Sin Fecha");
        AppRun.type(data, R.id.editTextBirthDate, "el año pasado");
        AppRun.click(data, R.id.btnConfirm);
        // A date text that cannot be parsed shows a format toast, but the update is still sent.
        // The backend then stores "0000-00-00" as the birth date.
        assertTrue(ShadowToast.showedToast("El formato de fecha no es válido."));
        assertEquals("Tus datos han sido actualizados.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sin Fecha", me().getJSONObject("user").getString("name"));
        assertEquals("0000-00-00", me().getJSONObject("user").getString("birthdate"));

        Activity change = openFromSettings(R.id.editPassword);
        AppRun.click(change, R.id.btnConfirm);
        assertEquals("Recuerda ingresar todos tus datos.", ShadowToast.getTextOfLatestToast());

        // Switches the stored session to a Facebook account, whose Settings shows the
        // create-password row.
        facebookSession("1000000000001", "facebook.user@example.com");
        Activity create = openFromSettings(R.id.setPassword);
        AppRun.click(create, R.id.btnConfirm);
        assertEquals("Este campo no puede estar vacío.", ShadowToast.getTextOfLatestToast());
        // The empty create attempt must leave the account still marked as having no password.
        assertTrue(me().getJSONObject("user").getBoolean("passwordEmpty"));
    }

    /** MiCuenta, then its header's settings button. */
    private static Activity openSettings() {
        // Opened directly, on the session already stored by the test.
        Activity account = AppRun.open(MiCuenta.class);
        AppRun.click(account, R.id.settingsBtn);
        return AppRun.next();
    }

    /**
     * Returns the screen started by the Settings row with the given id.
     */
    private static Activity openFromSettings(int row) {
        Activity settings = openSettings();
        AppRun.click(settings, row);
        return AppRun.next();
    }

    /** Signs in with a Facebook id over the backend (registering it if new) and stores the session as the app does. */
    private static void facebookSession(String fbId, String email) throws Exception {
        // Type 2 with an fbid asks /users/signin for a Facebook login. The backend registers the
        // account when it is new.
        JSONObject body = new JSONObject().put("type", 2).put("fbid", fbId).put("name", "Cuenta Facebook")
                .put("email", email).put("phone", "55500002").put("platform", "Android");
        String answer = AppRun.call("POST", "/users/signin", null, body.toString());
        // SharedPreferencesCreator stores the sign-in answer as the app's session. A throwaway
        // Robolectric activity serves as its context.
        new SharedPreferencesCreator(Robolectric.buildActivity(Activity.class).create().get(), answer, false);
    }

    /**
     * The token currently stored in the app preferences, or null after logout.
     */
    private static String token() {
        return AppRun.app().getSharedPreferences(StringCollection.PREFERENCES, 0).getString("token", null);
    }

    private static JSONObject me() throws Exception {
        return new JSONObject(AppRun.call("GET", "/users/me", token(), null));
    }

    /**
     * Logs in directly against the backend and returns the raw answer. The answer has a "token"
     * key only when the login succeeds.
     */
    private static String login(String email, String password) throws Exception {
        return AppRun.call("POST", "/users/login", null,
                new JSONObject().put("email", email).put("password", password).put("platform", "Android").toString());
    }

    /**
     * Reads a named value from the backend's app parameters, such as the FAQ and terms URLs.
     */
    private static String parameter(String name) throws Exception {
        return new JSONObject(AppRun.call("GET", "/app/parameters", null, null)).getString(name);
    }

    /**
     * Code of the first entry in the answer's "errors" array.
     */
    private static int errorCode(String answer) throws Exception {
        return new JSONObject(answer).getJSONArray("errors").getJSONObject(0).getInt("code");
    }
}
