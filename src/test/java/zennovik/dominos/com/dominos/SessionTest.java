/*
 * Robolectric tests that drive the app's start and sign-in screens through AppRun and then check
 * the outcome twice: in the UI (the next started Intent, toasts, dialogs, field errors) and in the
 * backend (by calling its endpoints directly or reading backend.Backend). Tests that need a
 * Facebook login point the "facebook.profile" system property at a JSON profile file. The property
 * is cleared after each test. Helpers at the end find the view held by a Login fragment, switch
 * Login tabs, write fresh Facebook profiles and read the session the backend keeps for the stored
 * token.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import gt.com.dominos.movil.R;
import zennovik.dominos.com.dominos.ForgotPassword.IngresoPassTemporal;
import zennovik.dominos.com.dominos.ForgotPassword.RecuperarPassword;
import zennovik.dominos.com.dominos.LoginYRegistro.Login;
import zennovik.dominos.com.dominos.LoginYRegistro.LoginIngresaTelefono;
import zennovik.dominos.com.dominos.LoginYRegistro.LoginLoginFragmentNew;
import zennovik.dominos.com.dominos.LoginYRegistro.LoginRegisterFragment;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zennovik.dominos.com.dominos.AppRun.text;

/** Start and session, sign-in by e-mail and Facebook, registration, addresses on record, explore, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Runs after every test so that a profile file set by one test cannot turn the next test's
     * Facebook button into a login with that account.
     */
    @After
    public void noFacebookAccount() {
        System.clearProperty("facebook.profile");
    }

    /**
     * With no token stored, the launcher's transition screen must route to Login.
     */
    @Test
    public void withoutSessionLoginOpens() {
        AppRun.open(TransitionActivity.class);
        assertEquals(Login.class.getName(), AppRun.started().getComponent().getClassName());
    }

    /**
     * AppRun.signIn stores a session first, so the same transition screen now accepts the token
     * and routes to Menu instead of Login.
     */
    @Test
    public void storedSessionIsCheckedAndMenuOpens() throws Exception {
        AppRun.signIn("ana@example.com", "secreto1");
        AppRun.open(TransitionActivity.class);
        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
    }

    /**
     * Writes a token the backend will not accept straight into the app preferences, so the
     * transition screen's token check fails.
     */
    @Test
    public void refusedTokenShowsExpiredSession() {
        AppRun.app().getSharedPreferences(StringCollection.PREFERENCES, 0).edit().putString("token", "caducado").commit();
        AppRun.open(TransitionActivity.class);
        // The dialog only appears once the token check has answered, so the test waits for it
        // instead of reading it at once.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringCollection.StringsErrors.EXPIRED_SESSION, shadowOf(dialog).getMessage().toString());
    }

    /**
     * Signs in through the e-mail form with "remember data" on, then reopens Login to prove that
     * both fields are filled from storage.
     */
    @Test
    public void signInOpensMenuAndRemembersTheUser() {
        Login login = startLogin();
        View form = page(login, LoginLoginFragmentNew.class);
        AppRun.type(form, R.id.emailEditTxt, "ana@example.com");
        AppRun.type(form, R.id.passwordEditTxt, "secreto1");
        EditText password = form.findViewById(R.id.passwordEditTxt);
        // Showing the password removes the transformation method (null). Hiding it must put a
        // PasswordTransformationMethod back, and the password is still typed and kept while this
        // happens.
        AppRun.click(form, R.id.showPassword);
        assertNull(password.getTransformationMethod());
        AppRun.click(form, R.id.hidePassword);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((Switch) form.findViewById(R.id.rememberData)).setChecked(true);

        AppRun.click(form, R.id.btnLogin);

        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // A fresh Login opened after the sign-in reads the remembered e-mail and password back
        // into the form.
        View later = page(AppRun.open(Login.class), LoginLoginFragmentNew.class);
        assertEquals("ana@example.com", text(later, R.id.emailEditTxt));
        assertEquals("secreto1", text(later, R.id.passwordEditTxt));
    }

    /**
     * Covers both Facebook outcomes. An account the backend knows goes straight to Menu. An
     * unknown one is sent to the phone screen, with its profile kept for later.
     */
    @Test
    public void facebookSignIn() throws Exception {
        // This profile file's account is one the backend already holds, so no phone is asked for
        // and its e-mail is stored as the session's.
        System.setProperty("facebook.profile", "stubs/facebook_profile.json");
        Login login = startLogin();
        AppRun.click(page(login, LoginLoginFragmentNew.class), R.id.btnFacebook);
        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
        assertEquals("facebook.user@example.com", AppRun.app()
                .getSharedPreferences(StringCollection.PREFERENCES, 0).getString("email", null));

        // A profile with a nanoTime id is new to the backend. The app saves it as JSON under
        // TEMP_USER_INFO in the temporary preferences and asks for a phone.
        String id = newFacebookProfile();
        AppRun.click(page(AppRun.open(Login.class), LoginLoginFragmentNew.class), R.id.btnFacebook);
        assertEquals(LoginIngresaTelefono.class.getName(), AppRun.started().getComponent().getClassName());
        String saved = AppRun.app().getSharedPreferences(StringCollection.TEMP_PREFERENCES, 0)
                .getString(StringCollection.TEMP_USER_INFO, null);
        assertEquals(id, new JSONObject(saved).getString("id"));
    }

    /**
     * Completes sign-up for a new Facebook account: the phone entered on the next screen is sent
     * along with the profile.
     */
    @Test
    public void facebookSignUpWithPhone() throws Exception {
        String id = newFacebookProfile();
        AppRun.click(page(startLogin(), LoginLoginFragmentNew.class), R.id.btnFacebook);
        Activity phone = AppRun.next();
        assertTrue(phone instanceof LoginIngresaTelefono);

        AppRun.type(phone, R.id.editTxtPhone, "55500002");
        AppRun.click(phone, R.id.btnNext);

        Intent next = AppRun.started();
        assertEquals(DireccionesDeCuenta.class.getName(), next.getComponent().getClassName());
        // The value 1 in "previousActivity" is the one this screen receives after sign-up. It is
        // also passed when the test opens this screen directly.
        assertEquals(1, next.getIntExtra("previousActivity", 0));
        // The created backend user must carry the Facebook id of the profile file and the phone
        // that was typed.
        JSONObject user = me().getJSONObject("user");
        assertEquals(id, user.getString("fbId"));
        assertEquals("55500002", user.getString("phone"));
    }

    /**
     * Registers through the second Login tab and then logs in against the backend directly to
     * check what was stored.
     */
    @Test
    public void registerOpensAddressesOnRecord() throws Exception {
        Login login = startLogin();
        // Index 1 of the tab strip is the registration tab. Its fragment's view is only looked up
        // after the tab is shown.
        showTab(login, 1);
        View form = page(login, LoginRegisterFragment.class);
        // nanoTime makes the e-mail unique, so repeated runs never hit an account that already
        // exists.
        String email = "nuevo" + System.nanoTime() + "@example.com";
        AppRun.type(form, R.id.name, "Luisa Pérez");
        AppRun.type(form, R.id.email, email);
        AppRun.type(form, R.id.password, "clave123");
        AppRun.type(form, R.id.phone, "55500001");

        AppRun.click(form, R.id.btnCreateAccount);

        Intent next = AppRun.started();
        assertEquals(DireccionesDeCuenta.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("previousActivity", 0));
        assertTrue(login.isFinishing());
        // Logging in with the new credentials proves that the account exists, and its user object
        // shows the name and phone sent by the form.
        JSONObject answer = new JSONObject(AppRun.call("POST", "/users/login", null,
                new JSONObject().put("email", email).put("password", "clave123").toString()));
        assertEquals("Luisa Pérez", answer.getJSONObject("user").getString("name"));
        assertEquals("55500001", answer.getJSONObject("user").getString("phone"));
    }

    /**
     * A new user with this phone has two addresses on record. The test links both and expects the
     * backend to hold them in list order.
     */
    @Test
    public void linkAddressesOnRecord() throws Exception {
        String token = AppRun.signIn(AppRun.newUser("55500001"), "clave123");
        Activity addresses = AppRun.open(DireccionesDeCuenta.class,
                new Intent(AppRun.app(), DireccionesDeCuenta.class).putExtra("previousActivity", 1));
        ListView list = addresses.findViewById(android.R.id.list);
        // Two rows mean the screen listed every address on record for the phone.
        assertEquals(2, list.getAdapter().getCount());
        // Both rows are picked with real item clicks so that the screen's own selection handling
        // runs.
        pick(list, 0);
        pick(list, 1);

        AppRun.click(addresses, R.id.btnAddAddress);

        assertEquals("Direcciones sincronizadas exitosamente.", ShadowToast.getTextOfLatestToast());
        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
        JSONArray held = new JSONObject(AppRun.call("GET", "/users/me", token, null))
                .getJSONObject("user").getJSONArray("address");
        assertEquals(2, held.length());
        // The ids the backend saved, in order, must match the adapter's ids for rows 0 and 1.
        assertEquals(list.getAdapter().getItemId(0), held.getJSONObject(0).getLong("id"));
        assertEquals(list.getAdapter().getItemId(1), held.getJSONObject(1).getLong("id"));
    }

    /**
     * This phone has no addresses on record, so the list is hidden, the empty label is shown and
     * skipping still leads to Menu.
     */
    @Test
    public void noAddressesOnRecordAndSkip() throws Exception {
        AppRun.signIn(AppRun.newUser("55599999"), "clave123");
        Activity addresses = AppRun.open(DireccionesDeCuenta.class,
                new Intent(AppRun.app(), DireccionesDeCuenta.class).putExtra("previousActivity", 1));
        assertEquals(View.VISIBLE, addresses.findViewById(R.id.noAddressLabel).getVisibility());
        assertEquals(View.GONE, addresses.findViewById(android.R.id.list).getVisibility());

        AppRun.click(addresses, R.id.skipBtn);

        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
    }

    /**
     * Explore finishes Login and opens Menu without a session. Actions that need an account then
     * show the ANON_SESSION alert.
     */
    @Test
    public void exploreWithoutAccount() {
        Login login = startLogin();
        AppRun.click(login, R.id.explore);
        assertTrue(login.isFinishing());
        Activity menu = AppRun.next();
        assertTrue(menu instanceof Menu);

        AppRun.click(menu, R.id.btnPizzaYa);
        assertEquals(StringCollection.StringsErrors.ANON_SESSION, latestAlert());
        // The first alert is dismissed so that the second check reads the dialog raised by the
        // profile footer button, not the old one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppRun.click(menu, R.id.btnPerfilFooter);
        assertEquals(StringCollection.StringsErrors.ANON_SESSION, latestAlert());
    }

    /**
     * The forgot-password screen sends the entered e-mail on and opens the code screen with the
     * same e-mail as an extra.
     */
    @Test
    public void forgotPasswordSendsCode() throws Exception {
        String email = AppRun.newUser("55500003");
        AppRun.click(page(startLogin(), LoginLoginFragmentNew.class), R.id.forgotPassword);
        Activity forgot = AppRun.next();
        assertTrue(forgot instanceof RecuperarPassword);

        AppRun.type(forgot, R.id.editTxtEmail, email);
        AppRun.click(forgot, R.id.btnNext);

        Intent next = AppRun.started();
        assertEquals(IngresoPassTemporal.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("email"));
        // A non-null temporary code in the backend shows that the request reached it for that
        // e-mail.
        assertNotNull(backend.Backend.tempCode(email));
    }

    /**
     * Requests the code through the backend directly, then enters it with a new password on the
     * code screen.
     */
    @Test
    public void newPasswordWithTemporaryCode() throws Exception {
        String email = AppRun.newUser("55500004");
        AppRun.call("POST", "/users/password/forgot", null, new JSONObject().put("email", email).toString());
        Activity restore = AppRun.open(IngresoPassTemporal.class,
                new Intent(AppRun.app(), IngresoPassTemporal.class).putExtra("email", email));
        // The code is read from the backend, so this only works after the forgot request for the
        // same e-mail has been made.
        AppRun.type(restore, R.id.tempCodeEditTxt, backend.Backend.tempCode(email));
        AppRun.type(restore, R.id.passwordEditTxt, "nueva456");

        AppRun.click(restore, R.id.btnNext);

        // The confirmation dialog appears only after the backend answers, so the test waits for it
        // before reading its message.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Tu contraseña ha sido cambiada. Ahora puedes iniciar sesión con tu nueva contraseña.", latestAlert());
        // Confirming the dialog leads to Login, where the new password must now open Menu.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = AppRun.next();
        assertTrue(login instanceof Login);
        View form = page((Login) login, LoginLoginFragmentNew.class);
        AppRun.type(form, R.id.emailEditTxt, email);
        AppRun.type(form, R.id.passwordEditTxt, "nueva456");
        AppRun.click(form, R.id.btnLogin);
        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ mistakes

    @Test
    public void mistakesAreReported() throws Exception {
        // empty field, malformed e-mail, wrong password
        View signIn = page(startLogin(), LoginLoginFragmentNew.class);
        // Only the e-mail is filled, so the empty password makes the form show the "all data"
        // toast.
        AppRun.type(signIn, R.id.emailEditTxt, "ana@example.com");
        AppRun.click(signIn, R.id.btnLogin);
        assertEquals("Recuerda ingresar todos tus datos.", ShadowToast.getTextOfLatestToast());
        // A malformed e-mail is reported as an error on the e-mail field itself, not as a toast.
        AppRun.type(signIn, R.id.emailEditTxt, "ana@example");
        AppRun.type(signIn, R.id.passwordEditTxt, "secreto1");
        AppRun.click(signIn, R.id.btnLogin);
        assertEquals("Email inválido.", error(signIn, R.id.emailEditTxt));
        AppRun.type(signIn, R.id.emailEditTxt, "ana@example.com");
        // A well-formed but wrong password gets through the form checks and is refused by the
        // backend, which is shown as a toast.
        AppRun.type(signIn, R.id.passwordEditTxt, "otra");
        AppRun.click(signIn, R.id.btnLogin);
        assertEquals("El correo o la contraseña no son correctos.", ShadowToast.getTextOfLatestToast());

        // a Facebook profile without e-mail is refused; one with an e-mail, on the same screen, goes on
        File noEmail = File.createTempFile("facebook", ".json");
        // The temp profile file is removed when the JVM exits.
        noEmail.deleteOnExit();
        Files.write(noEmail.toPath(), "{\"id\": \"1000000000099\", \"name\": \"Sin Correo\"}".getBytes(StandardCharsets.UTF_8));
        // This profile has an id but no e-mail, which the Facebook sign-in must refuse.
        System.setProperty("facebook.profile", noEmail.getPath());
        View facebook = page(AppRun.open(Login.class), LoginLoginFragmentNew.class);
        AppRun.click(facebook, R.id.btnFacebook);
        assertEquals("El campo email no esta presente", ShadowToast.getTextOfLatestToast());
        // Changing the property on the same open screen works because the profile is looked up
        // again on each button tap.
        newFacebookProfile();
        AppRun.click(facebook, R.id.btnFacebook);
        assertEquals(LoginIngresaTelefono.class.getName(), AppRun.started().getComponent().getClassName());

        // empty field, malformed e-mail, phone not 8 digits
        Login login = AppRun.open(Login.class);
        // The registration tab is shown so that its fragment's view can be used.
        showTab(login, 1);
        View register = page(login, LoginRegisterFragment.class);
        AppRun.type(register, R.id.name, "Luisa");
        AppRun.type(register, R.id.email, "luisa@example.com");
        AppRun.type(register, R.id.password, "clave123");
        // The phone is left empty, so the form stops at the "all data" toast before checking any
        // formats.
        AppRun.click(register, R.id.btnCreateAccount);
        assertEquals("Recuerda ingresar todos tus datos.", ShadowToast.getTextOfLatestToast());
        // Both the phone and the e-mail are wrong here, yet only the e-mail error is asserted: the
        // e-mail is reported before the phone.
        AppRun.type(register, R.id.phone, "5550");
        AppRun.type(register, R.id.email, "luisa.example.com");
        AppRun.click(register, R.id.btnCreateAccount);
        assertEquals("Email inválido.", error(register, R.id.email));
        AppRun.type(register, R.id.email, "luisa@example.com");
        // With the e-mail fixed, a 4-digit phone gets both a field error and a toast about the
        // 8-character length.
        AppRun.click(register, R.id.btnCreateAccount);
        assertEquals("Teléfono inválido.", error(register, R.id.phone));
        assertEquals("El número telefónico debe contener 8 caracteres.", ShadowToast.getTextOfLatestToast());

        // empty phone, phone not 8 digits
        Activity phone = AppRun.open(LoginIngresaTelefono.class);
        AppRun.click(phone, R.id.btnNext);
        assertEquals("Este campo no puede estar vacío.", ShadowToast.getTextOfLatestToast());
        // Seven digits is one short of the eight the phone screen accepts.
        AppRun.type(phone, R.id.editTxtPhone, "5551234");
        AppRun.click(phone, R.id.btnNext);
        // Activities have no view argument for error(), so their decor view serves as the root for
        // the lookup.
        assertEquals("Teléfono inválido.", error(phone.getWindow().getDecorView(), R.id.editTxtPhone));

        // empty, malformed e-mail
        Activity forgot = AppRun.open(RecuperarPassword.class);
        AppRun.click(forgot, R.id.btnNext);
        assertEquals("Este campo no puede estar vacío.", ShadowToast.getTextOfLatestToast());
        AppRun.type(forgot, R.id.editTxtEmail, "ana@");
        AppRun.click(forgot, R.id.btnNext);
        assertEquals("Email inválido.", error(forgot.getWindow().getDecorView(), R.id.editTxtEmail));

        // empty code, empty password
        Activity restore = AppRun.open(IngresoPassTemporal.class,
                new Intent(AppRun.app(), IngresoPassTemporal.class).putExtra("email", "ana@example.com"));
        // Counts the toasts shown so far so that the next two clicks can be checked to add exactly
        // one toast each.
        int toasts = ShadowToast.shownToastCount();
        AppRun.type(restore, R.id.passwordEditTxt, "nueva456");
        // Only the password is filled for this click. On the next click only the code is filled,
        // because the password is cleared first.
        AppRun.click(restore, R.id.btnNext);
        AppRun.type(restore, R.id.tempCodeEditTxt, "123456");
        AppRun.type(restore, R.id.passwordEditTxt, "");
        AppRun.click(restore, R.id.btnNext);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Recuerda ingresar todos tus datos.", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt may start another activity.
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the app from the launcher without a session and follows it to Login. */
    private static Login startLogin() {
        // Opening the app with no session leaves Login as the next started activity. The cast
        // fails if a session has been stored.
        AppRun.open(TransitionActivity.class);
        return (Login) AppRun.next();
    }

    /** The view of the Login tab held by a fragment of the given type. */
    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type held by the activity's support
        // fragment manager.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // Fails the test, naming the missing fragment type, when no fragment matches, for example
        // a tab that was never shown.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps a Login tab title. */
    private static void showTab(Login login, int index) {
        // Child 0 of the loginTabs view is taken as the strip that holds one clickable view per
        // tab, in tab order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) login.findViewById(R.id.loginTabs)).getChildAt(0);
        tabs.getChildAt(index).performClick();
        // The click only takes effect once pending work has run, so the test settles before the
        // tab's fragment is used.
        AppRun.settle();
    }

    /** A stand-in Facebook account that the backend has never seen; returns its id. */
    private static String newFacebookProfile() throws Exception {
        // nanoTime gives an id, and from it an e-mail, that earlier runs have not registered.
        String id = String.valueOf(System.nanoTime());
        JSONObject profile = new JSONObject().put("id", id).put("name", "Marta Ruiz")
                .put("email", "fb" + id + "@example.com").put("gender", "female")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://127.0.0.1/img/fb.png")));
        File file = File.createTempFile("facebook", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), profile.toString().getBytes(StandardCharsets.UTF_8));
        // Every later Facebook tap reads this file until the property changes or the @After method
        // clears it.
        System.setProperty("facebook.profile", file.getPath());
        return id;
    }

    /** The session the backend holds for the stored token. */
    private static JSONObject me() throws Exception {
        // Uses whatever token the app last stored, so the answer is for the session the app
        // currently holds.
        String token = AppRun.app().getSharedPreferences(StringCollection.PREFERENCES, 0).getString("token", null);
        return new JSONObject(AppRun.call("GET", "/users/me", token, null));
    }

    /**
     * Builds the row's view from the adapter and performs an item click with its position and id,
     * as a tap on that row would.
     */
    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /**
     * Returns the error text set on the EditText with the given id, or null when none is set.
     */
    private static String error(View root, int id) {
        CharSequence error = ((EditText) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Message of the most recently shown AlertDialog.
     */
    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
