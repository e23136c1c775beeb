/*
 * Robolectric tests that drive the cart, payment and receipt screens against the backend and check
 * both what the screens show and what the backend holds. Each test makes a new account with
 * shopper, which signs it in through the app's own session storage, then fills that account's
 * current order with add, and only then opens the cart, because the cart reads the stored order
 * and session. Screens are driven through AppRun, and the outcome is read back from the backend
 * with order, amount and history. One test changes a backend-wide setting and restores it in a
 * finally block so the other tests keep the default.
 */
package zennovik.dominos.com.dominos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import gt.com.dominos.movil.R;
import zennovik.dominos.com.dominos.Carretilla.CarretillaPago;
import zennovik.dominos.com.dominos.Carretilla.CarretillaPagoEfectivoFragment;
import zennovik.dominos.com.dominos.Carretilla.CarretillaPagoTarjetaFragment;
import zennovik.dominos.com.dominos.Carretilla.CarretillaResumen;
import zennovik.dominos.com.dominos.Carretilla.ComprobantePago;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zennovik.dominos.com.dominos.AppRun.text;

/** Cart, quantities, coupon, cancel, checkout, cash and card payment, receipt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class CartTest {

    /**
     * The prices follow from the assertions: two medium pepperonis at Q.85 each make Q.170, and
     * the cola adds Q.18, giving Q.188. The recommendation dialog counted by recommendations shows
     * once on the first visit and not again when the cart is reopened for the same order.
     */
    @Test
    public void cartShowsTheOrderAndRecommendsOncePerOrder() throws Exception {
        String token = shopper("55500001");
        add(token, "specialities", "PZ-PEP-M-TRAD", 2);
        add(token, "drinks", "BEB-COLA-2L", 1);
        Menu menu = AppRun.open(Menu.class);
        // Menu stores the day's parameters in the preferences only after its request answers, so
        // the cart is opened only once they are there.
        AppRun.waitFor(CartTest::parametersStored);

        AppRun.click(menu, R.id.ordersBtn);
        Activity cart = AppRun.next();
        assertEquals(2, rows(cart).getChildCount());
        assertEquals("Pepperoni mediana tradicional", text(row(cart, 0), R.id.nombreItemComprado));
        assertEquals("Q.170.00", text(row(cart, 0), R.id.itemTotal));
        assertEquals("2", text(row(cart, 0), R.id.itemAmountLabel));
        assertEquals("Cola 2 litros", text(row(cart, 1), R.id.nombreItemComprado));
        assertEquals("SUBTOTAL: Q.188.00", text(cart, R.id.subtotalLabel));
        assertEquals("Descuento: Q.0.00", text(cart, R.id.discountLabel));
        assertEquals("TOTAL: Q.188.00", text(cart, R.id.totalLabel));
        assertEquals(1, recommendations());

        AppRun.click(cart, R.id.backBtn);
        AppRun.click(menu, R.id.ordersBtn);
        AppRun.next();
        assertEquals(1, recommendations());
    }

    /**
     * The network is off before Menu opens, so the day's parameters are never stored, yet the
     * orders button must still start the cart.
     */
    @Test
    public void cartOpensOfflineBeforeTheDaysParametersAreStored() throws Exception {
        String token = shopper("55500001");
        add(token, "drinks", "BEB-COLA-2L", 1);
        AppRun.online(false);
        AppRun.click(AppRun.open(Menu.class), R.id.ordersBtn);
        assertEquals(CarretillaResumen.class.getName(), AppRun.started().getComponent().getClassName());
    }

    /**
     * Taps change only the screen at first; the backend still has two items until the main
     * looper's clock moves past the pause. Then the pepperoni goes from 1 to 3 and the cola from 1
     * to 0, which removes it, so the total is 3 × Q.85 = Q.255.
     */
    @Test
    public void quantitiesAreSentAfterThePause() throws Exception {
        String token = shopper("55500001");
        add(token, "specialities", "PZ-PEP-M-TRAD", 1);
        add(token, "drinks", "BEB-COLA-2L", 1);
        Activity cart = cart();

        AppRun.click(row(cart, 0), R.id.additionBtn);
        AppRun.click(row(cart, 0), R.id.additionBtn);
        AppRun.click(row(cart, 1), R.id.subtractBtn);
        assertEquals(2, order(token).getJSONArray("items").length());

        // idleFor advances the clock by 1 s, which lets the delayed send run; settle then waits
        // for its progress dialog to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.settle();
        JSONArray items = order(token).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(3, items.getJSONObject(0).getInt("amount"));
        assertEquals(1, rows(cart).getChildCount());
        assertEquals("3", text(row(cart, 0), R.id.itemAmountLabel));
        assertEquals("TOTAL: Q.255.00", text(cart, R.id.totalLabel));
    }

    /**
     * Ten items at 2 each fill more than the 1000dp-high screen, so the RecyclerView lays out
     * fewer rows than there are items. After one tap on the first row, the backend must still list
     * all ten, with the first at 3 and the last, never laid out, still at 2.
     */
    @Test
    public void rowsOutOfSightKeepTheirQuantities() throws Exception {
        String token = shopper("55500001");
        String[] codes = {"ADI-CALZ-PEP", "ADI-CALZ-JYQ", "ADI-ALI-BBQ", "ADI-ALI-PIC", "ADI-COST", "ADI-CHEESY",
                "ADI-CHEESY-JAL", "POS-CHOC-LAVA", "POS-CANEL", "POS-BROWNIE"};
        for (String code : codes) {
            add(token, code.startsWith("ADI") ? "additionals" : "desserts", code, 2);
        }
        Activity cart = cart();
        assertTrue(rows(cart).getChildCount() < codes.length);

        addOneAndWait(cart);
        JSONArray items = order(token).getJSONArray("items");
        assertEquals(codes.length, items.length());
        assertEquals(3, items.getJSONObject(0).getInt("amount"));
        assertEquals(2, items.getJSONObject(codes.length - 1).getInt("amount"));
    }

    /**
     * An update that is not sent must not be lost: the next send carries every pending tap. Here
     * the order goes 1, then 3 after the offline failure and a retry, then 4 after Next reloads
     * it, then 6 after the coupon field is left empty.
     */
    @Test
    public void quantityButtonsSendAgainAfterAnUpdateThatWasNotSent() throws Exception {
        String token = shopper("55500001");
        add(token, "drinks", "BEB-COLA-2L", 1);
        Activity cart = cart();

        AppRun.online(false);                                      // offline when the pause ends
        addOneAndWait(cart);
        assertEquals("No estás conectado a internet.", ShadowToast.getTextOfLatestToast());
        AppRun.online(true);
        addOneAndWait(cart);
        assertEquals(3, amount(token));                           // both taps, as shown

        AppRun.click(row(cart, 0), R.id.additionBtn);             // Next before the pause ends
        AppRun.click(cart, R.id.btnNext);                          // shows the order's 3 again
        addOneAndWait(cart);
        assertEquals(4, amount(token));

        AppRun.click(row(cart, 0), R.id.additionBtn);             // the empty coupon field left before it ends
        applyCoupon(cart, "");
        addOneAndWait(cart);
        assertEquals(6, amount(token));
    }

    /**
     * A large pepperoni costs Q.110 here, and coupon 1234 takes Q.11 off, so the screen and the
     * backend's order total must both read Q.99.
     */
    @Test
    public void couponLowersTheTotal() throws Exception {
        String token = shopper("55500001");
        add(token, "specialities", "PZ-PEP-G-TRAD", 1);
        Activity cart = cart();

        applyCoupon(cart, "1234");
        assertEquals("Descuento: Q.11.00", text(cart, R.id.discountLabel));
        assertEquals("TOTAL: Q.99.00", text(cart, R.id.totalLabel));
        assertEquals("1234", text(cart, R.id.couponEditTxt));
        assertEquals(99.0, order(token).getDouble("total"), 0.001);
    }

    /**
     * Confirming in the dialog must both empty the backend order and finish the cart activity.
     */
    @Test
    public void cancellingFromTheCartEmptiesTheOrderAndClosesTheCart() throws Exception {
        String token = shopper("55500001");
        add(token, "drinks", "BEB-COLA-2L", 1);
        Activity cart = cart();

        AppRun.click(cart, R.id.cancelOrderBtn);
        AppRun.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnYes);
        assertTrue(cart.isFinishing());
        assertEquals(0, order(token).getJSONArray("items").length());
    }

    /**
     * Cancelling from payment, unlike from the cart, starts Menu rather than only finishing the
     * screen.
     */
    @Test
    public void cancellingFromPaymentEmptiesTheOrderAndOpensMenu() throws Exception {
        // The shopper needs a linked address here, because checkout without one is refused, as
        // checkoutAndPaymentMistakesAreRefused shows.
        String token = shopper("55500001", 121);
        add(token, "specialities", "PZ-PEP-M-TRAD", 1);
        Activity payment = payment(cart());

        AppRun.click(payment, R.id.cancelOrderBtn);
        AppRun.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnYes);
        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
        assertEquals(0, order(token).getJSONArray("items").length());
    }

    @Test
    public void checkoutOpensPayment() throws Exception {
        String token = shopper("55500001", 121);
        add(token, "specialities", "PZ-PEP-M-TRAD", 1);
        Activity cart = cart();

        AppRun.click(cart, R.id.btnNext);
        assertEquals(CarretillaPago.class.getName(), AppRun.started().getComponent().getClassName());
    }

    @Test
    public void cashPaymentPlacesTheOrder() throws Exception {
        // Two addresses are linked, so the cash tab's spinner has more than one choice; position 1
        // selects the one whose description is checked.
        String token = shopper("55500001", 121, 122);
        add(token, "specialities", "PZ-PEP-M-TRAD", 1);
        add(token, "drinks", "BEB-COLA-2L", 1);
        Activity payment = payment(cart());

        tab(payment, 1);
        View cash = page(payment, CarretillaPagoEfectivoFragment.class);
        ((Spinner) cash.findViewById(R.id.addressSpinner)).setSelection(1);
        AppRun.click(cash, R.id.btnPay);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Avenida Reforma 8-60 zona 9", text(dialog, R.id.addressDescription));
        // Q.85 for the pizza plus Q.18 for the cola gives the Q.103 shown in the dialog and on the
        // receipt.
        assertEquals("Total: Q.103.0", text(dialog, R.id.totalLabel));
        AppRun.click(dialog, R.id.btnYes);

        Activity receipt = AppRun.next();
        // The account is new, so the placed order is the only entry in its history.
        JSONObject placed = history(token).getJSONObject(0);
        assertEquals(placed.getString("internalOrder"), text(receipt, R.id.internalOrderLabel));
        assertEquals("Q. 103.0", text(receipt, R.id.totalLabel));
        assertEquals("Efectivo", text(receipt, R.id.paymentTypeLabel));
        assertEquals("Avenida Reforma 8-60 zona 9", text(receipt, R.id.addressLabel));
        // Placing the order must leave the backend with an empty current order.
        assertEquals(0, order(token).getJSONArray("items").length());
    }

    @Test
    public void cardPaymentPlacesTheOrder() throws Exception {
        // A second phone number keeps this account apart from the shoppers made with the first.
        String token = shopper("55500002", 131);
        add(token, "specialities", "PZ-PEP-G-TRAD", 1);
        Activity payment = payment(cart());

        View card = page(payment, CarretillaPagoTarjetaFragment.class);
        AppRun.type(card, R.id.creditCardName, "ANA LOPEZ");
        AppRun.type(card, R.id.creditCardNumber, "4111111111111111");
        AppRun.type(card, R.id.cvv, "012");     // a code with a leading zero
        ((Spinner) card.findViewById(R.id.spinnerMonth)).setSelection(3);
        ((Spinner) card.findViewById(R.id.spinnerYear)).setSelection(10);
        AppRun.click(card, R.id.btnPay);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("20 calle 15-10 zona 13", text(dialog, R.id.addressDescription));
        AppRun.click(dialog, R.id.btnYes);

        Activity receipt = AppRun.next();
        JSONObject placed = history(token).getJSONObject(0);
        assertEquals(placed.getString("internalOrder"), text(receipt, R.id.internalOrderLabel));
        assertEquals("Q. 110.0", text(receipt, R.id.totalLabel));
        assertEquals("Tarjeta de crédito", text(receipt, R.id.paymentTypeLabel));
        assertEquals(0, order(token).getJSONArray("items").length());
    }

    /**
     * The bill comes straight from the backend's process call, so the receipt screen is tested
     * without going through payment.
     */
    @Test
    public void receiptIsSavedAndLeadsBackToMenu() throws Exception {
        String token = shopper("55500002", 131);
        add(token, "specialities", "PZ-PEP-G-TRAD", 1);
        String bill = AppRun.call("POST", "/orders/me/current/process", token,
                new JSONObject().put("type", 1).put("addressId", 131).toString());
        Intent intent = new Intent(AppRun.app(), ComprobantePago.class).putExtra("billInfo", bill)
                .putExtra("isCreditCard", false).putExtra("address", "20 calle 15-10 zona 13");
        ComprobantePago receipt = AppRun.open(ComprobantePago.class, intent);

        // Storage permission is not granted at first, so saving must fail with a toast and request
        // the permission.
        AppRun.click(receipt, R.id.btnGuardar);
        assertEquals("No se tienen permisos para guardar el comprobante de pago", ShadowToast.getTextOfLatestToast());
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(permission[0], shadowOf(receipt).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(AppRun.app()).grantPermissions(permission);
        // The test delivers the permission result itself, with request code 1, which lets the
        // app's own callback run the save.
        receipt.onRequestPermissionsResult(1, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        String saved = ShadowToast.getTextOfLatestToast();
        // The toast reads "Comprobante <name>.png guardado en <dir>", so splitting on the middle
        // phrase gives the file name and the folder, and the file must exist and not be empty.
        String[] parts = saved.split(" guardado en ");
        assertTrue(saved, parts[0].startsWith("Comprobante ") && parts[0].endsWith(".png"));
        assertTrue(new File(parts[1], parts[0].substring("Comprobante ".length())).length() > 0);

        AppRun.click(receipt, R.id.btnRegresar);
        Intent menu = AppRun.started();
        assertEquals(Menu.class.getName(), menu.getComponent().getClassName());
        // Back must start Menu with CLEAR_TASK, so the receipt and the screens before it leave the
        // back stack.
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * Each refusal below is set off by one specific input. The order is too small at Q.18, below
     * Q.50. With 14 large pepperonis it is too big: 14 × Q.110 + Q.18 = Q.1558, above Q.1500. A
     * single medium pizza brings up the 2x1 reminder and the screen stays put. Empty card fields
     * get an error each. Month and year are each required. A past month is refused by the backend,
     * and the order stays in the cart.
     */
    @Test
    public void checkoutAndPaymentMistakesAreRefused() throws Exception {
        // This changes backend-wide state, so it is reset in the finally block even when an
        // assertion fails.
        backend.Backend.setTwoForOne(false, true, false, false);
        try {
            String token = shopper("55500001");
            add(token, "drinks", "BEB-COLA-2L", 3);
            Activity cart = cart();
            applyCoupon(cart, "9999");
            assertEquals("El cupón ingresado no es válido.", ShadowToast.getTextOfLatestToast());
            AppRun.click(cart, R.id.btnNext);
            assertEquals("Por favor asocia a tu cuenta alguna dirección para confirmar tu orden.",
                    ShadowToast.getTextOfLatestToast());

            token = shopper("55500002", 131);
            add(token, "drinks", "BEB-COLA-2L", 1);
            AppRun.click(cart(), R.id.btnNext);
            assertEquals("El monto mínimo de compra es de Q.50", ShadowToast.getTextOfLatestToast());
            add(token, "specialities", "PZ-PEP-G-TRAD", 14);
            AppRun.click(cart(), R.id.btnNext);
            assertEquals("El monto máximo de compra es de Q.1500", ShadowToast.getTextOfLatestToast());

            // The order is emptied over the backend so that the next single medium pizza is the
            // only item when the 2x1 reminder is checked.
            AppRun.call("DELETE", "/orders/me/current", token, null);
            add(token, "specialities", "PZ-PEP-M-TRAD", 1);
            AppRun.click(cart(), R.id.btnNext);
            View promo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("¡No olvides que hoy es 2x1, escoge otra pizza mediana!", text(promo, R.id.upcellMessage));
            // No activity may start while the reminder dialog is showing.
            assertNull(shadowOf(AppRun.app()).getNextStartedActivity());

            // A second medium pizza answers the reminder, so checkout now goes on to payment.
            add(token, "specialities", "PZ-HAW-M-TRAD", 1);
            View card = page(payment(cart()), CarretillaPagoTarjetaFragment.class);
            AppRun.click(card, R.id.btnPay);
            assertEquals("Recuerda ingresar todos tus datos.", ShadowToast.getTextOfLatestToast());
            for (int id : new int[] {R.id.creditCardName, R.id.creditCardNumber, R.id.cvv}) {
                assertEquals("Campo obligatorio.", ((EditText) card.findViewById(id)).getError().toString());
            }
            AppRun.type(card, R.id.creditCardName, "ANA LOPEZ");
            AppRun.type(card, R.id.creditCardNumber, "4111111111111111");
            AppRun.type(card, R.id.cvv, "123");
            AppRun.click(card, R.id.btnPay);
            assertEquals("Debes seleccionar un mes.", ShadowToast.getTextOfLatestToast());
            ((Spinner) card.findViewById(R.id.spinnerMonth)).setSelection(3);
            AppRun.click(card, R.id.btnPay);
            assertEquals("Debes seleccionar un año.", ShadowToast.getTextOfLatestToast());
            int lastMonth = Calendar.getInstance().get(Calendar.MONTH);  // the month before this one; none in January
            // In January, Calendar.MONTH is 0, so there is no earlier month in this year to try,
            // and the check is skipped.
            if (lastMonth > 0) {
                ((Spinner) card.findViewById(R.id.spinnerMonth)).setSelection(lastMonth);
                ((Spinner) card.findViewById(R.id.spinnerYear)).setSelection(1);      // this year
                AppRun.click(card, R.id.btnPay);
                AppRun.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnYes);
                assertEquals("Los datos de tu tarjeta no son válidos.", ShadowToast.getTextOfLatestToast());
                assertEquals(2, order(token).getJSONArray("items").length());   // the order stays in the cart
            }
        } finally {
            backend.Backend.setTwoForOne(false, false, false, false);
        }
    }

    // ------------------------------------------------------------------------------------------

    /** A new account for the phone, with the given addresses on record linked; signed in as the app does. */
    private static String shopper(String phone, int... addresses) throws Exception {
        // newUser gives every account the password "clave123", which is used here to sign in.
        String email = AppRun.newUser(phone);
        String token = AppRun.signIn(email, "clave123");
        // With no addresses, the first sign-in is enough.
        if (addresses.length == 0) {
            return token;
        }
        JSONArray ids = new JSONArray();
        for (int id : addresses) {
            ids.put(id);
        }
        AppRun.call("POST", "/users/me/address", token, new JSONObject().put("type", 1).put("addressId", ids).toString());
        // Signing in again stores a new sign-in answer, taken after the addresses were linked, and
        // returns its token.
        return AppRun.signIn(email, "clave123");
    }

    /** Adds a product to the backend order and stores the answer as the app's add dialogs do. */
    private static void add(String token, String type, String code, int amount) throws Exception {
        // Empty removes, extras and products lists add the product with no changes.
        JSONObject settings = new JSONObject().put("removes", new JSONArray()).put("extras", new JSONArray())
                .put("products", new JSONArray());
        String answer = AppRun.call("POST", "/orders/me/current", token, new JSONObject().put("type", type)
                .put("code", code).put("amount", amount).put("settings", settings).toString());
        // Storing the answer with the app's own code makes the cart see the same order the backend
        // now holds.
        new SharedPreferencesCreator(Robolectric.buildActivity(Activity.class).create().get()).currentOrderCreator(answer);
    }

    /** The cart, reached from any header's orders button, once its header has the day's parameters. */
    private static CarretillaResumen cart() {
        CarretillaResumen cart = AppRun.open(CarretillaResumen.class);
        // Opened directly, the cart's header loads the day's parameters itself, and checkout
        // depends on them.
        AppRun.waitFor(CartTest::parametersStored);
        return cart;
    }

    /** Taps + on the first row and lets the quantity pause end. */
    private static void addOneAndWait(Activity cart) {
        AppRun.click(row(cart, 0), R.id.additionBtn);
        // The 1 s clock step ends the pause so the quantity is sent before settle waits for the
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.settle();
    }

    private static Activity payment(Activity cart) {
        // Next starts the payment screen only if checkout is accepted; otherwise AppRun.next fails
        // the test after its 15 s wait.
        AppRun.click(cart, R.id.btnNext);
        return AppRun.next();
    }

    private static boolean parametersStored() {
        // The minimum order amount is one of the day's parameters, so its key marks that they have
        // all been stored.
        return AppRun.app().getSharedPreferences(StringCollection.PREFERENCES, 0).contains("orderAmountMinimum");
    }

    private static void applyCoupon(Activity cart, String coupon) {
        EditText field = cart.findViewById(R.id.couponEditTxt);
        // Focus comes first so that the field behaves as if the user typed into it before pressing
        // Done.
        field.requestFocus();
        field.setText(coupon);
        // The coupon is sent only from the editor's Done action, not as text is typed, so this
        // call is what applies it.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.settle();
    }

    private static void tab(Activity payment, int position) {
        ((SmartTabLayout) payment.findViewById(R.id.tabs)).getTabAt(position).performClick();
        AppRun.settle();
    }

    private static View page(Activity payment, Class<? extends Fragment> type) {
        // Payment pages are fragments in the support manager, and the first one of the wanted
        // class gives the view to drive.
        for (Fragment fragment : ((FragmentActivity) payment).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** How many times the recommendation dialog has been shown. */
    private static int recommendations() {
        // Only the recommendation dialog contains the extras button, so this counts every shown
        // dialog that has one.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.btnExtras) != null) {
                count++;
            }
        }
        return count;
    }

    private static RecyclerView rows(Activity cart) {
        return cart.findViewById(R.id.recyclerViewCarretilla);
    }

    private static View row(Activity cart, int position) {
        // getChildAt counts laid-out views, not adapter positions, so a position past the visible
        // rows gives null.
        return rows(cart).getChildAt(position);
    }

    private static JSONObject order(String token) throws Exception {
        return new JSONObject(AppRun.call("GET", "/orders/me/current", token, null)).getJSONObject("order");
    }

    private static int amount(String token) throws Exception {
        // Reads the first item only, which is the sole item in the tests that use this.
        return order(token).getJSONArray("items").getJSONObject(0).getInt("amount");
    }

    private static JSONArray history(String token) throws Exception {
        return new JSONObject(AppRun.call("GET", "/orders/me", token, null)).getJSONArray("ordersHistory");
    }
}
