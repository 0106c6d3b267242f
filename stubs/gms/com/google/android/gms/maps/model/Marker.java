/*
 * Stand-in for the Maps SDK's Marker: its position, its tag and the view that shows it.
 */
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
    public final LatLng position;
    public final View view;
    private Object tag;

    public Marker(LatLng position, View view) {
        this.position = position;
        this.view = view;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
