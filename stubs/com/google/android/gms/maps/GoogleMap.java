// Stand-in for Google Play services Maps' com.google.android.gms.maps.GoogleMap (not served here,
// and the served versions lack SupportMapFragment.getMap()). It draws no map: it keeps what the
// app sets (camera position, markers, map type, gestures) and tells its fragment, whose plain view
// shows it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final Runnable changeListener;
    private final UiSettings uiSettings;

    GoogleMap(Runnable changeListener) {
        this.changeListener = changeListener;
        this.uiSettings = new UiSettings(changeListener);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Marker.ChangeListener() {
            @Override
            public void onMarkerChanged(Marker marker) {
                changeListener.run();
            }
        });
        markers.add(marker);
        changeListener.run();
        return marker;
    }

    public void setMapType(int type) {
        mapType = type;
        changeListener.run();
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
        changeListener.run();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The markers added so far (the stand-in's record of them).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
