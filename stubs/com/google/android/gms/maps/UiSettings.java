// Stand-in for Google Maps (a renderer that can't run here): the map's UI switches, kept only.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mZoomControlsEnabled;
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
