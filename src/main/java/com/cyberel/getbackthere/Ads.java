/*
 * Builds the AdRequest that the app's ads load, registering six fixed device IDs as test devices
 * so requests from those devices get test ads instead of live ones.
 */
package com.cyberel.getbackthere;

import com.google.android.gms.ads.AdRequest;

public class Ads {

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("6AE2EB72BF0913785711C78388276B0E")
                .addTestDevice("650926AED01ABF9BA138939F018EB344")
                .addTestDevice("888B6515DEBB2B8B95EA5ACF611CC876")
                .addTestDevice("4AC5AED40954E5E958CB92387C20D81A")
                .addTestDevice("81A4A0B7C95C9D32BBE9E2531086BFD8")
                .addTestDevice("96296E810B1A4C3EE518D75B04DCDE30")
                .build();
    }
}
