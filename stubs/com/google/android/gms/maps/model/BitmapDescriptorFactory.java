/*
 * Stand-in for the Google Maps Android API: no served version has SupportMapFragment.getMap(),
 * and the real map draws through Google Play services, which these machines lack. It keeps the
 * real signatures of the members MapsActivity calls and does the bookkeeping for real.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image);
    }
}
