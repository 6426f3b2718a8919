// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.Marker (not served
// here): a marker added to a map, whose info window (title and snippet) can be shown.
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * Called when the marker changes, so the map's view can show it.
     */
    public interface ChangeListener {
        void onMarkerChanged(Marker marker);
    }

    private final LatLng position;
    private final String title;
    private final String snippet;
    private boolean infoWindowShown = false;
    private final ChangeListener changeListener;

    public Marker(MarkerOptions options, ChangeListener changeListener) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.changeListener = changeListener;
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

    public void showInfoWindow() {
        infoWindowShown = true;
        if (changeListener != null) {
            changeListener.onMarkerChanged(this);
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
