/*
 * Stand-in for the Google Maps Android API: no served version has SupportMapFragment.getMap(),
 * and the real map draws through Google Play services, which these machines lack. It keeps the
 * real signatures of the members MapsActivity calls and does the bookkeeping for real.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An icon as it was given: a drawable resource id or a bitmap. */
public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
