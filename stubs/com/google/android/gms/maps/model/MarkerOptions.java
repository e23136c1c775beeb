// Stand-in for Play services' MarkerOptions (com.google.android.gms.maps.model, not available here).
package com.google.android.gms.maps.model;

/**
 * Only the icon, position, title and snippet exist; anchor, visibility and the other Play services
 * options are absent.
 */
public final class MarkerOptions {

    private BitmapDescriptor icon;
    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
