// Stand-in for Play services' OnMapReadyCallback (com.google.android.gms.maps, not available here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
