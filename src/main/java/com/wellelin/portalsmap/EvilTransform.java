/*
 * Converts WGS-84 coordinates to GCJ-02. outOfChina decides whether any work is done at all.
 * transformLat and transformLng compute raw offsets from the point taken relative to 105°E and
 * 35°N. wgs2gcj scales those offsets into degrees on the Krasovsky ellipsoid and adds them to the
 * input. Every member is static and nothing is stored between calls.
 */
package com.wellelin.portalsmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * WGS-84 to GCJ-02, the shifted datum that maps of China are drawn in. Points outside China are
 * not shifted.
 */
public class EvilTransform {
    // Krasovsky 1940 ellipsoid: semi-major axis and eccentricity squared
    static final double A = 6378245.0;
    static final double EE = 0.00669342162296594323;

    static boolean outOfChina(double lat, double lng) {
        // This is a rectangle test with strict comparisons, so a point lying exactly on an edge
        // counts as inside; for example (40.0, -74.0) fails lng < 72.004 and is returned
        // unchanged.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    public static LatLng wgs2gcj(double wgLat, double wgLng) {
        if (outOfChina(wgLat, wgLng)) {
            return new LatLng(wgLat, wgLng);
        }
        double dLat = transformLat(wgLng - 105.0, wgLat - 35.0);
        double dLng = transformLng(wgLng - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // magic * sqrtMagic is (1 - EE sin²φ)^1.5, so the divisor is π/180 times the meridian
        // radius of curvature A(1 - EE)/(1 - EE sin²φ)^1.5; this turns the offset, taken as a
        // length, into degrees of latitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        // Longitude uses the prime-vertical radius A/sqrt(1 - EE sin²φ) shrunk by cos φ, which is
        // the radius of the parallel at this latitude.
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(wgLat + dLat, wgLng + dLng);
    }

    public static LatLng wgs2gcj(LatLng point) {
        return wgs2gcj(point.latitude, point.longitude);
    }
}
