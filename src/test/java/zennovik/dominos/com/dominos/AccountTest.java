/*
 * Robolectric tests that drive the account screens through AppRun: each test signs in, opens
 * MiCuenta directly or from Menu's footer, waits for asynchronous loads with AppRun.waitFor, then
 * checks the visible views. For addresses they also check the backend's own record, fetched
 * through /users/me. The helpers at the end build the common paths: addressesTab selects the third
 * tab once the tab strip exists, and addAddress fills and confirms the add dialog. row waits until
 * a list row is laid out, and userWithAddress121 links an address before the sign-in whose token
 * the test then uses.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gt.com.dominos.movil.R;
import zennovik.dominos.com.dominos.MiCuenta.MiCuenta;
import zennovik.dominos.com.dominos.MiCuenta.MiCuentaPerfilDescripcionLogro;
import zennovik.dominos.com.dominos.Menu.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static zennovik.dominos.com.dominos.AppRun.text;

/** My account — profile, level and emblems; one emblem; addresses: add, rename, delete, sync. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Toast expected when a row whose address is still being validated is edited; it is compared
     * verbatim, so any change to the app's wording must be mirrored here.
     */
    private static final String PENDING =
            "Tu dirección está siendo validada, podrás editar o eliminar los datos una vez que el proceso finalice.";

    @Test
    public void profileShowsLevelAndEmblemsAndSharesLevel() throws Exception {
        AppRun.signIn("ana@example.com", "secreto1");
        Menu menu = AppRun.open(Menu.class);
        AppRun.click(menu, R.id.btnPerfilFooter);
        Activity account = AppRun.next();
        RecyclerView emblems = emblems(account);

        assertEquals("Ana López", text(account, R.id.profileName));
        assertEquals("ana@example.com", text(account, R.id.emailLabel));
        // The trailing space is part of the text the screen sets; assertEquals compares exactly,
        // so it must stay.
        assertEquals("Nivel 2 ", text(account, R.id.levelTxt));
        assertEquals("Aficionado", text(account, R.id.levelName));
        assertEquals("¡Felicidades, has llegado al nivel 2! Cuéntale a tus amigos.", text(account, R.id.descriptionEmblem));
        assertEquals(4, emblems.getAdapter().getItemCount());
        // Only laid-out children can be read, which is why emblems() waits for more than three of
        // them before the first row is checked.
        assertEquals("50 pts", ((TextView) emblems.getChildAt(0).findViewById(R.id.points)).getText().toString());

        AppRun.click(account, R.id.btnShareLevel);
        // The share button starts a chooser; the intent carrying the shared text is the one
        // wrapped in its EXTRA_INTENT.
        Intent chooser = AppRun.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.pizza-orders.example/compartir/nivel/2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emblemShowsLockedOrSharesWhenWon() throws Exception {
        AppRun.signIn("ana@example.com", "secreto1");
        RecyclerView emblems = emblems(AppRun.open(MiCuenta.class));

        // Child 3 is an emblem not yet won and child 1 one already won, so the two screens differ
        // in points, the locked label and the share button.
        emblems.getChildAt(3).performClick();
        Activity locked = AppRun.next();
        assertEquals(MiCuentaPerfilDescripcionLogro.class, locked.getClass());
        assertEquals("Tres órdenes en la app", text(locked, R.id.rewardDescription));
        assertEquals("300 pts", text(locked, R.id.rewardPoints));
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lockedRewardLabel).getVisibility());
        // INVISIBLE rather than GONE: on a locked emblem the share button keeps its space but
        // cannot be used.
        assertEquals(View.INVISIBLE, locked.findViewById(R.id.btnShare).getVisibility());

        emblems.getChildAt(1).performClick();
        Activity won = AppRun.next();
        assertEquals("150 pts", text(won, R.id.rewardPoints));
        assertEquals(View.GONE, won.findViewById(R.id.lockedRewardLabel).getVisibility());
        AppRun.click(won, R.id.btnShare);
        Intent share = AppRun.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.pizza-orders.example/compartir/emblema/2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void addressAddedByHandIsListedAsPending() throws Exception {
        // newUser registers a fresh account from a phone number and returns its email, so the
        // addresses list starts empty and shows the no-address label.
        String token = AppRun.signIn(AppRun.newUser("55500001"), "clave123");
        Activity account = addressesTab();
        assertEquals(View.VISIBLE, account.findViewById(R.id.noAddressLabel).getVisibility());

        Dialog dialog = addAddress(account, "Casa de playa", "Km 30 carretera al Pacífico");
        // The dialog closes as soon as confirm is pressed, while the list fills only after the
        // request returns, hence the wait.
        assertFalse(dialog.isShowing());
        AppRun.waitFor(() -> rows(account).getAdapter().getCount() == 1);
        assertEquals("Tu dirección ha sido enviada, en un momento estará lista para utilizar",
                ShadowToast.getTextOfLatestToast());
        View row = row(account, 0);
        assertEquals("Casa de playa", ((TextView) row.findViewById(R.id.addressName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pendingAddressIcon).getVisibility());

        // A hand-entered address is stored with status "pending" on the backend, which matches the
        // pending icon on its row.
        JSONObject stored = backendAddresses(token).getJSONObject(0);
        assertEquals("Km 30 carretera al Pacífico", stored.getString("address"));
        assertEquals("pending", stored.getString("status"));
    }

    @Test
    public void syncButtonOpensAddressesOnRecord() throws Exception {
        AppRun.signIn(AppRun.newUser("55500001"), "clave123");
        AppRun.click(addressesTab(), R.id.syncDirection);
        Intent intent = AppRun.started();
        assertEquals(DireccionesDeCuenta.class.getName(), intent.getComponent().getClassName());
        // The value 2 is what the account screen passes; getIntExtra falls back to 0 when the
        // extra is missing, so a missing extra fails here.
        assertEquals(2, intent.getIntExtra("previousActivity", 0));
    }

    @Test
    public void renamedAddressIsListedAndStored() throws Exception {
        String token = userWithAddress121();
        Activity account = addressesTab();

        AppRun.click(row(account, 0), R.id.editName);
        // The edit dialog is the latest one shown; its fields live in the dialog's window, not the
        // activity's, so typing and confirming go through its decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppRun.type(dialog.getWindow().getDecorView(), R.id.editTextAddressName, "Casa de mamá");
        AppRun.click(dialog.getWindow().getDecorView(), R.id.btnConfirm);

        AppRun.waitFor(() -> "Casa de mamá".equals(
                ((TextView) row(account, 0).findViewById(R.id.addressName)).getText().toString()));
        assertEquals("Casa de mamá", backendAddresses(token).getJSONObject(0).getString("name"));
    }

    @Test
    public void deletedAddressLeavesListAndBackend() throws Exception {
        String token = userWithAddress121();
        Activity account = addressesTab();
        assertEquals(1, rows(account).getAdapter().getCount());

        AppRun.click(row(account, 0), R.id.deleteDirection);
        // Delete asks for confirmation first; only the yes button of that dialog removes the
        // address from both the list and the backend.
        AppRun.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnYes);

        AppRun.waitFor(() -> rows(account).getAdapter().getCount() == 0);
        assertEquals(0, backendAddresses(token).length());
    }

    @Test
    public void addressMistakes() throws Exception {
        String token = AppRun.signIn(AppRun.newUser("55500001"), "clave123");
        Activity account = addressesTab();

        // blank name or blank address: the dialog just closes, nothing is sent
        assertFalse(addAddress(account, "  ", "Km 30 carretera al Pacífico").isShowing());
        assertFalse(addAddress(account, "Casa de playa", "").isShowing());
        AppRun.settle();
        // No toast at all shows that neither attempt sent a request, since a successful send
        // raises the confirmation toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, backendAddresses(token).length());

        // a pending address cannot be renamed
        addAddress(account, "Casa de playa", "Km 30 carretera al Pacífico");
        AppRun.waitFor(() -> rows(account).getAdapter().getCount() == 1);
        // Comparing the latest dialog before and after the tap shows that no edit dialog opened;
        // only the pending toast appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.click(row(account, 0), R.id.editName);
        assertEquals(PENDING, ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /** A fresh account that has linked its address 121 on record, signed in afterwards. */
    private static String userWithAddress121() throws Exception {
        String email = AppRun.newUser("55500001");
        // Links address 121 on record with type 1 using the first token; the test then uses the
        // token of a second sign-in made after the link.
        AppRun.call("POST", "/users/me/address", AppRun.signIn(email, "clave123"), "{\"type\":1,\"addressId\":[121]}");
        return AppRun.signIn(email, "clave123");
    }

    private static Activity addressesTab() {
        Activity account = AppRun.open(MiCuenta.class);
        // The tab strip is filled asynchronously, so the third tab, index 2, may not exist until
        // the wait passes.
        AppRun.waitFor(() -> ((SmartTabLayout) account.findViewById(R.id.tabs)).getTabAt(2) != null);
        ((SmartTabLayout) account.findViewById(R.id.tabs)).getTabAt(2).performClick();
        // Lets the selected tab load its list before callers read rows.
        AppRun.settle();
        return account;
    }

    private static Dialog addAddress(Activity account, String name, String address) {
        AppRun.click(account, R.id.addDirection);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.getWindow().getDecorView();
        AppRun.type(view, R.id.editTextAddressName, name);
        AppRun.type(view, R.id.editTextAddress, address);
        AppRun.click(view, R.id.btnConfirm);
        return dialog;
    }

    private static RecyclerView emblems(Activity account) {
        RecyclerView emblems = account.findViewById(R.id.emblemRecyclerView);
        // Tests read emblem children up to index 3, so at least four must be laid out.
        AppRun.waitFor(() -> emblems.getChildCount() > 3);
        return emblems;
    }

    private static ListView rows(Activity account) {
        return account.findViewById(R.id.directionsListView);
    }

    private static View row(Activity account, int position) {
        ListView list = rows(account);
        // getChildAt only returns rows already laid out, so it waits until the row at that
        // position exists.
        AppRun.waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static JSONArray backendAddresses(String token) throws Exception {
        // Reads the signed-in user's address array straight from the backend, independent of what
        // the screen shows.
        return new JSONObject(AppRun.call("GET", "/users/me", token, null)).getJSONObject("user").getJSONArray("address");
    }
}
