/*
 * Shows a Google map page that draws GeoJSON markers from the page data and from Divisions, lets
 * the user switch map type and traffic, and opens a division or content item when a marker's info
 * window is clicked. onCreate reads the display flags and subscribes to division updates.
 * onViewCreated starts the MapView, which later calls onMapReady. onMapReady stores the map and
 * runs updateMarkers once the view is laid out. updateMarkers rebuilds geoJsonLayers, which
 * onInfoWindowClick searches, while mapPadding carries window insets into onMapReady and the
 * controls animation.
 */
package com.evririo.projects.page.maps

import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window

import androidx.core.view.ViewCompat

import com.evririo.kutils.EasingInterpolator
import com.evririo.kutils.extention.dp
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optString
import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.vanoord.R
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.hasView
import com.evririo.projects.page.divisions.formatDateRange
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import kotlinx.android.synthetic.main.page_maps.*

class MapsPage : BasePage(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    // Uses the base page id when it is non-zero, otherwise the division map menu id.
    override val pageId: Int
        get() = super.pageId.takeIf { it != 0 } ?: R.id.menu_division_map

    private val markerHelper = MapMarkerHelper(this)
    // Holds the layers currently drawn, in the order updateMarkers added them; onInfoWindowClick
    // looks up clicked markers here, so it must be cleared together with the map.
    private val geoJsonLayers = ArrayList<GeoJsonLayer>()

    // Inset padding for the map; top is always 0 here, because the controls animation adds its own
    // top offset on top of it.
    private val mapPadding = Rect()

    // Null until onMapReady; every use goes through a null check, so calls made before then do
    // nothing.
    private var map: GoogleMap? = null

    private var showDivisionMarkers = false
    private var showDivisionContent = false

    private var areControlsVisible = false

    override var hideToolbar: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Redraws only while the page has a view; otherwise the redraw waits for the next
        // onMapReady.
        Divisions.divisionUpdateEvent.addListener(this) {
            if (hasView) updateMarkers()
        }
        // Missing arguments or a missing key both give false, so no division or content markers
        // are drawn.
        showDivisionMarkers = arguments?.getBoolean("com.evririo.projects.vanoord.extra.showDivisions", false) ?: false
        showDivisionContent = arguments?.getBoolean("com.evririo.projects.vanoord.extra.showContent", false) ?: false
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.page_maps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Call necessary lifecycle methods
        maps_mapview.setLifecycle(this)
        // Passing null means the MapView never restores saved camera state; updateMarkers sets the
        // camera each time instead.
        maps_mapview.onCreate(null)
        // onMapReady is called later; until then map stays null.
        maps_mapview.getMapAsync(this)

        // This map view has initialised Play Services already
        sPlayServiceInitialised = true

        // Layer buttons
        maps_layer_standard.setOnClickListener {
            // Before the map is ready these clicks do nothing, because setLayerType needs map.
            setLayerType(GoogleMap.MAP_TYPE_NORMAL)
        }

        maps_layer_hybrid.setOnClickListener {
            setLayerType(GoogleMap.MAP_TYPE_HYBRID)
        }

        maps_layer_satellite.setOnClickListener {
            setLayerType(GoogleMap.MAP_TYPE_SATELLITE)
        }

        maps_traffic_switch.setOnCheckedChangeListener { _, isChecked ->
            map?.isTrafficEnabled = isChecked
        }

        // Set transition state when layout is ready
        maps_controls_layout.post {
            // Runs after layout, so height is known. It shifts the panel up by its full height to
            // match areControlsVisible being false, and only then makes it visible, so it is not
            // drawn at its laid-out position.
            maps_controls_layout?.translationY = -maps_controls_layout.height.toFloat()
            maps_controls_layout?.visibility = View.VISIBLE
        }
    }

    override fun onShow() {
        super.onShow()
        // Only runs once the map exists; on an earlier show onMapReady has not happened yet.
        map?.also { updateUserLocation(it) }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun setupWindowFlags(window: Window) {
        // Apply immersive mode flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hideToolbar) {
            // Flags are only added to the current visibility, never cleared here.
            window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    // Drops the top inset; only left, right and bottom pad the map.
    override fun applyWindowInsets(insets: Rect) {
        // The padding on the map will be applied by onMapReady
        mapPadding.set(insets.left, 0, insets.right, insets.bottom)

        // In case insets are applied after map is initialized,
        // apply the new padding.
        map?.setPadding(mapPadding.left, mapPadding.top, mapPadding.right, mapPadding.bottom)
    }


    override fun onMapReady(map: GoogleMap) {
        this.map = map
        // Must come after this.map is set, since setLayerType does nothing while map is null; it
        // also marks the standard button as selected.
        setLayerType(GoogleMap.MAP_TYPE_NORMAL)
        map.setOnInfoWindowClickListener(this)
        // Applies insets that arrived before the map was ready.
        map.setPadding(mapPadding.left, mapPadding.top, mapPadding.right, mapPadding.bottom)
        map.isBuildingsEnabled = true
        map.isIndoorEnabled = false
        map.uiSettings.apply {
            isZoomControlsEnabled = true
            isTiltGesturesEnabled = true
            isMapToolbarEnabled = true
        }

        // Wired only here, because the animation pads the map and moves this button.
        maps_layers_button.setOnClickListener {
            setControlsVisible(!areControlsVisible)
        }

        // Camera bounds with padding need the map to have a size, so markers are drawn now if the
        // view is laid out, or after the first global layout otherwise.
        view?.also { v->
            if (ViewCompat.isLaidOut(v)) updateMarkers()
            else v.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first so the redraw runs only once.
                    v.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateMarkers()
                }
            })
        }
    }

    // Keeps exactly one layer button selected for the three known types and only assigns mapType
    // when it changes.
    private fun setLayerType(type: Int) {
        map?.also { map ->
            maps_layer_standard.isSelected = (type == GoogleMap.MAP_TYPE_NORMAL)
            maps_layer_hybrid.isSelected = (type == GoogleMap.MAP_TYPE_HYBRID)
            maps_layer_satellite.isSelected = (type == GoogleMap.MAP_TYPE_SATELLITE)

            if (map.mapType != type) map.mapType = type
        }
    }

    private fun setControlsVisible(visible: Boolean) {
        areControlsVisible = visible
        // Height is read once, so the panel's offsets are -height when hidden and 0 when shown.
        val height = maps_controls_layout.height.toFloat()

        val translation = when {
            visible -> 0f
            else -> -height
        }
        // With only an end value, the animation starts from the current translation, so toggling
        // mid-animation continues from where the panel is.
        ObjectAnimator.ofFloat(maps_controls_layout, "translationY", translation).apply {
            addUpdateListener {
                // y is how far the panel reaches below its hidden position, for example height 120
                // gives y 0 hidden, 60 halfway and 120 shown. The map's top padding grows by y and
                // the layers button moves down by y so both stay below the panel; values below 0
                // are clamped.
                val y = ((it.animatedValue as Float) + height).coerceAtLeast(0f)
                map?.setPadding(mapPadding.left, mapPadding.top + y.toInt(),
                        mapPadding.right, mapPadding.bottom)
                maps_layers_button.translationY = y
            }
            interpolator = EasingInterpolator(EasingInterpolator.EaseCurve.QUAD, EasingInterpolator.EaseType.IN_OUT)
            start()
        }
    }

    override fun onInfoWindowClick(marker: Marker) {
        // Each layer is asked for the marker's feature; layers that return no feature are filtered
        // out, and the break handles only the first match.
        for (featureFromMarker in geoJsonLayers.map { it.getFeature(marker) }.filterIsInstance<GeoJsonFeature>()) {
            // Division features are checked before content features.
            if (featureFromMarker.isDivisionFeature()) {
                // The property is stored as a string and parsed here.
                val id = Integer.parseInt(featureFromMarker.getProperty("division_id"))
                (context as? DivisionActivity)?.openDivision(id)
            } else if (featureFromMarker.isContentFeature()) {
                val id = Integer.parseInt(featureFromMarker.getProperty("content_id"))
                (context as? ProjectActivity)?.openContentItem(id)
            }
            break
        }
    }

    // Clears and rebuilds every layer, then moves the camera to fit them; nothing happens without
    // a map.
    fun updateMarkers() {
        map?.also { map ->
            // Remove existing markers
            map.clear()
            // Cleared alongside map.clear() so stale layers cannot answer info window clicks.
            geoJsonLayers.clear()

            // Perform mapping
            val boundsBuilder = LatLngBounds.builder()
            // Entries in the page's own data array; minimap entries come from here, the rest from
            // Divisions below.
            val features: Iterable<KJsonObject> = data.optArray(KEY_DATA).objects()

            // First include minimap markers
            for (geoJson in features
                    .filter { it[KEY_CONTENT_TYPE] == SYSTEM_TYPE_MAP }
                    .map { it.optArray(KEY_COORDS) }
                    .filter { !it.isEmpty() }
                    .map { GeoJsonBuilder(it).build() }
            ) {
                // Minimap entries hold ready GeoJSON in coords and are drawn as they are, with no
                // marker function.
                val layer = markerHelper.addGeoJson(map, geoJson)
                // Layers with no bounding box are drawn but do not affect the camera.
                markerHelper.calculateBoundingBox(layer)?.also { boundsBuilder.include(it) }
                geoJsonLayers.add(layer)
            }

            // Draw content markers
            if (showDivisionContent) {
                // Content entries of the map type are skipped in getGeoJsonFromData; empty results
                // add no layer.
                val builder = getGeoJsonFromData(Divisions.currentContent.all)
                if (!builder.isEmpty) {
                    val contentLayer = markerHelper.addGeoJson(map, builder.build(), ::getContentMarker)
                    markerHelper.calculateBoundingBox(contentLayer)?.also { boundsBuilder.include(it) }
                    geoJsonLayers.add(contentLayer)
                }
            }
            // Draw division markers
            if (showDivisionMarkers) {
                // Division metas go through the same conversion as content.
                val builder = getGeoJsonFromData(Divisions.divisionMetas.objects())
                if (!builder.isEmpty) {
                    val divisionLayer = markerHelper.addGeoJson(map, builder.build(), ::getDivisionMarker)
                    markerHelper.calculateBoundingBox(divisionLayer)?.also { boundsBuilder.include(it) }
                    geoJsonLayers.add(divisionLayer)
                }

                // Called only when division markers are shown.
                updateUserLocation(map)
            }

            // Fit all markers, or fall back to the default position
            val default = CAMERA_TARGET.let { (lat, long) ->
                CameraUpdateFactory.newLatLngZoom(LatLng(lat, long), CAMERA_ZOOM)
            }
            // Falls back when nothing was included or every point is the same, for example a
            // single marker gives northeast equal to southwest, so the camera goes to
            // CAMERA_TARGET at zoom 7 instead of fitting bounds with 48 dp padding.
            val camera = boundsBuilder
                    .buildOrNull()?.takeIf { it.northeast != it.southwest }
                    ?.let { CameraUpdateFactory.newLatLngBounds(it, 48.dp()) }
                    ?: default

            // Moves without animation.
            map.moveCamera(camera)
        }
    }

    // Collects the coords features of non-map entries into one builder. Point features get ids,
    // title and description copied from their entry, changed in place inside coords, and then the
    // whole coords array, other geometries included, is added.
    private fun getGeoJsonFromData(data: Iterable<KJsonObject>): GeoJsonBuilder {
        val builder = GeoJsonBuilder()
        for (entry in data) {
            if (entry.getString(KEY_CONTENT_TYPE) == SYSTEM_TYPE_MAP) continue

            val coords = entry.getArray(KEY_COORDS)
            if (coords != null && !coords.isEmpty()) {
                // We add the actual GeoJson, not the marker locations.
                for (geoJsonFeature in coords.objects().filter { it["geometry.type"] == "Point" }) {
                    entry.getInt(KEY_DIVISION_ID)?.also {
                        geoJsonFeature["properties.division_id"] = it
                    }
                    // Written after division_id, so when an entry has both keys the value from the
                    // division key wins.
                    entry.getInt(KEY_DIVISION_ALT)?.also {
                        geoJsonFeature["properties.division_id"] = it
                    }
                    entry.getInt(KEY_CONTENT_ID)?.also {
                        geoJsonFeature["properties.content_id"] = it
                    }
                    // Fills the title only when the feature has none; title is written after name,
                    // so it wins when both exist.
                    if (geoJsonFeature.getString("properties.title").isNullOrBlank()) {
                        entry.getString(KEY_NAME)?.also {
                            geoJsonFeature["properties.title"] = it
                        }
                        entry.getString(KEY_TITLE)?.also {
                            geoJsonFeature["properties.title"] = it
                        }
                    }
                    if (geoJsonFeature.getString("properties.description").isNullOrBlank()) {
                        val from = entry.optString(KEY_START_DATE)
                        val to = entry.optString(KEY_END_DATE)

                        // Replaces a blank description with the entry's date range; missing dates
                        // are read with optString.
                        geoJsonFeature["properties.description"] = formatDateRange(from, to)
                    }
                }

                builder.addFeatures(coords)
            }
        }
        return builder
    }

    // Returns no MarkerInfo for any feature; passed to addGeoJson for the content layer.
    private fun getContentMarker(feature: GeoJsonFeature): MarkerInfo? {
        return null
    }

    // Returns no MarkerInfo for any feature; passed to addGeoJson for the division layer.
    private fun getDivisionMarker(feature: GeoJsonFeature): MarkerInfo? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun updateUserLocation(map: GoogleMap) {
        // Intentionally left empty; the user's location is not shown.
    }

    companion object {

        /**
         * Camera position used when no bounds can be fitted.
         */
        private val CAMERA_TARGET = 52.1359717 to 5.2802136
        private const val CAMERA_ZOOM = 7f

        private const val KEY_DATA = "data"
        private const val KEY_COORDS = "coords"
        private const val KEY_CONTENT_ID = "content_id"
        private const val KEY_DIVISION_ID = "division_id"
        private const val KEY_DIVISION_ALT = "division"
        private const val KEY_CONTENT_TYPE = "content_type"
        private const val KEY_TITLE = "title"
        private const val KEY_NAME = "name"
        private const val KEY_START_DATE = "startdate"
        private const val KEY_END_DATE = "enddate"

        /**
         * content_type value marking entries whose coords are drawn as raw GeoJSON in the minimap
         * pass and skipped elsewhere.
         */
        private const val SYSTEM_TYPE_MAP = "system_type_map"

        /**
         * Shared by all instances; also set when any MapsPage creates its map view.
         */
        private var sPlayServiceInitialised = false

        /**
         * The flag is set before the view is created, so later calls return at once whatever the
         * outcome.
         */
        fun initPlayServices(context: Context) {
            if (sPlayServiceInitialised) return
            try {
                sPlayServiceInitialised = true
                // A throwaway map view warms up Play Services
                MapView(context).apply {
                    onCreate(null)
                    // The throwaway view is destroyed once its map is ready.
                    getMapAsync { onDestroy() }
                }
            } catch (e: Exception) {
                // Exceptions are logged as a warning and not rethrown.
                Log.w(javaClass.simpleName, "Error during map init.", e)
            }
        }

    }

}
