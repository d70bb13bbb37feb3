// Stand-in for Google Play services' BitmapDescriptor: the image of a marker, as a drawable
// resource, a bitmap, or the default pin of a hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The drawable resource of this image, or 0 when it is a bitmap or a default pin. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap of this image, or null when it is a resource or a default pin. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
