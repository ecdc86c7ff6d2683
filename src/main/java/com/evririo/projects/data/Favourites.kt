/*
 * Keeps the favourites in an in-memory list, persisted as a JSON array in favourites.json.
 * Division favourites are stored with content_id 0 and type 0. Content favourites carry their
 * content or menu id and type 1 or 2. Because of this, a content_id of 0 is what separates the two
 * kinds in every query. Each set call changes the list and then rewrites the whole file, so
 * restoreFavourites has to run first, or the next save replaces the file with only the new items.
 */
package com.evririo.projects.data

import android.util.Log
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.vanoord.R
import java.io.FileNotFoundException
import java.util.LinkedList

object Favourites {
    private val allItems = LinkedList<FavouriteItem>()

    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    val items :List<FavouriteItem>
        get() = allItems

    /**
     * Builds a fresh list on each access, leaving out division entries, whose content_id is 0.
     */
    val contentItems :List<FavouriteItem>
        get() {
            val list = mutableListOf<FavouriteItem>()
            allItems.forEach {
                if (it.content_id!=0) list.add(it)
            }
            return list
        }

    internal fun restoreFavourites() {
        allItems.clear()

        val file = AppData.getFile("favourites.json")
        try {
            // If parsing fails partway, the items read before the failure stay in the list.
            KJsonArray(file.readText()).objects().forEach { allItems.add(FavouriteItem(it)) }
        }
        catch (e :Exception) {
            // A missing file is the normal state before anything has been saved, so it is not
            // logged.
            if (e !is FileNotFoundException) {
                Log.e(javaClass.simpleName, "Failed to restore favourites", e)
            }
        }
    }

    internal fun saveFavourites() {
        val file = AppData.getFile("favourites.json")
        val array = KJsonArray(allItems.map(FavouriteItem::toJson))

        try {
            file.writeText(array.toString())
        }
        catch (e :Exception) {
            Log.e(javaClass.simpleName, "Failed to save favourites", e)
        }
    }

    fun setContentFavourite(item :KJsonObject, favourite :Boolean) {
        // Falls back to menu_id when there is no content_id; a menu entry with menu_id 12 is
        // stored and matched as content_id 12.
        val itemId = item.optInt("content_id", item.optInt("menu_id"))
        if (favourite) {
            // Determine if we're in the agenda or in regular content
            val parent_id = Divisions.currentContent.findParentMenuId(itemId)

            val parent = Divisions.currentContent.findById(parent_id)
            val contentType = parent.optString("content_type")

            // Type 2 marks items whose parent menu is an agenda, and 1 marks everything else.
            val type :Int = if (contentType == "system_type_contentsextended_agenda") 2 else 1
            allItems.add(FavouriteItem(type, content_id = itemId,
                division_id = item.optInt("division"), title = item.optString("title"),
                subtitle = item.optString("subtitle"), date = item.optString("date"),
                thumb = item.optString("thumb")
            ))
        }
        else allItems.removeAll { it.content_id == itemId }

        saveFavourites()
    }

    fun setDivisionFavourite(item :KJsonObject, favourite :Boolean) {
        // Type 0 and content_id 0 keep this entry out of contentItems and out of every content
        // lookup.
        if (favourite) allItems.add(FavouriteItem(0, content_id = 0, division_id = item.optInt("division_id"),
            title = item.optString("name"), subtitle = item.optString("sub_name"),
            date = item.optString("startdate"), thumb = item.optString("image")))
        else allItems.removeAll { it.content_id == 0 && it.division_id == item.optInt("division_id") }
        saveFavourites()
    }

    fun isContentFavourite(item :KJsonObject) :Boolean = isContentFavourite(item.optInt("content_id", item.optInt("menu_id")))
    fun isContentFavourite(itemId :Int) :Boolean = allItems.any { it.content_id == itemId }

    fun isDivisionFavourite(item :KJsonObject) :Boolean = isDivisionFavourite(item.optInt("division_id"))
    fun isDivisionFavourite(divisionId :Int) :Boolean = allItems.any { it.content_id == 0 && it.division_id == divisionId }

    /**
     * Chooses the filled icon for a favourite and the outline icon otherwise.
     */
    fun getDrawableResId(isFavourite: Boolean): Int {
        if (isFavourite) return R.drawable.ic_favourite_filled
        else return R.drawable.ic_favourite
    }
}
