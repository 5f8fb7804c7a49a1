/*
 * Stand-in for the Google Maps Android API: no served version has SupportMapFragment.getMap(),
 * and the real map draws through Google Play services, which these machines lack. It keeps the
 * real signatures of the members MapsActivity calls and does the bookkeeping for real.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera, the markers and the polygons it is given. Once attached to a view, each
 * marker is a button showing its title (tagged with the marker), and each polygon a line of
 * text (tagged with the polygon).
 */
public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private OnMarkerClickListener markerClickListener;
    private LinearLayout entries;

    View attach(Context context) {
        ScrollView view = new ScrollView(context);
        entries = new LinearLayout(context);
        entries.setOrientation(LinearLayout.VERTICAL);
        view.addView(entries);
        for (Marker marker : markers)
            show(marker);
        for (Polygon polygon : polygons)
            show(polygon);
        return view;
    }

    private void show(final Marker marker) {
        if (entries == null)
            return;
        Button entry = new Button(entries.getContext());
        entry.setText(marker.getTitle());
        entry.setTag(marker);
        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // As on the real map, a listener returning false lets the camera centre on the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                    moveCamera(CameraUpdateFactory.newCameraPosition(
                            CameraPosition.builder(camera).target(marker.getPosition()).build()));
            }
        });
        entries.addView(entry);
    }

    private void show(Polygon polygon) {
        if (entries == null)
            return;
        TextView entry = new TextView(entries.getContext());
        entry.setText("Polygon of " + polygon.getPoints().size() + " points");
        entry.setTag(polygon);
        entries.addView(entry);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show(marker);
        return marker;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        show(polygon);
        return polygon;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    /** There is nothing to animate: the camera moves at once and the callback is told so. */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }
}
