/*
 * Stand-in for the Maps SDK's BitmapDescriptor: an image resource of the app.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
