/*
 * Reads a menu XML resource and passes each item element with a positive id to the view's addItem,
 * in document order. addItemsFromMenu walks the pull parser to the end and then closes it.
 * parseMenuItem reads the current tag's attributes through the shared parser field, so it must
 * only run while that parser sits on an item start tag.
 */
package com.evririo.projects.view.bottombar

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.annotation.MenuRes
import androidx.core.content.ContextCompat

import org.xmlpull.v1.XmlPullParser

class BottomBarMenuParser(private val view: BottomBarView) {

    private val res: Resources = view.resources
    private lateinit var parser: XmlResourceParser

    fun addItemsFromMenu(@MenuRes menuResId: Int) {
        parser = res.getXml(menuResId)
        do {
            val eventType = parser.next()
            if (eventType == XmlPullParser.START_TAG && "item" == parser.name) {
                parseMenuItem()
            }
        } while (eventType != XmlPullParser.END_DOCUMENT)
        parser.close()
    }

    private fun parseMenuItem() {
        var title = ""
        var id = -1
        var icon: Drawable? = null
        val attrCount = parser.attributeCount
        for (i in 0 until attrCount) {
            when (parser.getAttributeName(i)) {
                "title" -> title = stringAttr(i)
                "id" -> id = parser.getAttributeResourceValue(i, -1)
                "icon" -> icon = drawableAttr(i)
            }
        }
        // Ids of -1 (attribute missing) or 0 are rejected, so the item is logged and skipped.
        if (id > 0) {
            view.addItem(id, title, icon)
        } else {
            Log.w(BottomBarMenuParser::class.java.simpleName, "Item $title ignored because does not have an 'id' attribute.")
        }
        parser.nextTag()
    }

    private fun stringAttr(index: Int): String {
        val resVal = parser.getAttributeResourceValue(index, 0)
        // A literal title is used as written, while a resource reference is resolved through
        // Resources first.
        return if (resVal != 0) res.getString(resVal) else parser.getAttributeValue(index)
    }

    private fun drawableAttr(index: Int): Drawable? {
        val resVal = parser.getAttributeResourceValue(index, 0)
        return if (resVal != 0) {
            ContextCompat.getDrawable(view.context, resVal)
        } else {
            // A literal such as #FF0000 becomes a flat ColorDrawable, and text that cannot be
            // parsed gives a null icon.
            val colorInt = try {
                Color.parseColor(parser.getAttributeValue(index))
            } catch (e: IllegalArgumentException) {
                null
            }
            colorInt?.let { ColorDrawable(it) }
        }
    }
}
