// Stand-in for Google Play services' GoogleMap. It keeps the camera, map type, markers, lines,
// shapes and listeners it is given; its visible region comes from the camera and the size of its
// view (Web Mercator, 256 px tiles at zoom 0). Taps that the real renderer would deliver are
// made with performMarkerClick and performInfoWindowClick.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Host {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final double TILE = 256;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private int nextMarkerId;
    private Marker infoWindowMarker;
    private View infoWindow;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        // The real map clamps the zoom to its minimum and maximum levels; this one keeps any
        // value, such as 30 from zoomTo(30).
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            double west = x(update.bounds.southwest.longitude, 0);
            double east = x(update.bounds.northeast.longitude, 0);
            double north = y(update.bounds.northeast.latitude, 0);
            double south = y(update.bounds.southwest.latitude, 0);
            double padding = 2 * update.zoom;
            // The real map throws IllegalStateException for a bounds update before the map has a
            // size; here the screen's size is used instead.
            double fit = Math.min((width() - padding) / Math.max(east - west, 1e-9),
                    (height() - padding) / Math.max(south - north, 1e-9));
            zoom = (float) (Math.log(fit) / Math.log(2));
            target = new LatLng(latitude((north + south) / 2, 0), longitude((west + east) / 2, 0));
        }
        camera = new CameraPosition(target, zoom);
        // The real map tells its listener once the move is drawn, on the main thread.
        mainHandler.post(new Runnable() {
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        double cx = x(camera.target.longitude, camera.zoom);
        double cy = y(camera.target.latitude, camera.zoom);
        LatLng southwest = new LatLng(latitude(cy + height() / 2, camera.zoom), longitude(cx - width() / 2, camera.zoom));
        LatLng northeast = new LatLng(latitude(cy - height() / 2, camera.zoom), longitude(cx + width() / 2, camera.zoom));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    /** The view's width in dp; the screen's while the view is not laid out. */
    private double width() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels) / metrics.density;
    }

    private double height() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return (view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels) / metrics.density;
    }

    private static double world(double zoom) {
        return TILE * Math.pow(2, zoom);
    }

    private static double x(double longitude, double zoom) {
        return (longitude + 180) / 360 * world(zoom);
    }

    private static double y(double latitude, double zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world(zoom);
    }

    private static double longitude(double x, double zoom) {
        return x / world(zoom) * 360 - 180;
    }

    private static double latitude(double y, double zoom) {
        double n = Math.PI * (1 - 2 * y / world(zoom));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored here; the real map throws SecurityException when location permission has not
        // been granted.
        myLocationEnabled = enabled;
    }

    /** The padding only moves the real map's controls; the visible region keeps the whole view. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        infoWindowMarker = null;
        infoWindow = null;
    }

    public List<Marker> getMarkers() {
        // The real map has no such getter; this returns the list itself, so changes to it change
        // the map's markers.
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    /** The view of the info window on show, as the InfoWindowAdapter made it; null when none is. */
    public View getInfoWindow() {
        return infoWindow;
    }

    public void remove(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter, or null from both its methods, the real map draws a default window of
        // title and snippet; here the view stays null while isInfoWindowShown still gives true.
        infoWindow = window;
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker == infoWindowMarker && markers.contains(marker);
    }

    /** A tap on the marker: its listener first; when that does not consume it, the info window. */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            // By default the real map also moves the camera to the marker; this one only shows the
            // info window.
            showInfoWindow(marker);
        }
    }

    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }
}
