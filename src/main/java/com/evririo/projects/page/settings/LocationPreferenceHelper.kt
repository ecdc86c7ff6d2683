/*
 * Builds the notification and location part of a settings screen from the division metadata in
 * Divisions. setup inflates the notifications XML into an existing nested screen and hides the
 * location screen. When exactly one division exists, it replaces that nested screen with a single
 * division switch. It then wires the radius seekbar, one switch per division, the location search
 * and the location summary. Each division switch is persisted under "notif_" plus its division id.
 * Thumbnails are built in async and assigned in sync.
 */
package com.evririo.projects.page.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.TwoStatePreference

import com.evririo.kutils.async
import com.evririo.kutils.sync
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.findActivity
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.Notifications
import com.evririo.projects.vanoord.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * f is the fragment whose preference tree is edited and whose context and resources are used for
 * dialogs, colors and Glide.
 */
class LocationPreferenceHelper(val f: PreferenceFragmentCompat) {

    fun setup(root: PreferenceScreen) {
        // Without a "notifications_screen" PreferenceScreen under root, setup returns before
        // anything else is wired, including radius and switches.
        val screen = root.findPreference<Preference>("notifications_screen")
            as? PreferenceScreen ?: return
        // Inflating into that screen must come first, because the later lookups of
        // "location_screen", "radius", "notifications" and "selected_location" find keys from this
        // XML.
        f.addPreferencesFromResource(R.xml.settings_notifications, screen)
        // This is a hard cast, so it throws if the inflated XML has no PreferenceScreen keyed
        // "location_screen".
        val location = f.findPreference<Preference>("location_screen") as PreferenceScreen
        location.isVisible = false
        location.parent?.isVisible = false

        // singleOrNull gives null for zero divisions or for two or more, so the replacement below
        // runs only for exactly one.
        val divisionMeta = Divisions.divisionMetas.objects().singleOrNull()
        if (divisionMeta != null) {
            val context = root.context
            val pref = buildSwitchPreference(context, divisionMeta)
            pref.icon = screen.icon
            pref.order = screen.order
            pref.title = screen.title
            // The switch takes over the screen's icon, order and title so it sits where the screen
            // was; with no parent, the switch is built but never shown.
            screen.parent?.let { parent ->
                parent.removePreference(screen)
                parent.addPreference(pref)
            }
        }
        (f.findPreference<Preference>("radius") as? SeekBarPreference)?.let(::setupRadiusSeekbar)
        (f.findPreference<Preference>("notifications") as? PreferenceGroup)?.let(::setupSwitches)
        setupLocationSearchPreference(location)
        setupLocationLabel()
    }

    fun setupRadiusSeekbar(pref: SeekBarPreference) {
        // The seekbar value is in meters, e.g. 2500 is shown as "2.5 km", formatted in the default
        // locale.
        pref.displayTransform = { value ->
            val km = value / 1000f
            String.format("%.1f km", km)
        }
        // One step moves the value by 1000, i.e. 1 km.
        pref.setSeekBarIncrement(1000)
    }

    fun setupSwitches(switchGroup: PreferenceGroup) {
        val divisions = Divisions.divisionMetas
        val metas = divisions.objects()
        for (meta in metas) {
            val context = switchGroup.context
            // Every switch is built with order 0, so the group's own ordering rules decide how
            // they line up.
            val pref = buildSwitchPreference(context, meta)
            switchGroup.addPreference(pref)

            val hasPoint = meta.optArray("coords").objects().any {
                it.get("geometry.type") == "Point"
            }
            pref.isEnabled = true

            // Glide's get() blocks until the image loads, so the thumbnail is built off the main
            // thread and only the icon assignment runs in sync.
            async {
                val path = meta.optString("image")
                val thumb = drawThumnail(path)
                val icon = BitmapDrawable(f.resources, thumb)
                sync {
                    pref.icon = icon
                }
            }
        }

        // The !! throws if the inflated group has no "notifications_disabled" entry.
        switchGroup.findPreference<Preference>("notifications_disabled")!!
            .isVisible = true
    }

    fun buildSwitchPreference(context: Context, meta: KJsonObject): SwitchPreferenceCompat {
        val pref = newSwitchPreference(context)
        pref.title = meta.optString("name")
        // For example, division_id 7 gives the key "notif_7", and the checked state is stored
        // under that key.
        pref.key = "notif_" + meta.optInt("division_id")
        pref.order = 0
        // Together with persistence, this makes a division that was never toggled read as enabled.
        pref.setDefaultValue(true)
        pref.isPersistent = true
        pref.isIconSpaceReserved = true
        // With false, the switch keeps its normal look even while isEnabled is false.
        pref.setShouldDisableView(false)
        return pref
    }

    /**
     * Returns a size×size square with rounded corners, filled with the division_no_image color and
     * overlaid with the image when one loads.
     */
    fun drawThumnail(path: String): Bitmap {
        val size = 32.dp
        val radius = 2f.dp

        val source = if (path.isNotEmpty()) {
            // centerCrop to size×size fills the whole square, so drawing at 0,0 covers the rect. An
            // image that fails to load, e.g. offline, leaves the placeholder.
            try {
                Glide.with(f).load(path).apply(RequestOptions.centerCropTransform())
                    .submit(size, size).get().let { (it as? BitmapDrawable)?.bitmap }
            } catch (e: Exception) {
                null
            }
        } else null

        val thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(thumb).apply {
            val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = ContextCompat.getColor(f.requireContext(), R.color.division_no_image)
            }
            drawRoundRect(rect, radius, radius, paint)
            if (source != null) {
                // SRC_IN keeps image pixels only where the rounded rect was drawn, so the image is
                // clipped to the same corners.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                drawBitmap(source, 0f, 0f, paint)
            }
        }
        return thumb
    }

    /**
     * Each stored value is reloaded, and the current state is kept when the key is absent. While a
     * saved location exists, the switches are disabled and the "notifications_disabled" entry is
     * shown.
     */
    fun updateSwitchStates(switchGroup: PreferenceGroup) {
        val hasLocation = Notifications.hasSavedLocation()
        for (pref in switchGroup) {
            if (pref is TwoStatePreference) {
                pref.isChecked = pref.sharedPreferences.getBoolean(pref.key, pref.isChecked)
                pref.isEnabled = !hasLocation
            }
        }
        switchGroup.findPreference<Preference>("notifications_disabled")?.isVisible = hasLocation
    }

    fun setupLocationSearchPreference(root: PreferenceGroup) {
        // Both entries must exist with these exact types; otherwise no listeners are attached.
        val selectedLocation = (root.findPreference<Preference>("selected_location")) as? StringPreference
            ?: return
        val search = root.findPreference<Preference>("location_search") as? LocationSearchPreference
            ?: return
        // newValue is cast to LocationItem, so any other value type throws here.
        search.setOnPreferenceChangeListener { _, newValue ->
            selectedLocation.value = (newValue as LocationItem).displayName
            true
        }

        selectedLocation.setOnPreferenceClickListener {
            // The stored search string decides the action: non-empty means a location is set and
            // removal is offered, while empty moves focus to the search.
            val value = it.sharedPreferences.getString(search.key, "").orEmpty()
            if (value.isNotEmpty()) {
                showRemoveLocationDialog(f.requireContext(), selectedLocation, search)
            } else {
                search.requestFocus()
            }
            true
        }
    }

    fun setupLocationLabel() {
        val field = f.findPreference<Preference>("selected_location") ?: return
        val location = f.findPreference<Preference>("location_screen") ?: return
        field.setOnPreferenceChangeListener { _, newValue ->
            if (newValue?.toString().orEmpty().isEmpty() || newValue == f.getText(R.string.location_none)) {
                location.setSummary(R.string.summary_selected_location)
            } else {
                location.summary = newValue.toString()
            }
            true
        }
        // Runs the listener once with the stored value so the summary is correct on open; a
        // missing key passes "".
        field.callChangeListener(field.sharedPreferences.getString(field.key, ""))
    }

    fun newSwitchPreference(context: Context): SwitchPreferenceCompat {
        // Builds the switch in code with a null attribute set, so only the given styles apply.
        return SwitchPreferenceCompat(
            context, null,
            R.style.PreferenceThemeOverlay_v14_Material,
            R.style.Preference_SwitchPreferenceCompat_Material,
        )
    }

    private fun showRemoveLocationDialog(
        context: Context,
        selectedLocation: StringPreference,
        search: LocationSearchPreference,
    ) {
        val ctx = context.findActivity()
        val message = ctx.getString(R.string.location_unselect_confirm)
        val dialog = AlertDialog.Builder(ctx)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, { _, _ -> })
            .setPositiveButton(android.R.string.ok, { _, _ ->
                selectedLocation.sharedPreferences.edit()
                    .putString(selectedLocation.key, context.getString(R.string.location_none))
                    .remove(search.key)
                    .apply()
                selectedLocation.value = selectedLocation.value
            })
            .show()
        // Along with setCancelable(false), this means only the two buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false)
    }

}
