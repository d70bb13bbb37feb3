// Stand-in for Google Play services' UiSettings: which of the map's controls are on.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled;
    boolean zoomControlsEnabled;
    boolean myLocationButtonEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
