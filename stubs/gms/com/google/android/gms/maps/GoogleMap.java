/*
 * Stand-in for the Maps SDK's GoogleMap (no map renderer or Play services here): a plain panel
 * that places each marker as a tappable image at its position, seen from the camera's target, or
 * fitted to the markers while the camera has not moved. A line at the top tells the camera's
 * target and whether the my-location layer is on.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final FrameLayout panel;
    private final TextView caption;
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private CameraUpdate camera;
    private boolean myLocationEnabled;

    GoogleMap(FrameLayout panel) {
        this.panel = panel;
        panel.setBackgroundColor(Color.rgb(0xDC, 0xED, 0xC8));
        caption = new TextView(panel.getContext());
        caption.setTextColor(Color.BLACK);
        caption.setBackgroundColor(Color.WHITE);
        panel.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeMarkers());
        showCaption();
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView image = new ImageView(panel.getContext());
        if (options.icon != null) {
            image.setImageResource(options.icon.resourceId);
        }
        final Marker marker = new Marker(options.position, image);
        image.setOnClickListener(v -> {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
        });
        markers.add(marker);
        panel.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeMarkers();
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        showCaption();
        placeMarkers();
    }

    /**
     * Unlike the real GoogleMap, which throws SecurityException without a location permission,
     * this stub only sets a flag and updates the caption.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        showCaption();
    }

    private void showCaption() {
        String target = camera == null ? "fitted to the stores"
                : String.format(Locale.US, "%.5f, %.5f zoom %.0f", camera.target.latitude, camera.target.longitude, camera.zoom);
        caption.setText("Map stand-in - camera: " + target + (myLocationEnabled ? " - my location on" : ""));
    }

    // Equirectangular: pixels per degree from the camera's zoom, or fitted to the markers' extent.
    private void placeMarkers() {
        int width = panel.getWidth();
        int height = panel.getHeight();
        if (markers.isEmpty() || width == 0 || height == 0) {
            return;
        }
        double centerLat;
        double centerLng;
        double scale;
        if (camera != null) {
            centerLat = camera.target.latitude;
            centerLng = camera.target.longitude;
            // This stub spaces latitude linearly at 256 times 2 to the zoom over 360 pixels per
            // degree. The real map uses Web Mercator, which stretches latitudes away from the
            // equator.
            scale = 256 * Math.pow(2, camera.zoom) / 360;
        } else {
            double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
            for (Marker m : markers) {
                minLat = Math.min(minLat, m.position.latitude);
                maxLat = Math.max(maxLat, m.position.latitude);
                minLng = Math.min(minLng, m.position.longitude);
                maxLng = Math.max(maxLng, m.position.longitude);
            }
            centerLat = (minLat + maxLat) / 2;
            centerLng = (minLng + maxLng) / 2;
            scale = 0.8 * Math.min(width / Math.max(maxLng - minLng, 0.01), height / Math.max(maxLat - minLat, 0.01));
        }
        for (Marker m : markers) {
            m.view.setX((float) (width / 2.0 + (m.position.longitude - centerLng) * scale - m.view.getWidth() / 2.0));
            m.view.setY((float) (height / 2.0 - (m.position.latitude - centerLat) * scale - m.view.getHeight()));
        }
    }
}
