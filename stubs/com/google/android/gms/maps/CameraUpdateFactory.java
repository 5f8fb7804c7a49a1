/*
 * Stand-in for the Google Maps Android API: no served version has SupportMapFragment.getMap(),
 * and the real map draws through Google Play services, which these machines lack. It keeps the
 * real signatures of the members MapsActivity calls and does the bookkeeping for real.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }
}
