// Stand-in for Google Maps (a renderer that can't run here): the map's UI switches, which draw
// nothing here.
package com.google.android.gms.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
