package com.evririo.projects.view.bottombar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat

import com.evririo.kutils.extention.dp

class BottomBarItemView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private lateinit var iconView: AppCompatImageView
    private lateinit var textView: AppCompatTextView
    private var selectedAlpha = 1f
    private var unselectedAlpha = 1f

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The layout must contain android.R.id.icon and android.R.id.title. Other methods fail if
        // they are called before inflation finishes.
        iconView = findViewById(android.R.id.icon)
        textView = findViewById(android.R.id.title)

        iconView.setLayerType(LAYER_TYPE_HARDWARE, null)
        textView.setLayerType(LAYER_TYPE_HARDWARE, null)

        clipChildren = false // disabling clipping to prevent icon getting cropped during the animation
        clipToPadding = false
    }

    fun setContent(label: String, drawable: Drawable?) {
        textView.text = label
        iconView.setImageDrawable(drawable)
        applyTextWrapping(textView, label)
    }

    fun applyStyle(style: BottomBarView.StyleInfo) {
        // ColorStateList uses the first matching state set. The empty set matches everything, so
        // it must stay last.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf()
        )

        val colors = intArrayOf(style.selectedColor, style.unselectedColor)

        val uiColors = ColorStateList(states, colors)

        setTextColor(uiColors)
        setIconColor(uiColors)

        selectedAlpha = style.selectedAlpha
        unselectedAlpha = style.unselectedAlpha

        // Applied directly because setSelected only animates when the state changes.
        val alpha = if (isSelected) selectedAlpha else unselectedAlpha
        textView.alpha = alpha
        iconView.alpha = alpha
    }

    /**
     * Getter for the [CharSequence] contained in this [BottomBarItemView].
     *
     * @return this [BottomBarItemView]'s label's [CharSequence]
     */
    fun getLabel(): CharSequence {
        return textView.text
    }
    fun getDrawable(): Drawable? {
        return iconView.drawable
    }

    /**
     * Setter for this [BottomBarItemView]'s label's text color to [ColorStateList].
     *
     * @param color [ColorStateList] to set the text color to
     */
    fun setTextColor(color: ColorStateList) {
        textView.setTextColor(color)
    }

    /**
     * Setter for this [BottomBarItemView]'s icon's tint to [ColorStateList].
     *
     * @param colorStateList [ColorStateList] to set the icon's color to
     */
    fun setIconColor(colorStateList: ColorStateList) {
        // An item without an icon gets no tint. mutate keeps the tint from leaking into other users
        // of the same drawable.
        val wrappedIcon: Drawable? = iconView.drawable?.let { DrawableCompat.wrap(it.mutate()) }
        if (wrappedIcon != null) DrawableCompat.setTintList(wrappedIcon, colorStateList)
        iconView.setImageDrawable(wrappedIcon)

        (background as? RippleDrawable)?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Ripple uses the item colors at 38/255, about 15% opacity.
                it.setColor(colorStateList.withAlpha(38))
            }
        }
    }

    /**
     * Ignores the touch point, so the ripple is always centered on the icon.
     */
    override fun drawableHotspotChanged(x: Float, y: Float) {
        super.drawableHotspotChanged(
            iconView.left + iconView.width / 2.0f,
            iconView.top + iconView.height / 2.0f
        )
    }

    /**
     * Toggles whether this [BottomBarItemView] is selected or not.
     *
     * @param selected sets the [BottomBarItemView]'s select state to this boolean
     */
    override fun setSelected(selected: Boolean) {
        // Animates only on an actual change, but super still runs so the drawable state stays
        // current.
        if (selected != isSelected) {
            if (selected) {
                // About 7/6, so a 12sp label appears roughly 14sp when selected.
                textView.animate()
                    .scaleX(1.1666666f)
                    .scaleY(1.1666666f)
                    .alpha(selectedAlpha)

                iconView.animate()
                    .translationY(-2f.dp)
                    .alpha(selectedAlpha)
            } else {
                textView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(unselectedAlpha)

                iconView.animate()
                    .translationY(0f)
                    .alpha(unselectedAlpha)
            }
        }

        super.setSelected(selected)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Scaling pivots on the last line's baseline so the label grows upward. Before the text is
        // laid out, layout is null and the bottom edge is used instead.
        textView.pivotX = textView.width.toFloat() / 2
        val layout = textView.layout
        textView.pivotY = layout?.getLineBaseline(textView.lineCount - 1)?.toFloat()
            ?: textView.height.toFloat()
    }

    private fun applyTextWrapping(textView: TextView, text: String) {
        // A single word never wraps; any space allows up to two lines. An empty label counts as
        // one word.
        textView.maxLines = if (text.split(" ").size == 1) 1 else 2
    }
}
