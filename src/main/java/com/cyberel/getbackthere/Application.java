/*
 * Keeps the running Application object in a static field so other classes can reach a Context
 * without one being passed in, and hands out Google Analytics trackers that are created lazily and
 * cached per TrackerName. The static field is set only in onCreate, so getInstance and getContext
 * return null if called before the application has been created.
 */
package com.cyberel.getbackthere;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Application extends android.app.Application {

    private static Application singleton;

    public static Application getInstance(){
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
    }

    public static Context getContext() {
        return singleton;
    }

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    public static int GENERAL_TRACKER = 0;

    public enum TrackerName {
        APP_TRACKER,        // Tracker used only in this app.
        GLOBAL_TRACKER,     // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER,  // Tracker used by all ecommerce transactions from a company.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Builds a tracker on its first request, caches it and sends one screen-view hit; later calls
     * return the cached one. ECOMMERCE_TRACKER has no case that builds one, so null is cached and
     * every later call for it returns null without retrying.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;

            switch (trackerId){
                case APP_TRACKER:
                    t = analytics.newTracker(R.xml.app_tracker);
                    break;
                case GLOBAL_TRACKER:
                    t = analytics.newTracker(PROPERTY_ID);
                    break;
                case ECOMMERCE_TRACKER:
                    break;
            }

            mTrackers.put(trackerId, t);
            if (t != null)
                t.send(new HitBuilders.ScreenViewBuilder().build());

        }

        return mTrackers.get(trackerId);
    }

    private static final String TAG = "App Object";
}
