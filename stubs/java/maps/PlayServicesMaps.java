/*
 * Stand-in for Google Play services' maps (play-services-maps), which draws Google's maps and needs
 * the Play services app, missing here. Robolectric shadows, registered in
 * src/test/resources/robolectric.properties, of MapView, GoogleMap, UiSettings, Marker,
 * CameraUpdateFactory and CameraUpdate: getMapAsync hands each MapView one map, which draws nothing
 * and keeps what the app sets on it (map type, traffic, padding, camera, markers, info windows and
 * the info-window click listener). A test or harness finds it with ShadowGoogleMap.latest(), reads
 * getMarkers() and getCamera(), and taps a marker's info window with clickInfoWindow(marker).
 * Only what the app and android-maps-utils' GeoJSON points call is here: no lines or polygons.
 */
package maps;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class PlayServicesMaps {
    private PlayServicesMaps() {
    }

    @Implements(MapView.class)
    public static class ShadowMapView extends ShadowViewGroup {
        private GoogleMap map;

        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
        }

        @Implementation
        protected void onStart() {
        }

        @Implementation
        protected void onResume() {
        }

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onStop() {
        }

        @Implementation
        protected void onDestroy() {
        }

        /** Hands this view's map to the callback on the main thread, once the map is "loaded". */
        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null) map = Shadow.newInstanceOf(GoogleMap.class);
            ShadowGoogleMap.latest = Shadow.extract(map);
            GoogleMap ready = map;
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
        }
    }

    @Implements(GoogleMap.class)
    public static class ShadowGoogleMap {
        private static ShadowGoogleMap latest;

        private final List<Marker> markers = new ArrayList<>();
        private final Rect padding = new Rect();
        private Marker infoWindowMarker;
        private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener;
        private UiSettings uiSettings;
        private int mapType = GoogleMap.MAP_TYPE_NORMAL;
        private boolean trafficEnabled;
        private Object camera;

        /** The map that a MapView handed out last. */
        public static ShadowGoogleMap latest() {
            return latest;
        }

        @Implementation
        public int getMapType() {
            return mapType;
        }

        @Implementation
        protected void setMapType(int type) {
            mapType = type;
        }

        @Implementation
        public boolean isTrafficEnabled() {
            return trafficEnabled;
        }

        @Implementation
        protected void setTrafficEnabled(boolean enabled) {
            trafficEnabled = enabled;
        }

        /** Buildings and indoor maps are drawing options; nothing is drawn here. */
        @Implementation
        protected void setBuildingsEnabled(boolean enabled) {
        }

        @Implementation
        protected boolean setIndoorEnabled(boolean enabled) {
            return true;
        }

        @Implementation
        protected UiSettings getUiSettings() {
            if (uiSettings == null) uiSettings = Shadow.newInstanceOf(UiSettings.class);
            return uiSettings;
        }

        @Implementation
        protected void setPadding(int left, int top, int right, int bottom) {
            padding.set(left, top, right, bottom);
        }

        public Rect getPadding() {
            return new Rect(padding);
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            camera = ((ShadowCameraUpdate) Shadow.extract(update)).camera;
        }

        /** Where the camera was last moved: a CameraPosition (target and zoom) or LatLngBounds. */
        public Object getCamera() {
            return camera;
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = Shadow.newInstanceOf(Marker.class);
            ShadowMarker shadow = Shadow.extract(marker);
            shadow.map = this;
            shadow.position = options.getPosition();
            shadow.title = options.getTitle();
            shadow.snippet = options.getSnippet();
            shadow.icon = options.getIcon();
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected void clear() {
            markers.clear();
            infoWindowMarker = null;
        }

        /** The markers on the map, in the order they were added. */
        public List<Marker> getMarkers() {
            return new ArrayList<>(markers);
        }

        @Implementation
        protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            onInfoWindowClickListener = listener;
        }

        /** Taps the marker, which opens its info window, then taps the info window. */
        public void clickInfoWindow(Marker marker) {
            if (!markers.contains(marker)) throw new IllegalArgumentException("The marker is not on this map");
            marker.showInfoWindow();
            if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** The map's controls are drawn by the map; nothing is drawn here. */
    @Implements(UiSettings.class)
    public static class ShadowUiSettings {
        @Implementation
        protected void setZoomControlsEnabled(boolean enabled) {
        }

        @Implementation
        protected void setTiltGesturesEnabled(boolean enabled) {
        }

        @Implementation
        protected void setMapToolbarEnabled(boolean enabled) {
        }
    }

    @Implements(Marker.class)
    public static class ShadowMarker {
        @RealObject
        private Marker realMarker;
        private ShadowGoogleMap map;
        private LatLng position;
        private String title;
        private String snippet;
        private BitmapDescriptor icon;

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected String getSnippet() {
            return snippet;
        }

        /** The icon that the marker's options gave; null is the default marker. */
        public BitmapDescriptor getIcon() {
            return icon;
        }

        /** One info window is open on a map at a time. */
        @Implementation
        protected void showInfoWindow() {
            map.infoWindowMarker = realMarker;
        }

        @Implementation
        protected boolean isInfoWindowShown() {
            return map.infoWindowMarker == realMarker;
        }

        @Implementation
        protected void remove() {
            map.markers.remove(realMarker);
            if (map.infoWindowMarker == realMarker) map.infoWindowMarker = null;
        }

        @Implementation
        @Override
        public boolean equals(Object other) {
            return other == realMarker;
        }

        @Implementation
        @Override
        public int hashCode() {
            return System.identityHashCode(realMarker);
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
            return update(CameraPosition.fromLatLngZoom(target, zoom));
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            return update(bounds);
        }

        private static CameraUpdate update(Object camera) {
            CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
            ((ShadowCameraUpdate) Shadow.extract(update)).camera = camera;
            return update;
        }
    }

    @Implements(CameraUpdate.class)
    public static class ShadowCameraUpdate {
        private Object camera;
    }
}
