/*
 * Runs the Tiendas store-map screen under Robolectric and checks it through its googleMap field,
 * its spinners and the intents it starts. Most tests reach the screen through openStores, which
 * opens Menu, clicks the footer button and waits until the map has markers and startRequest is
 * set, so later assertions see the first store list. The spinner test picks entries by matching a
 * JSON key of each spinner item, then waits for the marker titles to match. The location test
 * grants permission and sets the shadow LocationManager's last fix before the screen is built.
 */
package zennovik.dominos.com.dominos;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gt.com.dominos.movil.R;
import zennovik.dominos.com.dominos.Menu.Menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stores on the map, my location on it, and the contact dialog from the header. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Expected text of the latest toast, both right after opening without location permission and
     * after a denied permission result. It is compared exactly, so a change to the screen's
     * message must be made here too.
     */
    private static final String NO_PERMISSION = "No se tiene permiso para mostrar la localización actual";

    @Test
    public void storesAreShownFilteredAndOpenedInAMapsApp() throws Exception {
        // openStores returns only after the first markers are on the map, so these titles are the
        // full unfiltered list, compared in marker order.
        Tiendas tiendas = openStores();
        assertEquals(Arrays.asList("Centro Histórico", "Zona Viva", "Oakland", "Mixco San Cristóbal", "Antigua",
                "Cobán", "Xela Centro"), titles(tiendas));

        Spinner state = tiendas.findViewById(R.id.state);
        Spinner city = tiendas.findViewById(R.id.city);
        // Selecting a department changes the markers later, not at once, which is why showsStores
        // waits instead of reading titles immediately. The city spinner is expected hidden for
        // this department and visible again for Guatemala below.
        pick(state, "department", "Alta Verapaz");
        showsStores(tiendas, "Cobán");
        assertEquals(View.GONE, city.getVisibility());
        assertEquals(15.4708, tiendas.googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(12, tiendas.googleMap.getCameraPosition().zoom, 0);

        // Guatemala alone is expected to show only Centro Histórico, so it is the town pick that
        // brings in the two Zona 10 stores.
        pick(state, "department", "Guatemala");
        showsStores(tiendas, "Centro Histórico");
        assertEquals(View.VISIBLE, city.getVisibility());
        pick(city, "town", "Zona 10");
        showsStores(tiendas, "Zona Viva", "Oakland");

        // Index 1 relies on the marker order just asserted by showsStores: Zona Viva first,
        // Oakland second.
        Marker marker = tiendas.googleMap.getMarkers().get(1);
        View window = tiendas.googleMap.getInfoWindowAdapter().getInfoWindow(marker);
        assertEquals("Oakland", ((TextView) window.findViewById(R.id.lblTienda)).getText().toString());
        assertEquals("Diagonal 6 13-01 zona 10", ((TextView) window.findViewById(R.id.lblZona)).getText().toString());

        // A geo: intent is registered with the shadow package manager so that an activity resolves
        // for it. The URI must equal the one the screen builds for Oakland, or the registration
        // does not match.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:14.5975,-90.5075"));
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new ActivityInfo();
        mapsApp.activityInfo.packageName = "maps.example";
        mapsApp.activityInfo.name = "maps.example.Map";
        shadowOf(tiendas.getPackageManager()).addResolveInfoForIntent(geo, mapsApp);
        tiendas.googleMap.getOnInfoWindowClickListener().onInfoWindowClick(marker);
        // getNextStartedActivity removes and returns the oldest started intent, so an intent
        // started earlier in this test would be read here instead.
        Intent opened = shadowOf(tiendas).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("geo:14.5975,-90.5075", opened.getDataString());
    }

    @Test
    public void myLocationMovesTheCameraWhileTheScreenLasts() {
        // Permission and a last known GPS fix are put in place before the screen is built; the
        // expected camera target below equals this fix, at zoom 14.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(14.62);
        here.setLongitude(-90.53);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The screen is built with an ActivityController instead of through openStores so that its
        // lifecycle can be run through pause, stop and destroy below.
        AppRun.click(AppRun.open(Menu.class), R.id.btnTiendasFooter);
        ActivityController<Tiendas> screen = Robolectric.buildActivity(Tiendas.class, AppRun.started()).setup();
        Tiendas tiendas = screen.get();
        AppRun.waitFor(() -> tiendas.googleMap != null && tiendas.googleMap.getCameraPosition() != null);
        assertTrue(tiendas.googleMap.isMyLocationEnabled());
        assertEquals(14.62, tiendas.googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-90.53, tiendas.googleMap.getCameraPosition().target.longitude, 1e-6);
        assertEquals(14, tiendas.googleMap.getCameraPosition().zoom, 0);

        // At least one GPS location request must exist while the screen is alive and none after
        // destroy, which checks that the screen stops its location updates when it ends.
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void contactDialogDialsAndOpensTheWebsite() {
        Tiendas tiendas = openStores();
        // Each dialog click starts one intent, which is read right after it, so each assertion
        // stays paired with its click in order.
        AppRun.click(tiendas, R.id.btnLlamar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.marcaServicioCliente).performClick();
        assertStarted(tiendas, Intent.ACTION_DIAL, "tel:20000000");
        dialog.findViewById(R.id.marcaPedidosDomicilio).performClick();
        assertStarted(tiendas, Intent.ACTION_DIAL, "tel:1000");
        dialog.findViewById(R.id.paginaDominos).performClick();
        assertStarted(tiendas, Intent.ACTION_VIEW, "https://www.pizzeria.example/");
    }

    @Test
    public void withoutLocationPermissionTheScreenAsksAndSaysSo() {
        Tiendas tiendas = openStores();
        // Fine and coarse location must be requested together under request code 1; the denied
        // result below is sent back with the same code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(tiendas).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        assertEquals(NO_PERMISSION, ShadowToast.getTextOfLatestToast());
        assertFalse(tiendas.googleMap.isMyLocationEnabled());

        // Clearing toasts first makes the next assertion prove that the denied result shows the
        // message again, rather than the earlier toast still being the latest.
        ShadowToast.reset();
        tiendas.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(NO_PERMISSION, ShadowToast.getTextOfLatestToast());
    }

    /** From the menu, the footer's Tiendas button opens the store map with every store of the backend. */
    private static Tiendas openStores() {
        Menu menu = AppRun.open(Menu.class);
        AppRun.click(menu, R.id.btnTiendasFooter);
        // The started screen is cast to Tiendas, so a footer click that opens any other screen
        // fails here with a ClassCastException.
        Tiendas tiendas = (Tiendas) AppRun.next();
        // the answer to the spinner's automatic first choice is the one the screen skips
        AppRun.waitFor(() -> tiendas.googleMap != null && !tiendas.googleMap.getMarkers().isEmpty()
                && tiendas.startRequest);
        return tiendas;
    }

    /**
     * Selects the first item whose JSON value under key equals name exactly, case and accents
     * included. Items must be JSONObject or the cast throws, and getString throws when an item
     * lacks the key. When nothing matches, the test fails with an AssertionError naming the value.
     */
    private static void pick(Spinner spinner, String key, String name) throws Exception {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((JSONObject) spinner.getItemAtPosition(i)).getString(key).equals(name)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Waits until the marker titles equal names with the same order and count; the same stores in
     * another order do not match.
     */
    private static void showsStores(Tiendas tiendas, String... names) {
        AppRun.waitFor(() -> titles(tiendas).equals(Arrays.asList(names)));
    }

    /**
     * Collects titles in getMarkers order; the list is empty when the map has no markers.
     */
    private static List<String> titles(Tiendas tiendas) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : tiendas.googleMap.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Removes the next started intent and checks its action and data string. If no intent was
     * started, getNextStartedActivity gives null and the first assertion fails with a
     * NullPointerException.
     */
    private static void assertStarted(Tiendas tiendas, String action, String data) {
        Intent intent = shadowOf(tiendas).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
