/*
 * Shows restaurants on a map with a department and town filter. onCreate first asks for all
 * restaurants and, through instantiating, for the department list. The department list fills the
 * state spinner. Choosing a department, or a town of the department named "guatemala", fetches
 * that area's restaurants, redraws the markers and centres the camera on the first one. Markers
 * can only be drawn once onMapReady has set googleMap, so the all-restaurants response is kept and
 * redrawn there. If a location permission is held, onMapReady also connects a location client
 * whose first fix moves the camera.
 */
package zennovik.dominos.com.dominos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import zennovik.dominos.com.dominos.CustomObjects.SpinnerLocationAdapter;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Headers.Header;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the listener passed to getMapAsync, to the API client builder and to
 * requestLocationUpdates, so all map and location callbacks arrive here.
 */
public class Tiendas extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    SupportMapFragment mapFragment;
    ToastErrors toast;
    /**
     * Separate callbacks handle the area-filtered restaurants, the department list and the full
     * restaurant list. Each is handed to its own GetRequest.
     */
    CustomCallbackManager callbackManagerRestaurantsCities, callbackManagerRestaurants, allRestaurantsManager;
    /**
     * Parsed placeholder department, built from fakeObject, that is put first in the department
     * spinner; it carries a single placeholder town.
     */
    JSONObject fakeJsonObject;
    SpinnerLocationAdapter departmentAdapter, townAdapter;
    /**
     * Towns of the selected department, only filled when that department is "guatemala".
     */
    JSONArray towns;
    String fakeObject;
    // The all-restaurants response, kept so onMapReady can draw it when it arrived first.
    String allRestaurantsResponse;
    Spinner state, city;
    Activity context;
    GoogleMap googleMap;
    RelativeLayout btnTiendasFooter;
    /**
     * startRequest turns true on the first successful area response, which is otherwise dropped.
     * firstView stays true until the first location fix has moved the camera.
     */
    boolean startRequest, firstView;
    /**
     * Position of index 0 of the last drawn restaurant list; centerOnMap targets it after an area
     * response.
     */
    LatLng firstRestaurant;

    GoogleApiClient googleApiClient;
    Marker currentLocationMarker;
    LatLng latLng;
    LocationRequest locationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DominosApplication) getApplication()).startTracking();
        setContentView(R.layout.tiendas);
        instantiating();
        // Markers are drawn only once googleMap is set by onMapReady. This request is sent before
        // getMapAsync below, so a response that arrives before the map is ready is drawn by
        // onMapReady.
        requestAllRestaurants();

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * addCallbacks must run before prepareRequestToGetRestaurants, because the GetRequest is given
     * callbackManagerRestaurants and would otherwise get null.
     */
    private void instantiating() {
        context = this;
        toast = new ToastErrors(this);
        state = (Spinner) findViewById(R.id.state);
        city = (Spinner) findViewById(R.id.city);
        firstView = true;

        startRequest = false;
        fakeObject = "{\"department\":\"Seleccionar\",\"towns\":[{\"town\":\"Seleccionar\"}]}";
        try {
            fakeJsonObject = new JSONObject(fakeObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btnTiendasFooter = (RelativeLayout) findViewById(R.id.btnTiendasFooter);
        Footer footer = new Footer(this, btnTiendasFooter, false);
        footer.simularFoco();
        footer.agregarFunciones();

        new Header(this);
        // The footer entry for this screen is made unclickable, since it would only reopen the
        // current screen.
        btnTiendasFooter.setClickable(false);

        addCallbacks();
        prepareRequestToGetRestaurants();
    }

    private void requestAllRestaurants() {
        if (!InternetConnection.isConnected(context)) {
            toast.createToast("No estás conectado a internet.");
        } else {
            String apiUrl = StringCollection.Urls.GET_ALL_RESTAURANTS;
            sendAllRestaurantsRequest(apiUrl);
        }
    }

    /**
     * Starts the department list load; its response fills the state spinner through
     * callbackManagerRestaurants.
     */
    private void prepareRequestToGetRestaurants() {
        if (!InternetConnection.isConnected(this)) {
            toast.createToast("No estás conectado a internet.");
        } else {
            String apiUrl = StringCollection.Urls.GET_RESTAURANT_STATES_API;
            sendRequestToGetRestaurants(apiUrl);
        }
    }

    private void sendRequestToGetRestaurants(String apiUrl) {
        try {
            new GetRequest(context, null, callbackManagerRestaurants).sendRequest(apiUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the three response handlers. They run when their GetRequest completes and share the
     * activity fields googleMap, firstRestaurant and startRequest.
     */
    private void addCallbacks() {
        callbackManagerRestaurants = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean successful, String dataResponse) {
                // A failure that carries no data shows a network toast. A failure that carries
                // data is not handled in this callback.
                if (!successful && dataResponse == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if (successful) {
                    // The placeholder is put at index 0 and the departments are copied after it.
                    // For example, departments [A, B] become [placeholder, A, B].
                    JSONArray departments = prepareDepartmentData(dataResponse);
                    JSONArray departmentAndSelection = new JSONArray();
                    departmentAndSelection.put(fakeJsonObject);
                    for (int i = 0; i < departments.length(); i++) {
                        try {
                            departmentAndSelection.put(departments.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    prepareDepartmentsSpinner(departmentAndSelection);
                    // The selection listeners are attached only after the adapter holds data, so
                    // selections always refer to a loaded list.
                    addItemSelectListener();
                }
            }
        };

        callbackManagerRestaurantsCities = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean successful, String dataResponse) {
                if (successful) {
                    // The first successful response is skipped; only later ones update the map
                    if (!startRequest) {
                        startRequest = true;
                    } else {
                        // firstRestaurant is reset so that a marker position from an earlier
                        // response is not reused.
                        firstRestaurant = null;
                        addMarkersToMap(dataResponse);
                        // firstRestaurant is set from the first entry of a response. An empty
                        // result leaves it null and the camera where it is.
                        if (firstRestaurant != null) {
                            centerOnMap(firstRestaurant);
                        }
                    }
                }
            }
        };

        allRestaurantsManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean successful, String dataResponse) {
                if (!successful && dataResponse == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if (successful) {
                    // addMarkersToMap draws nothing while googleMap is still null, so the raw
                    // response is stored as well.
                    allRestaurantsResponse = dataResponse;
                    addMarkersToMap(dataResponse);
                } else {
                    // A failure that carries data is turned into a toast by ErrorParser.
                    ErrorParser errorParser = new ErrorParser(context, dataResponse);
                    errorParser.showErrorWhitToast();
                }
            }
        };
    }

    /*
     * Extracts the departments array of the first state in the response
     */
    private JSONArray prepareDepartmentData(String dataResponse) {
        JsonParser parser = new JsonParser();
        JSONArray statesJsonArray = parser.getArrayFromObject(dataResponse, "states");
        JSONArray departmentJsonArray = null;
        JSONObject firstState = null;
        try {
            firstState = statesJsonArray.getJSONObject(0);
            departmentJsonArray = firstState.getJSONArray("departments");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return departmentJsonArray;
    }

    /*
     * Fills the department spinner
     */
    private void prepareDepartmentsSpinner(JSONArray departmentJsonArray) {
        // The adapter shows the "department" key of each JSON entry.
        departmentAdapter = new SpinnerLocationAdapter(context, departmentJsonArray, "department");
        state.setAdapter(departmentAdapter);
    }

    private void addItemSelectListener() {
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The selected item's string form is parsed back into JSON to read its name
                    // and towns.
                    JSONObject selectedDepartment = new JSONObject(state.getSelectedItem().toString());
                    String currentDepartment = selectedDepartment.getString("department");
                    // The department whose trimmed, lower-cased name is "guatemala" shows the town
                    // spinner, and its request is sent from the town listener. Any other choice,
                    // including the placeholder, requests by department at once and hides the town
                    // spinner.
                    if (currentDepartment.toLowerCase().trim().equals("guatemala")) {
                        city.setVisibility(View.VISIBLE);
                        towns = selectedDepartment.getJSONArray("towns");
                        townAdapter = new SpinnerLocationAdapter(context, towns, "town");
                        city.setAdapter(townAdapter);
                    } else {
                        prepareCityRestaurantsRequest(getCurrentDepartment(), null);
                        city.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both names are sent with spaces already turned into '+' by the getters.
                String currentDepartment = getCurrentDepartment();
                String currentCity = getCurrentCity();
                prepareCityRestaurantsRequest(currentDepartment, currentCity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The URL is built before the connectivity check. With no connection a toast is shown and
     * nothing is sent.
     */
    private void prepareCityRestaurantsRequest(String currentDepartment, String currentCity) {
        String apiUrl = buildCityUrl(currentDepartment, currentCity);
        if (!InternetConnection.isConnected(context)) {
            toast.createToast("No estás conectado a internet.");
        } else {
            sendCityRequest(apiUrl);
        }
    }

    /**
     * The map is cleared, then one marker is added per restaurant, with "name" as title and
     * "address" as snippet. When googleMap is null nothing changes, firstRestaurant included. The
     * info-window adapter and click listener are installed again on every call that has a list.
     */
    private void addMarkersToMap(String dataResponse) {
        JsonParser parser = new JsonParser();
        JSONArray listOfRestaurants = parser.getArrayFromObject(dataResponse, "restaurants");
        if (googleMap != null) {
            googleMap.clear();
            if (listOfRestaurants != null) {
                for (int i = 0; i < listOfRestaurants.length(); i++) {
                    // The icon is decoded and scaled to a third on each iteration, using integer
                    // division. For example, 90x120 becomes 30x40.
                    Bitmap originalBitMap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.markericon);
                    Bitmap smallerMarkerBitMap = Bitmap.createScaledBitmap(originalBitMap,
                            originalBitMap.getWidth() / 3, originalBitMap.getHeight() / 3, false);

                    // A missing "lat" or "lng" key gives 0, which places the marker at that
                    // coordinate.
                    double lat = getLatLog(listOfRestaurants, i, "lat");
                    double lng = getLatLog(listOfRestaurants, i, "lng");

                    LatLng newLatLng = new LatLng(lat, lng);
                    if (i == 0) {
                        firstRestaurant = newLatLng;
                    }

                    try {
                        String restaurantName = listOfRestaurants.getJSONObject(i).getString("name");
                        // If either key is missing, this marker is skipped, but firstRestaurant
                        // may already have been set for i == 0.
                        String zone = listOfRestaurants.getJSONObject(i).getString("address");

                        googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.
                                fromBitmap(smallerMarkerBitMap)).position(newLatLng).title(restaurantName).snippet(zone));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // getInfoWindow returns a full custom view built from infowindow, so
                // getInfoContents returning null is never used for these markers.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoWindow(Marker marker) {
                        View v = getLayoutInflater().inflate(R.layout.infowindow, null);
                        TextView lblTienda = (TextView) v.findViewById(R.id.lblTienda);
                        TextView lblZona = (TextView) v.findViewById(R.id.lblZona);

                        String tienda = marker.getTitle();
                        String zona = marker.getSnippet();

                        lblTienda.setText(tienda);
                        lblZona.setText(zona);

                        return v;
                    }
                });

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Builds a geo URI from the marker position, such as "geo:14.6,-90.5".
                        Uri gmmIntentUri = Uri.parse("geo:" + marker.getPosition().latitude + "," + marker.getPosition().longitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        List<ResolveInfo> list;
                        list = getPackageManager().queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0) {
                            startActivity(mapIntent);
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.waze")));
                        }
                    }
                });
            }
        }
    }

    private void centerOnMap(LatLng position) {
        // Zoom 12 is used for an area result, while the first location fix uses 14.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
    }

    /**
     * Coordinates arrive as JSON strings and are parsed to double. A JSONException yields 0.
     */
    private double getLatLog(JSONArray restaurantsArray, int i, String latOrLng) {
        double parsedLatLng;
        try {
            String cordenate = restaurantsArray.getJSONObject(i).getString(latOrLng);
            parsedLatLng = Double.parseDouble(cordenate);
        } catch (JSONException e) {
            e.printStackTrace();
            parsedLatLng = 0;
        }
        return parsedLatLng;
    }


    private void sendAllRestaurantsRequest(String apiUrl) {
        try {
            new GetRequest(context, null, allRestaurantsManager).sendRequest(apiUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendCityRequest(String apiUrl) {
        try {
            new GetRequest(context, null, callbackManagerRestaurantsCities).sendRequest(apiUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the base URL. For example, department "Alta+Verapaz" with city "Zona+1" gives
     * base + "Alta+Verapaz&town=Zona+1". A null city appends only the department.
     */
    private String buildCityUrl(String department, String city) {
        String apiUrl = StringCollection.Urls.GET_RESTAURANTS_API;
        if (city != null) {
            apiUrl += department + "&town=" + city;
        } else {
            apiUrl += department;
        }
        return apiUrl;
    }

    /**
     * Spaces become '+' to fit a query string, and no other character is encoded. If parsing fails
     * the result is an empty string.
     */
    private String getCurrentDepartment() {
        String currentDepartment = "";
        try {
            JSONObject selectedDepartmentObject = new JSONObject(state.getSelectedItem().toString());
            currentDepartment = selectedDepartmentObject.getString("department");
            currentDepartment = currentDepartment.replace(" ", "+");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currentDepartment;
    }

    private String getCurrentCity() {
        String currentCity = "";
        try {
            JSONObject selectedTownObject = new JSONObject(city.getSelectedItem().toString());
            currentCity = selectedTownObject.getString("town");
            currentCity = currentCity.replace(" ", "+");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currentCity;
    }

    /**
     * The client is only built here. onMapReady connects it, and onConnected then starts the
     * updates.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before any drawing, because addMarkersToMap checks googleMap.
        this.googleMap = googleMap;
        // Covers an all-restaurants response that arrived before the map was ready.
        if (allRestaurantsResponse != null) {
            addMarkersToMap(allRestaurantsResponse);
        }
        if (currentLocationPermissionGranted()) {
            this.googleMap.setMyLocationEnabled(true);
            buildGoogleApiClient();
            googleApiClient.connect();
        }
    }

    /**
     * Either fine or coarse location counts as granted. If neither is held, both are requested
     * with request code 1, a toast is shown and false is returned, so onMapReady skips the
     * location setup.
     */
    private boolean currentLocationPermissionGranted() {
        boolean granted = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
            granted = false;
            toast.createToast("No se tiene permiso para mostrar la localización actual");
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // At least two results are needed, and either one being granted is enough. The activity
        // then restarts itself so that onMapReady runs again with the permission held. requestCode
        // is not checked.
        if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            googleMap.setMyLocationEnabled(true);
            Intent intent = new Intent(this, Tiendas.class);
            startActivity(intent);
            finish();
        } else {
            toast.createToast("No se tiene permiso para mostrar la localización actual");
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The last known location is fetched but its result is not used; the camera moves only
            // from onLocationChanged.
            LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            locationRequest = new LocationRequest();
            // Updates arrive about every 5 s, never faster than 3 s, at balanced power accuracy.
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(3000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The camera moves to a fix at zoom 14 only while currentLocationMarker is null and
        // firstView is true. After that, firstView is false and later fixes leave the camera
        // alone.
        if (currentLocationMarker != null) {
            currentLocationMarker.remove();
        } else {
            if (firstView) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            firstView = false;

        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onDestroy() {
        // The location client lives as long as the screen: its updates stop when it goes.
        if (googleApiClient != null) {
            // Removing updates needs a connected client, so it is guarded, while disconnect runs
            // in every case.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }
}
