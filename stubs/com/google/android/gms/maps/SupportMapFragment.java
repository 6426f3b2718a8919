// Stand-in for Google Play services Maps' com.google.android.gms.maps.SupportMapFragment (not
// served here; the served versions no longer have getMap()). A support Fragment whose view is a
// plain TextView that lists what was set on its GoogleMap: map type, camera, markers and gestures.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows what was set on its GoogleMap as text in a TextView instead of drawing a map. Each map
 * change reruns showMapState, which does nothing while no view exists, and onCreateView fills in
 * the text.
 */
public class SupportMapFragment extends Fragment {

    private TextView mapView;

    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            showMapState();
        }
    });

    public SupportMapFragment() {
    }

    /**
     * The fragment's map, ready as soon as the fragment exists.
     */
    public final GoogleMap getMap() {
        // Unlike the library's getMap, which gives null before the fragment's view is ready, this
        // always returns the map.
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new TextView(inflater.getContext());
        mapView.setGravity(Gravity.CENTER);
        mapView.setBackgroundColor(Color.rgb(0xe5, 0xe3, 0xdf));
        mapView.setTextColor(Color.BLACK);
        showMapState();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        mapView = null;
        super.onDestroyView();
    }

    private void showMapState() {
        if (mapView == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append("Map type: ").append(mapTypeName(map.getMapType()));
        CameraPosition camera = map.getCameraPosition();
        if (camera != null && camera.target != null) {
            text.append("\nCentre: ").append(camera.target.latitude).append(", ").append(camera.target.longitude)
                    .append(" (zoom ").append(camera.zoom).append(")");
        }
        for (Marker marker : map.getMarkers()) {
            text.append("\nPin: ").append(marker.getPosition().latitude).append(", ").append(marker.getPosition().longitude);
            if (marker.isInfoWindowShown()) {
                if (marker.getTitle() != null) {
                    text.append("\n").append(marker.getTitle());
                }
                if (marker.getSnippet() != null) {
                    text.append("\n").append(marker.getSnippet());
                }
            }
        }
        text.append("\nGestures: ").append(map.getUiSettings().isAllGesturesEnabled() ? "on" : "off");
        mapView.setText(text.toString());
    }

    private static String mapTypeName(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NONE:
                return "none";
            case GoogleMap.MAP_TYPE_SATELLITE:
                return "satellite";
            case GoogleMap.MAP_TYPE_TERRAIN:
                return "terrain";
            case GoogleMap.MAP_TYPE_HYBRID:
                return "hybrid";
            default:
                return "normal";
        }
    }
}
