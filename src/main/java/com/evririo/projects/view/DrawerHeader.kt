/*
 * Fills a navigation drawer header made of child views found by id: a title, a subtitle, a
 * background image and a gradient overlay. bindApp and bindDivision set the title and background
 * from app or division data, then refresh the subtitle from the login state. Each lookup uses a
 * safe call, so a missing child is skipped silently.
 */
package com.evririo.projects.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.projects.R
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.util.setImageAsync

class DrawerHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The email is set even when logged out, but the subtitle is only visible while logged in.
     */
    fun updateSubtitle() {
        findViewById<TextView>(R.id.nav_header_subtitle)?.text = AppData.email
        findViewById<TextView>(R.id.nav_header_subtitle)?.isVisible = AppData.isLoggedIn()
    }

    fun bindApp() {
        findViewById<TextView>(R.id.nav_header_title)?.text =
            resources.getString(com.evririo.projects.vanoord.R.string.menu_header)
        setHeaderBackgroundImage(Divisions.headerImage)
        updateSubtitle()
    }

    fun bindDivision(json: KJsonObject?) {
        findViewById<TextView>(R.id.nav_header_title)?.text =
            json.optString("name", resources.getString(com.evririo.projects.vanoord.R.string.app_name))
        setHeaderBackgroundImage(json.optString("image", Divisions.headerImage))
        updateSubtitle()
    }

    /**
     * Shows the placeholder color first, which also hides the gradient, then loads the URL
     * asynchronously. The gradient appears only once a bitmap arrives, and a null bitmap restores
     * the placeholder color.
     */
    fun setHeaderBackgroundImage(
        url: String,
        @ColorRes placeholder: Int = com.evririo.projects.vanoord.R.color.drawer_header_background
    ) {
        setHeaderBackgroundColor(ContextCompat.getColor(context, placeholder))
        findViewById<ImageView>(R.id.nav_header_background)?.setImageAsync(url) { _, bitmap ->
            if (bitmap != null) {
                findViewById<ImageView>(R.id.nav_header_gradient)?.visibility = View.VISIBLE
            } else {
                setHeaderBackgroundColor(ContextCompat.getColor(context, placeholder))
            }
        }
    }

    /**
     * The gradient is hidden here because it is only shown over a loaded image.
     */
    fun setHeaderBackgroundColor(@ColorInt backgroundColor: Int) {
        findViewById<ImageView>(R.id.nav_header_gradient)?.visibility = View.GONE
        findViewById<ImageView>(R.id.nav_header_background)?.setImageDrawable(ColorDrawable(backgroundColor))
    }
}
