// Stand-in for Google Maps (a renderer that can't run here): draws nothing, keeps the markers it
// is given and the last camera bounds, and lets a caller tap a marker or press the map long.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapLongClickListener mLongClickListener;
    private LatLngBounds mCameraBounds;
    private boolean mMyLocationEnabled;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mLongClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraBounds = update.bounds;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The bounds of the last camera move, or null before the first. */
    public LatLngBounds getCameraBounds() {
        return mCameraBounds;
    }

    /** A tap on a marker: the listener decides, as on a real map. */
    public boolean performMarkerClick(Marker marker) {
        return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
    }

    /** A long press on the map at the given point. */
    public void performLongClick(LatLng latLng) {
        if (mLongClickListener != null) {
            mLongClickListener.onMapLongClick(latLng);
        }
    }
}
