// Stand-in for Google Play services Maps' com.google.android.gms.maps.UiSettings (not served
// here): whether the user's gestures (pan, zoom, tilt, rotate) move the map.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGesturesEnabled = true;
    private final Runnable changeListener;

    UiSettings(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
        changeListener.run();
    }

    /**
     * True when every gesture is on (the stand-in keeps the one switch the app uses).
     */
    public boolean isAllGesturesEnabled() {
        return allGesturesEnabled;
    }
}
