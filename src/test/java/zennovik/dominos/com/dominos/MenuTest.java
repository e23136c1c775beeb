/*
 * Robolectric tests of the menu activity, its nested tab fragments and carousels, the pizza
 * customiser, the amount dialog and promotions, checked against the backend through AppRun.
 * Helpers find fragments by walking child fragment managers, switch tabs or spinners and then call
 * AppRun.settle so the resulting work runs. Carousels are read by paging through each ViewPager
 * and counting the indicator's drawn circles. The 2x1 flags and opening hours are changed on the
 * backend inside try blocks and reset in finally, so later tests see the defaults. Order contents
 * are always verified by reading /orders/me/current.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import gt.com.dominos.movil.R;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Menu.MenuBebidasFragment;
import zennovik.dominos.com.dominos.Menu.MenuCheesyBreadFragment;
import zennovik.dominos.com.dominos.Menu.MenuExtrasAlitasFragment;
import zennovik.dominos.com.dominos.Menu.MenuExtrasCalzzoneFragment;
import zennovik.dominos.com.dominos.Menu.MenuExtrasFragment;
import zennovik.dominos.com.dominos.Menu.MenuPizzaEspecialidadFragment;
import zennovik.dominos.com.dominos.Menu.MenuPizzaFragment;
import zennovik.dominos.com.dominos.Menu.MenuPizzaPremiumFragment;
import zennovik.dominos.com.dominos.Menu.MenuPizzaUnIngredienteFragment;
import zennovik.dominos.com.dominos.Menu.MenuPostresFragment;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zennovik.dominos.com.dominos.AppRun.text;

/** The menu's tabs and carousels, a customised pizza, extras/desserts/drinks, the promotions. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuShowsTabsCarouselsBadgeAndTwoForOneBanners() throws Exception {
        String token = AppRun.signIn(AppRun.newUser("55510010"), "clave123");
        // Adds two lines to the server-side current order. The second response, which is the whole
        // current order, is kept for the preferences below.
        AppRun.call("POST", "/orders/me/current", token, line("desserts", "POS-BROWNIE", 1));
        String order = AppRun.call("POST", "/orders/me/current", token, line("drinks", "BEB-COLA-LATA", 2));
        // A bare throwaway Activity only supplies a Context for writing the stored current order.
        // That stored order is what makes the badge read "2", one per line.
        new SharedPreferencesCreator(Robolectric.buildActivity(Activity.class).create().get()).currentOrderCreator(order);
        // Turns on the second of the four 2x1 flags so the dosPorUno banner shows. The finally
        // block turns all four off again.
        backend.Backend.setTwoForOne(false, true, false, false);
        try {
            Menu menu = openMenu();
            assertEquals(View.VISIBLE, menu.findViewById(R.id.today).getVisibility());
            assertEquals(View.VISIBLE, menu.findViewById(R.id.dosPorUno).getVisibility());
            assertEquals("2", ((TextView) menu.findViewById(R.id.itemsOrdered)).getText().toString());
            assertEquals(Arrays.asList("Pizza", "Extras", "Postres", "Bebidas"), tabs(menu.findViewById(R.id.viewPagerTab)));

            View pizza = page(menu, MenuPizzaFragment.class);
            View card = ((ViewPager) page(menu, MenuPizzaEspecialidadFragment.class).findViewById(R.id.pagerPizzas)).getChildAt(0);
            View layer = card.findViewById(R.id.layer);
            // A long press on the card's blank overlay is expected to hide the card's layer after
            // a delay. idleFor advances the main looper by one second so that delayed work runs.
            assertTrue(card.findViewById(R.id.blankView).performLongClick());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.INVISIBLE, layer.getVisibility());
            // Only the ACTION_UP action matters here; times and coordinates are zero. Lifting the
            // finger brings the layer back.
            card.findViewById(R.id.blankView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(View.VISIBLE, layer.getVisibility());
            assertEquals(Arrays.asList("Especialidad", "Premium", "Un ingrediente"), tabs(pizza.findViewById(R.id.tabs)));
            assertCarousel(page(menu, MenuPizzaEspecialidadFragment.class), R.id.pagerPizzas,
                    "Pepperoni | Q.85.00", "Hawaiana | Q.85.00", "Suprema | Q.95.00");
            // Switching the inner pizza tab changes which child fragment is shown; tap settles the
            // looper before the carousel is read.
            tap(pizza, R.id.tabs, 1);
            assertCarousel(page(menu, MenuPizzaPremiumFragment.class), R.id.pagerPizzas,
                    "Carnívora | Q.99.00", "Cuatro quesos | Q.99.00", "Pollo jalapeño | Q.99.00");
            tap(pizza, R.id.tabs, 2);
            assertCarousel(page(menu, MenuPizzaUnIngredienteFragment.class), R.id.pagerPizzas, "Queso y pepperoni | Q.65.00",
                    "Queso y jamón | Q.65.00", "Queso y hongos | Q.65.00", "Queso y salchicha italiana | Q.65.00");

            // The top-level tab strip belongs to the activity layout, so it is found through the
            // window's decor view rather than a fragment.
            tap(menu.getWindow().getDecorView(), R.id.viewPagerTab, 1);
            View extras = page(menu, MenuExtrasFragment.class);
            assertEquals(Arrays.asList("Don Calzzone", "Alitas y costillitas", "Cheesy bread"), tabs(extras.findViewById(R.id.tabs)));
            assertCarousel(page(menu, MenuExtrasCalzzoneFragment.class), R.id.pagerPizzas,
                    "Calzzone de pepperoni | Q.35.00", "Calzzone de jamón y queso | Q.35.00");
            tap(extras, R.id.tabs, 1);
            assertCarousel(page(menu, MenuExtrasAlitasFragment.class), R.id.pagerPizzas,
                    "Alitas BBQ (8 piezas) | Q.49.00", "Alitas picantes (8 piezas) | Q.49.00", "Costillitas (6 piezas) | Q.55.00");
            tap(extras, R.id.tabs, 2);
            assertCarousel(page(menu, MenuCheesyBreadFragment.class), R.id.pagerPizzas,
                    "Cheesy bread | Q.29.00", "Cheesy bread con jalapeño | Q.32.00");

            tap(menu.getWindow().getDecorView(), R.id.viewPagerTab, 2);
            assertCarousel(page(menu, MenuPostresFragment.class), R.id.pagerDessert,
                    "Choco lava | Q.25.00", "Canelitas | Q.20.00", "Brownie | Q.22.00");
            tap(menu.getWindow().getDecorView(), R.id.viewPagerTab, 3);
            assertCarousel(page(menu, MenuBebidasFragment.class), R.id.pagerDrinks, "Cola en lata | Q.8.00",
                    "Naranja en lata | Q.8.00", "Limón en lata | Q.8.00", "Cola 2 litros | Q.18.00", "Naranja 2 litros | Q.18.00");
        } finally {
            backend.Backend.setTwoForOne(false, false, false, false);
        }
    }

    @Test
    public void customisedPizzaIsAddedToTheOrder() throws Exception {
        String token = AppRun.signIn(AppRun.newUser("55510011"), "clave123");
        Menu menu = openMenu();
        // btnSelect acts on the carousel's current card, the first one, Pepperoni.
        AppRun.click(page(menu, MenuPizzaEspecialidadFragment.class), R.id.btnSelect);
        Activity pizza = AppRun.next();
        assertEquals(PersonalizaPizza.class, pizza.getClass());
        assertEquals("Pepperoni", text(pizza, R.id.pizzaName));

        pick(pizza, R.id.spinnerPizzaSize, 1);                 // Mediana
        pick(pizza, R.id.spinnerMasses, 2);                    // Pan, Q.90.00
        // One Mediana with the Pan crust shows a total of Q.90.00.
        assertEquals("TOTAL: Q.90.00", text(pizza, R.id.priceLabel));
        AppRun.click(pizza, R.id.removeIngredients);
        ListView toppings = pizza.findViewById(R.id.removeIngredientsList);
        ((CheckBox) toppings.getChildAt(0).findViewById(R.id.ingredientCheck)).performClick();   // Pepperoni
        AppRun.click(pizza, R.id.mitadMitad);
        pick(pizza, R.id.secondHalfSpinner, 1);                // Suprema
        AppRun.click(pizza, R.id.mitadMitad);                  // off and on again: Suprema stays the second half
        AppRun.click(pizza, R.id.mitadMitad);
        // Turning extra cheese on reveals the extraCheeseAlert notice.
        AppRun.click(pizza, R.id.extraQuesoSwitch);
        assertEquals(View.VISIBLE, pizza.findViewById(R.id.extraCheeseAlert).getVisibility());
        AppRun.click(pizza, R.id.plusBtn);
        // After plusBtn the amount is 2, and the label shows 2 × 90 = 180. The server later stores
        // a unit price of 100.0 for this line.
        assertEquals("TOTAL: Q.180.00", text(pizza, R.id.priceLabel));
        AppRun.click(pizza, R.id.makeOrder);

        // Making the order returns to the menu activity.
        assertEquals(Menu.class.getName(), AppRun.started().getComponent().getClassName());
        JSONObject item = items(token).getJSONObject(0);
        assertEquals("PZ-PEP-M-PAN", item.getString("code"));
        assertEquals(2, item.getInt("amount"));
        assertEquals(100.0, item.getDouble("price"), 0.001);
        // The second half, Suprema mediana, is sent in products, and the extra cheese in extras
        // with code EQ.
        assertEquals("PZ-SUP-M", item.getJSONArray("products").getJSONObject(0).getString("code"));
        assertEquals("EQ", item.getJSONArray("extras").getJSONObject(0).getString("code"));
        assertEquals(0, item.getJSONArray("removes").length());      // removals are hidden with half-and-half on
        // A freshly opened menu shows one line on the badge even though that line's amount is 2.
        assertEquals("1", ((TextView) openMenu().findViewById(R.id.itemsOrdered)).getText().toString());
    }

    @Test
    public void extraDessertAndDrinkAreAddedWithTheirAmounts() throws Exception {
        String token = AppRun.signIn(AppRun.newUser("55510012"), "clave123");
        Menu menu = openMenu();
        View decor = menu.getWindow().getDecorView();
        tap(decor, R.id.viewPagerTab, 1);
        tap(page(menu, MenuExtrasFragment.class), R.id.tabs, 1);
        // Extras tab 1 holds the wings carousel, whose first card is Alitas BBQ.
        AppRun.click(page(menu, MenuExtrasAlitasFragment.class), R.id.btnSelect);
        confirmAmount(true);                                   // 2 x Alitas BBQ
        TextView badge = menu.findViewById(R.id.itemsOrdered);
        assertEquals("1", badge.getText().toString());

        tap(decor, R.id.viewPagerTab, 2);
        AppRun.click(page(menu, MenuPostresFragment.class), R.id.btnSelect);
        confirmAmount(false);                                  // 1 x Choco lava
        tap(decor, R.id.viewPagerTab, 3);
        View drinks = page(menu, MenuBebidasFragment.class);
        ((ViewPager) drinks.findViewById(R.id.pagerDrinks)).setCurrentItem(3);
        AppRun.click(drinks, R.id.btnSelect);
        confirmAmount(false);                                  // 1 x Cola 2 litros
        // The badge counts lines, so three added products show "3" whatever their amounts.
        assertEquals("3", badge.getText().toString());

        JSONArray items = items(token);
        // Server lines keep the order in which they were added, so indexes 0 to 2 match the three
        // additions above.
        assertEquals("ADI-ALI-BBQ 2", items.getJSONObject(0).getString("code") + " " + items.getJSONObject(0).getInt("amount"));
        assertEquals("POS-CHOC-LAVA 1", items.getJSONObject(1).getString("code") + " " + items.getJSONObject(1).getInt("amount"));
        assertEquals("BEB-COLA-2L 1", items.getJSONObject(2).getString("code") + " " + items.getJSONObject(2).getInt("amount"));
    }

    @Test
    public void promotionsAreListedFromTheFooter() throws Exception {
        // Uses the pre-existing account, whose promotions list has three cards.
        AppRun.signIn("ana@example.com", "secreto1");
        AppRun.click(openMenu(), R.id.btnPromosFooter);
        Activity promos = AppRun.next();
        assertEquals(Promos.class, promos.getClass());
        View page = promos.getWindow().getDecorView();
        assertEquals(Arrays.asList("2x1 Medianas | Dos pizzas medianas y una bebida de 2 litros | Q.120.00",
                "Combo personal | Pizza personal y una lata | Q.45.00",
                "Combo familiar | Pizza grande, un complemento y un postre | Q.150.00"),
                cards(page, R.id.viewPager, R.id.foodTitle, R.id.descriptionLabel, R.id.priceLabel));
        // One indicator dot per promotion card.
        assertEquals(3, dots(page));
    }

    @Test
    public void configuredPromotionIsAddedToTheOrder() throws Exception {
        String token = AppRun.signIn(AppRun.newUser("55510013"), "clave123");
        Activity promos = AppRun.open(Promos.class);
        AppRun.click(promos, R.id.btnSelect);
        Activity config = AppRun.next();
        assertEquals("2x1 Medianas", text(config, R.id.promoName));
        assertEquals("Q.120.00", text(config, R.id.priceLabel));
        RecyclerView rows = config.findViewById(R.id.recyclerView);
        // The 2x1 promotion has three configurable rows: two pizzas and a drink.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("pizza", ((TextView) row(rows, 0).findViewById(R.id.itemName)).getText().toString());
        // row scrolls each position into view first, because RecyclerView only binds visible rows.
        pick(row(rows, 0), R.id.spinner, 1);                   // Hawaiana mediana
        pick(row(rows, 1), R.id.spinner, 2);                   // Suprema mediana
        assertEquals("Bebida", ((TextView) row(rows, 2).findViewById(R.id.itemName)).getText().toString());
        pick(row(rows, 2), R.id.spinner, 1);                   // Naranja 2 litros
        AppRun.click(config, R.id.makeOrder);

        // Confirming a promotion finishes the configuration activity instead of starting another
        // one.
        assertTrue(config.isFinishing());
        JSONObject item = items(token).getJSONObject(0);
        // The stored total of 120.0 equals the Q.120.00 shown on the configuration screen.
        assertEquals("promotions PROMO-2X1-MED 120.0", item.getString("type") + " " + item.getString("code") + " " + item.getDouble("total"));
        JSONArray products = item.getJSONArray("products");
        assertEquals("PZ-HAW-M PZ-SUP-M BEB-NAR-2L", products.getJSONObject(0).getString("code") + " "
                + products.getJSONObject(1).getString("code") + " " + products.getJSONObject(2).getString("code"));
    }

    @Test
    public void mistakesAddNothing() throws Exception {
        // Opened without signing in, so selecting a pizza is refused with the anonymous-session
        // alert.
        Menu anonymous = openMenu();
        AppRun.click(page(anonymous, MenuPizzaEspecialidadFragment.class), R.id.btnSelect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringCollection.StringsErrors.ANON_SESSION, shadowOf(dialog).getMessage().toString());

        String token = AppRun.signIn(AppRun.newUser("55510014"), "clave123");
        Menu menu = openMenu();
        AppRun.click(page(menu, MenuPizzaEspecialidadFragment.class), R.id.btnSelect);
        Activity pizza = AppRun.next();
        // Pressing minus and then ordering is expected to close the customiser and add nothing to
        // the order.
        AppRun.click(pizza, R.id.minusBtn);
        AppRun.click(pizza, R.id.makeOrder);
        assertTrue(pizza.isFinishing());

        tap(menu.getWindow().getDecorView(), R.id.viewPagerTab, 2);
        AppRun.click(page(menu, MenuPostresFragment.class), R.id.btnSelect);
        Dialog amount = ShadowDialog.getLatestDialog();
        // Subtracting in the amount dialog and confirming should dismiss it without sending an
        // order line.
        AppRun.click(amount.getWindow().getDecorView(), R.id.subtractBtn);
        AppRun.click(amount.getWindow().getDecorView(), R.id.btnConfirm);
        assertFalse(amount.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());        // no request answered with an error
        // Both attempts together must leave the server order empty.
        assertEquals(0, items(token).length());
    }

    @Test
    public void closedStoreTakesNoOrder() throws Exception {
        AppRun.signIn(AppRun.newUser("55510015"), "clave123");
        backend.Backend.setHours("23:59", "00:00");             // closed at any hour
        try {
            Menu closed = openMenu();
            AppRun.click(page(closed, MenuPizzaEspecialidadFragment.class), R.id.btnSelect);
            assertEquals("En este momento no estamos recibiendo pedidos, vuelve pronto.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
        } finally {
            // Null hours reset the backend to its default schedule.
            backend.Backend.setHours(null, null);
        }
    }

    @Test
    public void staleStoredMenuShowsOfflineAndIsFetchedOnceOnline() throws Exception {
        Menu first = openMenu();                               // fetches and stores the menu with today's date
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Backdates the stored menu date by one day. It uses the same "yyyy/MM/dd HH:mm:ss"
        // pattern and default locale as the stored value, so the menu counts as stale.
        new SharedPreferencesCreator(first).setDateMenu(
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(yesterday.getTime()));
        // Offline with a stale menu, the activity warns about the missing connection but still
        // builds its tabs from what is stored.
        AppRun.online(false);
        Menu offline = AppRun.open(Menu.class);
        assertEquals("No estás conectado a internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Pizza", "Extras", "Postres", "Bebidas"), tabs(offline.findViewById(R.id.viewPagerTab)));

        AppRun.online(true);                                   // later that day: the stale menu is fetched again
        // Keeps the latest dialog so the check below can tell that a new ProgressDialog appeared,
        // which the test treats as the sign that a refetch started.
        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.open(Menu.class);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog() != before);
    }

    @Test
    public void promotionWithPizzaOffersExtraCheese() throws Exception {
        String token = AppRun.signIn(AppRun.newUser("55510017"), "clave123");
        Activity promos = AppRun.open(Promos.class);
        ((ViewPager) promos.findViewById(R.id.viewPager)).setCurrentItem(1);   // Combo personal
        AppRun.click(promos, R.id.btnSelect);
        Activity config = AppRun.next();
        // The extra-cheese option is shown for this promotion, which contains a pizza.
        assertEquals(View.VISIBLE, config.findViewById(R.id.extraQuesoContainer).getVisibility());
        AppRun.click(config, R.id.extraQuesoSwitch);
        AppRun.click(config, R.id.makeOrder);

        JSONObject item = items(token).getJSONObject(0);
        // The total of 55.0 against the listed Q.45.00 shows the extra cheese adding Q.10.00 to
        // the promotion.
        assertEquals("PROMO-PERSONAL 55.0", item.getString("code") + " " + item.getDouble("total"));
        assertEquals("EQ", item.getJSONArray("extras").getJSONObject(0).getString("code"));
    }

    @Test
    public void promotionsOfflineShowWhatIsStored() throws Exception {
        AppRun.signIn(AppRun.newUser("55510018"), "clave123");
        Menu menu = openMenu();
        AppRun.online(false);
        AppRun.click(menu, R.id.btnPromosFooter);
        Activity empty = AppRun.next();                         // nothing stored yet
        assertEquals("No estás conectado a internet.", ShadowToast.getTextOfLatestToast());
        // With no promotions stored, select does nothing.
        AppRun.click(empty, R.id.btnSelect);
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());

        AppRun.online(true);
        AppRun.open(Promos.class);                              // stored today
        new SharedPreferencesCreator(empty).setDatePromos(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 86400000L)));   // stored the day before
        AppRun.online(false);
        // Clears earlier toasts so the assertion below sees only the toast from this open.
        ShadowToast.reset();
        Activity stale = AppRun.open(Promos.class);
        assertEquals("No estás conectado a internet.", ShadowToast.getTextOfLatestToast());
        // Even with stale data offline, the three promotions stored earlier are still shown.
        assertEquals(3, cards(stale.getWindow().getDecorView(), R.id.viewPager, R.id.foodTitle).size());
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** Opens the menu and waits for the header's parameters (opening hours, 2x1 day). */
    private static Menu openMenu() {
        Menu menu = AppRun.open(Menu.class);
        // Reads the same scheduleOpen key that SharedPreferencesTools exposes. It is non-null only
        // after the header parameters have been fetched.
        AppRun.waitFor(() -> AppRun.app().getSharedPreferences(StringCollection.PREFERENCES, 0)
                .getString("scheduleOpen", null) != null);
        return menu;
    }

    private static String line(String type, String code, int amount) throws Exception {
        // JSON body for one line of the current order: product type, code and amount.
        return new JSONObject().put("type", type).put("code", code).put("amount", amount).toString();
    }

    private static JSONArray items(String token) throws Exception {
        // Lines of the server-side current order, in the order they were added.
        return new JSONObject(AppRun.call("GET", "/orders/me/current", token, null))
                .getJSONObject("order").getJSONArray("items");
    }

    /** Taps the amount dialog's add button or not, then confirms. */
    private static void confirmAmount(boolean addOne) {
        // Acts on the most recent dialog, which must be the amount dialog opened just before.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (addOne) {
            AppRun.click(dialog, R.id.addBtn);
        }
        AppRun.click(dialog, R.id.btnConfirm);
    }

    private static void pick(Activity activity, int spinnerId, int row) {
        pick(activity.getWindow().getDecorView(), spinnerId, row);
    }

    /**
     * setSelection only queues the change, so settle runs the selection listeners before the
     * caller reads prices or rows.
     */
    private static void pick(View root, int spinnerId, int row) {
        ((Spinner) root.findViewById(spinnerId)).setSelection(row);
        AppRun.settle();
    }

    /** The row at that position, scrolled into view. */
    private static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        AppRun.settle();
        // After scrolling, the holder for that position exists; without the scroll,
        // findViewHolderForAdapterPosition could return null.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(View root, int tabsId, int tab) {
        ((SmartTabLayout) root.findViewById(tabsId)).getTabAt(tab).performClick();
        AppRun.settle();
    }

    private static List<String> tabs(SmartTabLayout tabs) {
        List<String> titles = new ArrayList<>();
        // Child 0 of the SmartTabLayout is its tab strip, so its child count is the number of
        // tabs.
        for (int i = 0; i < ((ViewGroup) tabs.getChildAt(0)).getChildCount(); i++) {
            titles.add(((TextView) tabs.getTabAt(i)).getText().toString());
        }
        return titles;
    }

    /** The view of the first fragment of that class, looked up through the fragments and their children. */
    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        // Returns null when no fragment of that class is attached. Callers then fail on their
        // first findViewById.
        Fragment fragment = find(activity.getSupportFragmentManager(), type);
        return fragment == null ? null : fragment.getView();
    }

    private static Fragment find(FragmentManager manager, Class<? extends Fragment> type) {
        // Depth-first search: each fragment is tested before its own children, in the order the
        // manager lists them, and the first match wins.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
            Fragment inner = find(fragment.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The carousel's cards, each read as its name and price, and one dot per card. */
    private static void assertCarousel(View page, int pagerId, String... cards) {
        // Each card is read as its name and price joined by " | ". The dot count must equal the
        // number of cards expected.
        assertEquals(Arrays.asList(cards), cards(page, pagerId, R.id.foodTitle, R.id.priceLabel));
        assertEquals(cards.length, dots(page));
    }

    /** Swipes through the carousel and reads the given labels of each card, in page order. */
    private static List<String> cards(View page, int pagerId, int... labels) {
        ViewPager pager = page.findViewById(pagerId);
        // A ViewPager keeps neighbouring pages attached, so each step yields several children. The
        // LinkedHashSet keeps each card once, in first-seen order. With three cards, step 0 sees
        // cards 0 and 1, and step 1 adds card 2. Two cards with identical labels would collapse
        // into one entry.
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            AppRun.settle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                StringBuilder card = new StringBuilder();
                for (int label : labels) {
                    // The first label is written bare, and later ones are prefixed with " | ".
                    card.append(card.length() == 0 ? "" : " | ").append(((TextView) pager.getChildAt(c).findViewById(label)).getText());
                }
                seen.add(card.toString());
            }
        }
        return new ArrayList<>(seen);
    }

    /** The dots the page indicator draws. */
    private static int dots(View page) {
        // Draws the indicator once onto a small scratch bitmap. Robolectric's canvas shadow
        // records each circle drawn, so the count of circle paints equals the number of dots.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888));
        page.findViewById(R.id.circleIndicator).draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }
}
