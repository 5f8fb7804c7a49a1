/*
 * Stand-in for the Google Maps Android API: no served version has SupportMapFragment.getMap(),
 * and the real map draws through Google Play services, which these machines lack. It keeps the
 * real signatures of the members MapsActivity calls and does the bookkeeping for real.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
