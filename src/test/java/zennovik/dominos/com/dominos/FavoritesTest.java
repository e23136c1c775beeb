/*
 * Robolectric tests of the favourites screen and the order-history star, checked both on screen
 * and against the backend reached through AppRun. Most tests call userWithOrder first, which uses
 * HTTP calls to create an account, an address and a processed order, and optionally marks that
 * order favourite. They then open the activity and use AppRun.waitFor wherever the screen fills in
 * after a load. After each UI action the test reads back /orders/me/favorites, /orders/me or the
 * current order, so screen state and server state must agree.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import gt.com.dominos.movil.R;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.MiCuenta.MiCuenta;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zennovik.dominos.com.dominos.AppRun.text;

/** Favourite orders (list, re-order, rename, remove, share) and the order history with its star. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Display name of the PZ-PEP-M-TRAD line placed by userWithOrder. The favourite dialog shows
     * it as "2x " plus the name, and the history child row shows it as "2 " plus the name.
     */
    private static final String PIZZAS = "Pepperoni mediana tradicional";

    @Test
    public void footerOpensFavouritesByName() throws Exception {
        // Uses an account the backend already holds, whose first favourite is named "Pedido del
        // viernes". No setup call creates it here.
        AppRun.signIn("ana@example.com", "secreto1");
        Activity menu = AppRun.open(Menu.class);
        AppRun.click(menu, R.id.btnPizzaYa);
        Activity favoritos = AppRun.next();
        assertTrue(favoritos instanceof Favoritos);
        assertEquals("Pedido del viernes", name(row(favoritos, 0)));
    }

    @Test
    public void withoutOrdersEmptyStatesLeadToOrderHistory() throws Exception {
        // A brand-new account has no orders, so both the favourites list and the history should be
        // empty.
        AppRun.signIn(AppRun.newUser("55500002"), "clave123");
        Activity favoritos = AppRun.open(Favoritos.class);
        // The empty layout only becomes visible once the screen has loaded, so this polls rather
        // than checking at once.
        AppRun.waitFor(() -> favoritos.findViewById(R.id.noFavoritesLayout).getVisibility() == View.VISIBLE);
        AppRun.click(favoritos, R.id.addFavorites);
        Intent intent = AppRun.started();
        assertEquals(MiCuenta.class.getName(), intent.getComponent().getClassName());
        // Tab index 1 is the same tab the history test taps to reach the order list.
        assertEquals(1, intent.getIntExtra("tabIndex", 0));
        Activity miCuenta = AppRun.open(MiCuenta.class, intent);
        // The tab's view may not exist yet, so the null check must come before getVisibility.
        AppRun.waitFor(() -> miCuenta.findViewById(R.id.errorLabel) != null
                && miCuenta.findViewById(R.id.errorLabel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void favouriteIsOrderedAgain() throws Exception {
        String token = userWithOrder("Para la cena");
        Activity favoritos = AppRun.open(Favoritos.class);
        // Waits until the scheduleOpen preference is stored, so the re-order below runs after the
        // screen has its opening-hours parameters.
        AppRun.waitFor(() -> new SharedPreferencesTools(favoritos).getSharedPrefs("scheduleOpen") != null);
        // Tapping the row's container opens a detail dialog titled with the favourite's name.
        row(favoritos, 0).findViewById(R.id.perfilPedidosParentContainer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Para la cena", ((TextView) dialog.findViewById(R.id.titleDialogText)).getText().toString());
        RecyclerView items = dialog.findViewById(R.id.listFavorite);
        // The dialog's list fills asynchronously; it holds one child per order line, and this
        // order has one line.
        AppRun.waitFor(() -> items.getChildCount() == 1);
        assertEquals("2x " + PIZZAS, ((TextView) items.getChildAt(0)).getText().toString());

        AppRun.click(dialog.getWindow().getDecorView(), R.id.ordersBtn);
        TextView badge = favoritos.findViewById(R.id.itemsOrdered);
        // The badge counts lines rather than units: one line of amount 2 shows "1", while the
        // server line keeps amount 2.
        AppRun.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        JSONObject line = new JSONObject(AppRun.call("GET", "/orders/me/current", token, null))
                .getJSONObject("order").getJSONArray("items").getJSONObject(0);
        assertEquals("PZ-PEP-M-TRAD", line.getString("code"));
        assertEquals(2, line.getInt("amount"));
    }

    @Test
    public void favouriteIsRenamed() throws Exception {
        String token = userWithOrder("Para la cena");
        Activity favoritos = AppRun.open(Favoritos.class);
        AppRun.click(row(favoritos, 0), R.id.editFavoriteName);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppRun.type(dialog, R.id.nameEditText, "Domingo en familia");
        AppRun.click(dialog, R.id.btnConfirm);

        // The toast only appears after the server answers, so waiting for it also waits for the
        // rename request.
        AppRun.waitFor(() -> "El nombre de tu favorito ha sido actualizado.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Domingo en familia", name(row(favoritos, 0)));
        // Checks that the server copy was renamed too, not just the row.
        assertEquals("Domingo en familia", favourites(token).getJSONObject(0).getString("name"));
        // the session token stays the token and no current order appears
        assertEquals(token, new SharedPreferencesTools(favoritos).getToken());
        assertNull(new SharedPreferencesTools(favoritos).getCurrentOrder());
    }

    @Test
    public void favouriteIsRemoved() throws Exception {
        String token = userWithOrder("Para la cena");
        Activity favoritos = AppRun.open(Favoritos.class);
        AppRun.click(row(favoritos, 0), R.id.deleteFavoriteBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Eliminar favorito", ((TextView) dialog.findViewById(R.id.titleDialogText)).getText().toString());
        // btnYes confirms the removal dialog whose title was checked above.
        AppRun.click(dialog.getWindow().getDecorView(), R.id.btnYes);

        AppRun.waitFor(() -> "Tu orden se ha eliminado de favoritos.".equals(ShadowToast.getTextOfLatestToast()));
        // The adapter count is read directly, because once the last row goes there is no child
        // view left to wait on.
        assertEquals(0, ((ListView) favoritos.findViewById(R.id.listFavorite)).getAdapter().getCount());
        assertEquals(0, favourites(token).length());
        assertNull(new SharedPreferencesTools(favoritos).getCurrentOrder());
    }

    @Test
    public void favouriteIsShared() throws Exception {
        AppRun.signIn("ana@example.com", "secreto1");
        Activity favoritos = AppRun.open(Favoritos.class);
        // Shares the first favourite of the pre-existing account; the expected text below is
        // compared verbatim.
        AppRun.click(row(favoritos, 0), R.id.shareBtn);
        Intent chooser = AppRun.started();
        // The share intent is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.pizza-orders.example/compartir/pedido/100001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void orderHistoryStarMarksAndUnmarksAFavourite() throws Exception {
        // Passing null places the order without marking it favourite, so its star starts
        // unselected.
        String token = userWithOrder(null);
        Activity miCuenta = AppRun.open(MiCuenta.class);
        AppRun.waitFor(() -> miCuenta.findViewById(R.id.expandablePedidos) != null);
        ((SmartTabLayout) miCuenta.findViewById(R.id.tabs)).getTabAt(1).performClick();
        ExpandableListView pedidos = miCuenta.findViewById(R.id.expandablePedidos);
        // There is one group per past order. Expanding adds one child per order line, so the count
        // goes from 1 to 2.
        AppRun.waitFor(() -> pedidos.getChildCount() == 1);
        pedidos.expandGroup(0);
        AppRun.waitFor(() -> pedidos.getChildCount() == 2);

        String createdAt = history(token).getJSONObject(0).getString("createdAt");
        // createdAt is parsed in Locale.ROOT so the pattern does not depend on the test machine's
        // locale.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(createdAt);
        View group = pedidos.getChildAt(0);
        // The group header shows the date as a Spanish weekday, day, month name and year, and the
        // time as a 12-hour clock with AM/PM in the default locale.
        assertEquals(new SimpleDateFormat("EEEE dd MMMM yyyy", new Locale("es")).format(date), text(group, R.id.txtParent));
        assertEquals(new SimpleDateFormat("hh:mm aa").format(date), text(group, R.id.fechaPedido));
        assertEquals("2 " + PIZZAS, ((TextView) pedidos.getChildAt(1)).getText().toString());

        // The unselected star opens a naming dialog, and confirming it marks the order favourite
        // under that name.
        AppRun.click(group, R.id.unselectedStar);
        View named = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppRun.type(named, R.id.nameEditText, "Mi favorita");
        AppRun.click(named, R.id.btnConfirm);
        AppRun.waitFor(() -> "Tu orden ha sido agregada a favoritos.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Mi favorita", favourites(token).getJSONObject(0).getString("name"));
        // The list rebinds after the change, so child 0 is looked up again on each poll instead of
        // reusing the old group view.
        AppRun.waitFor(() -> pedidos.getChildCount() > 0
                && pedidos.getChildAt(0).findViewById(R.id.favoriteSelectedStar).getVisibility() == View.VISIBLE);

        AppRun.click(pedidos.getChildAt(0), R.id.favoriteSelectedStar);
        // The selected star asks for confirmation before unmarking; btnYes accepts.
        AppRun.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnYes);
        AppRun.waitFor(() -> "Tu orden se ha eliminado de favoritos.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, favourites(token).length());
        // Unmarking must also clear the history entry's isFavorite flag, not only drop it from the
        // favourites list.
        assertFalse(history(token).getJSONObject(0).getBoolean("isFavorite"));
    }

    @Test
    public void emptyNameClosesTheRenameDialog() throws Exception {
        String token = userWithOrder("Para la cena");
        Activity favoritos = AppRun.open(Favoritos.class);
        AppRun.click(row(favoritos, 0), R.id.editFavoriteName);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirms with the name field left empty.
        AppRun.click(dialog.getWindow().getDecorView(), R.id.btnConfirm);

        assertFalse(dialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Para la cena", favourites(token).getJSONObject(0).getString("name"));
    }

    /** Signs in a new account with one past order of two pizzas, marked favourite under the name if one is given. */
    private static String userWithOrder(String favourite) throws Exception {
        // Each call creates a fresh account under the given login. The returned token authorises
        // every later HTTP call in the test.
        String token = AppRun.signIn(AppRun.newUser("55500001"), "clave123");
        // Registers address 121 for type 1, the same pair the process call below submits.
        AppRun.call("POST", "/users/me/address", token, "{\"type\":1,\"addressId\":[121]}");
        AppRun.call("POST", "/orders/me/current", token, "{\"type\":\"specialities\",\"code\":\"PZ-PEP-M-TRAD\","
                + "\"amount\":2,\"settings\":{\"removes\":[],\"extras\":[],\"products\":[]}}");
        // Processing returns internalOrder, the id that the favourite PUT below addresses.
        int order = new JSONObject(AppRun.call("POST", "/orders/me/current/process", token,
                "{\"addressId\":121,\"type\":1}")).getInt("internalOrder");
        if (favourite != null) {
            AppRun.call("PUT", "/orders/me/favorites/" + order, token,
                    new JSONObject().put("favorite", true).put("name", favourite).toString());
        }
        return token;
    }

    private static View row(Activity favoritos, int position) {
        ListView list = favoritos.findViewById(R.id.listFavorite);
        // Waits until the list holds more children than the position, so getChildAt does not
        // return null.
        AppRun.waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String name(View row) {
        return text(row, R.id.nameFavoriteLabel);
    }

    private static JSONArray favourites(String token) throws Exception {
        JSONObject answer = new JSONObject(AppRun.call("GET", "/orders/me/favorites", token, null));
        // The server omits the favorites key when there are none. Returning an empty array lets
        // the removal tests assert length 0.
        return answer.has("favorites") ? answer.getJSONArray("favorites") : new JSONArray();
    }

    private static JSONArray history(String token) throws Exception {
        // Each history entry carries createdAt and isFavorite, which the star test reads.
        return new JSONObject(AppRun.call("GET", "/orders/me", token, null)).getJSONArray("ordersHistory");
    }
}
