package com.evririo.projects.view.bottombar

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.evririo.kutils.extention.children
import com.evririo.kutils.extention.colorize
import com.evririo.kutils.extention.consumeSystemWindowInsets
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.menuItems
import com.evririo.projects.vanoord.R

/**
 * A Bottombar with Icon and Text At Bottom
 */
class BottomBarView
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The OnItemSelectedListener interface allows to handle an item click event. When BottomBarItemView
     * is clicked this listener will be triggered.
     */
    var onItemClickListener: OnItemClickListener? = null
    private var overflowMenu: PopupMenu? = null
    // Zero means nothing is selected; selectVisually resets it to zero when no child or popup item
    // matches.
    var selectedItemId: Int = 0 // no item Id can be zero
        private set
    private val style = StyleInfo(Color.BLACK, Color.GRAY, 1f, 1f)

    init {
        clipChildren = false
        clipToPadding = false

        /*checking elevation is added or not*/
        if (attrs?.getAttributeValue(null, "elevation") == null) {
            // Gives 8dp elevation when the XML sets none.
            ViewCompat.setElevation(this, dp(8f))
        }

        attrs?.let {
            val attributes = context.theme.obtainStyledAttributes(it, com.evririo.projects.R.styleable.BottomBarView, defStyleAttr, 0)
            val barStyle = attributes.getInt(com.evririo.projects.R.styleable.BottomBarView_barStyle, -1)
            // Preset 1 draws selected items in the theme accent color. Preset 2 fills the
            // background with the primary color and draws white items, with unselected ones at
            // half alpha.
            if (barStyle == 1) {
                val typedArray1 = context.theme.obtainStyledAttributes(intArrayOf(R.attr.colorAccent))
                style.selectedColor = typedArray1.getColor(0, Color.BLACK)
                style.unselectedColor = Color.GRAY
                if (background == null) {
                    setBackgroundColor(Color.WHITE)
                }
                ViewCompat.setElevation(this, dp(8f))
                typedArray1.recycle()
            } else if (barStyle == 2) {
                val typedArray2 = context.theme.obtainStyledAttributes(intArrayOf(R.attr.colorPrimary))
                val back = typedArray2.getColor(0, Color.GRAY)
                style.selectedColor = Color.WHITE
                style.unselectedColor = Color.WHITE
                style.unselectedAlpha = 0.5f
                if (background == null) {
                    setBackgroundColor(back)
                }
                typedArray2.recycle()
            }
            // Explicit colors and alphas are read after the preset, so they override it.
            if (attributes.hasValue(com.evririo.projects.R.styleable.BottomBarView_selectedColor)) {
                style.selectedColor = attributes.getColor(com.evririo.projects.R.styleable.BottomBarView_selectedColor, 0)
            }
            if (attributes.hasValue(com.evririo.projects.R.styleable.BottomBarView_unselectedColor)) {
                style.unselectedColor = attributes.getColor(com.evririo.projects.R.styleable.BottomBarView_unselectedColor, 0)
            }
            if (attributes.hasValue(com.evririo.projects.R.styleable.BottomBarView_selectedAlpha)) {
                style.selectedAlpha = attributes.getFloat(com.evririo.projects.R.styleable.BottomBarView_selectedAlpha, 0f)
            }
            if (attributes.hasValue(com.evririo.projects.R.styleable.BottomBarView_unselectedAlpha)) {
                style.unselectedAlpha = attributes.getFloat(com.evririo.projects.R.styleable.BottomBarView_unselectedAlpha, 0f)
            }
            // Menu items are added last because addItem applies the style at creation time, and
            // the style must be final by then.
            if (attributes.hasValue(com.evririo.projects.R.styleable.BottomBarView_barMenu)) {
                BottomBarMenuParser(this).addItemsFromMenu(attributes.getResourceId(com.evririo.projects.R.styleable.BottomBarView_barMenu, 0))
            }
            attributes.recycle()
        }
    }

    override fun setOrientation(orientation: Int) {
        Log.w(BottomBarView::class.java.simpleName, "Orientation is ignored. Layout is always Horizontal")
        // onLayout places children side by side whatever orientation is set here.
        super.setOrientation(orientation)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Add sample layout items in the preview
        if (isInEditMode && childCount == 0) {
            addItem(1, "Label One", ColorDrawable(Color.BLACK))
            addItem(2, "Label Two", ColorDrawable(Color.BLACK))
            addItem(3, "Label Three", ColorDrawable(Color.BLACK))
        }
    }

    // Marks the matching item as selected; selects the overflow item when the id
    // belongs to an item in the overflow menu
    fun selectVisually(selectedId: Int) {
        var found = false
        children().forEach {
            it.isSelected = it.id == selectedId
            found = found || it.isSelected
        }
        selectedItemId = if (found) selectedId else 0
        val menu = overflowMenu
        // An id found only in the popup selects the overflow view instead. selectedItemId then
        // holds the overflow id, not the popup item's id. The overflow-id check ends the
        // recursion.
        if (!found && selectedId != R.id.menu_bottombar_overflow && menu != null) {
            found = menu.menu.menuItems().any { it.itemId == selectedId }
            if (found) {
                selectVisually(R.id.menu_bottombar_overflow)
            }
        }
    }

    private fun performOnItemSelected(resId: Int) {
        val view = findViewById<View>(resId)
        if (resId == R.id.menu_bottombar_overflow) {
            val menu = overflowMenu
            if (menu != null) {
                val helper = MenuPopupHelper(context, menu.menu as MenuBuilder, view)
                helper.setForceShowIcon(true)
                helper.show()
            }
        } else {
            // Trigger listener
            if (onItemClickListener?.onBottomBarItemClick(view, resId) != false) {
                // Select if action was allowed
                selectVisually(resId)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) {
            return
        } // nothing to do here

        val w = r - l - paddingLeft - paddingRight
        val h = b - t - paddingTop - paddingBottom

        // Calculate the max item width
        val maxItemWidth = dp(168f).coerceAtMost((w - dp(2f) * 2 )/ childCount).toInt()
        // Calculate the left margin to center items
        val leftMargin = (w - (childCount * maxItemWidth)) / 2
        // Layout items
        for(i in 0 until childCount){
            val child = getChildAt(i)
            val left = paddingLeft + leftMargin + (i * maxItemWidth)
            val top = paddingTop
            child.layout(left, top, left + maxItemWidth, top + h)
        }
    }

    fun setSelectedColor(color: Int) {
        style.selectedColor = color
        applyStyleToChildren()
    }

    fun setUnselectedColor(color: Int) {
        style.unselectedColor = color
        applyStyleToChildren()
    }

    fun setSelectedAlpha(alpha: Float) {
        style.selectedAlpha = alpha
        applyStyleToChildren()
    }

    fun setunSelectedAlpha(alpha: Float) {
        style.unselectedAlpha = alpha
        applyStyleToChildren()
    }


    fun setSelectedPosition(item: Int) {
        val view = this.getChildAt(item)
        // item must be a valid child index.
        performOnItemSelected(view.id)
    }

    fun selectItem(itemId: Int){
        performOnItemSelected(itemId)
    }

    private fun applyStyleToChildren() {
        children().filterIsInstance<BottomBarItemView>()
                .forEach { it.applyStyle(style) }
    }

    /**
     * Adds a new item to the Bottombar.
     *
     * @param itemId   the item resource Id to add to the Bottombar layout
     * @param labelId  the label to be attached to the item resource
     * @param iconResId the Drawable icon to display on top of the item resource
     */
    fun addItem(itemId: Int, labelId: Int, iconResId: Int) {
        val label = resources.getString(labelId)
        addItem(itemId, label, ContextCompat.getDrawable(context, iconResId))
    }

    /**
     * Adds a new item to the Bottombar.
     *
     * @param itemId    the item resource Id to add to the Bottombar layout
     * @param label    the label text to be attached to the item resource
     * @param icon the Drawable icon to display on top of the item resource
     */
    fun addItem(itemId: Int, label: String, icon: Drawable?) {
        // Once five views exist, further items go to the popup. The first time, the fifth view
        // moves into the popup and an overflow view takes its slot, so the bar never holds more
        // than five views.
        if (childCount == 5) {
            // If has more then 5 items and the last view was not an overflow, replace the last item with
            // an overflow view and move the replaced item (and the current one) to the popup menu
            val lastIndex = childCount - 1
            // Every child comes from addItem, so the cast holds.
            val replacedView = getChildAt(lastIndex) as BottomBarItemView
            // Remove the replaced child from the BottombarView
            if (replacedView.id != R.id.menu_bottombar_overflow) {
                removeView(replacedView)
                // Add an overflow view in it's place
                addItem(R.id.menu_bottombar_overflow, R.string.bottombar_overflow, R.drawable.ic_bottombar_overflow)
                // Init overflow menu
                initOverflowMenu(getChildAt(lastIndex))
                // Add replaced item as a menu item
                overflowMenu?.menu?.add(Menu.NONE, replacedView.id, Menu.NONE, replacedView.getLabel())?.apply { this.icon = replacedView.getDrawable() }
            }
            // Add the current added item as a menu item
            overflowMenu?.menu?.add(Menu.NONE, itemId, Menu.NONE, label)?.apply {
                this.icon = icon?.colorize(style.unselectedColor)
            }
        } else {
            // Add a new BottombarItemView
            (LayoutInflater.from(context).inflate(R.layout.item_simple_bottom_bar, this, false) as BottomBarItemView).apply {
                this.id = itemId
                setOnClickListener { v -> performOnItemSelected(v.id) }
                setContent(label, icon)
                applyStyle(style)
                this@BottomBarView.addView(this, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                // The first item added is selected at once, and this already calls the listener.
                if(this@BottomBarView.childCount==1)
                    performOnItemSelected(id)
            }

        }
    }

    private fun initOverflowMenu(anchor: View) {
        overflowMenu = PopupMenu(context, anchor).apply {
            this.setOnMenuItemClickListener { menuItem ->
                if (onItemClickListener?.onBottomBarItemClick(anchor, menuItem.itemId) != false)
                    selectVisually(R.id.menu_bottombar_overflow)
                true
            }
        }
    }

    override fun removeAllViews() {
        super.removeAllViews()
        // Remove overflow menu items and it's instance
        overflowMenu?.let { it.menu?.clear() }
        // Dropping the popup lets the next item past the fifth rebuild it.
        overflowMenu = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Use the default height unless the height is exact, capped by an at_most limit
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (heightMode == MeasureSpec.EXACTLY) {
            return
        } // all is done here
        val defaultHeight = dp(56)
        // For example, an at-most limit of 40px gives min(56dp, 40px); an unspecified mode gives
        // the full 56dp.
        val height = if (heightMode == MeasureSpec.AT_MOST) defaultHeight.coerceAtMost(MeasureSpec.getSize(heightMeasureSpec)) else defaultHeight
        setMeasuredDimension(measuredWidth, height)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val horizontalMargin = dp(2)
        // Side padding is 2dp, or the side inset when that is larger.
        setPadding(horizontalMargin.coerceAtLeast(insets.systemWindowInsetLeft),
                paddingTop,
                horizontalMargin.coerceAtLeast(insets.systemWindowInsetRight),
                insets.systemWindowInsetBottom)
        // The bar grows by the bottom inset, which is also its bottom padding, so the 56dp of
        // content stays above the system bar.
        layoutParams.height = dp(56).plus(insets.systemWindowInsetBottom)

        // Only the bottom inset is consumed, because this view has already applied it as padding.
        return insets.consumeSystemWindowInsets(bottom = true)
    }


    /**
     * Interface definition for a callback to be invoked when an item in this
     * view has been clicked.
     */
    interface OnItemClickListener {
        /**
         * Called when an item in the bottom bar is selected.
         *
         * @param itemView The BottomBarItemView that was clicked
         * @param itemId   Item identifier
         * @return true to display the item as the selected item and false if the item should not
         * be selected. Consider setting non-selectable items as disabled preemptively to
         * make them appear non-interactive.
         */
        fun onBottomBarItemClick(itemView: View, itemId: Int): Boolean
    }


    data class StyleInfo(
        var selectedColor: Int,
        var unselectedColor: Int,
        var selectedAlpha: Float,
        var unselectedAlpha: Float)

}
