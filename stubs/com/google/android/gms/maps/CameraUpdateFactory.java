// Stand-in for Google Play services Maps' com.google.android.gms.maps.CameraUpdateFactory (not
// served here): makes the camera update that moves the camera to a given position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
