/*
 * Indexes one division's menu tree by id. The constructor walks the nested "data" arrays once. It
 * stores menu nodes by menu_id and content nodes by content_id in one sparse map, records each
 * content item's nearest enclosing menu, and writes a "thumb" path into every indexed node. The
 * lookups and lists below only read those two maps.
 */
package com.evririo.projects.data

import android.util.SparseArray
import android.util.SparseIntArray

import com.evririo.kutils.extention.set
import com.evririo.kutils.extention.values
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optString

class DivisionContent(val divisionId: Int, private val json: KJsonObject, val data: KJsonArray) {
    val backgrounds = json.optArray("backgrounds")
    val newsCategories = json.optArray("categories")
    private val flatData = SparseArray<KJsonObject>()
    private val menuIds = SparseIntArray()

    init {
        // Holds the menu_id of the enclosing menu, restored for each node of a list.
        var menuId: Int = 0
        // flattens the tree into flatData and remembers the enclosing menu of each content item
        fun walk(collection: Iterable<KJsonObject>) {
            val enclosingMenuId = menuId
            collection.forEach { dataNode ->
                menuId = enclosingMenuId
                dataNode.getInt("menu_id")?.let {
                    menuId = it
                    flatData[it] = dataNode
                }
                dataNode.getInt("content_id")?.let {
                    // Menu and content ids share one key space: a menu node always writes its
                    // slot, while content only fills an empty one. Example: [{menu_id:5,
                    // data:[{content_id:7}]}, {content_id:9}] gives keys 5, 7 and 9, with parents
                    // 7→5 and 9→0.
                    if (flatData[it] == null) {
                        flatData[it] = dataNode
                        menuIds[it] = menuId
                    }
                }
                dataNode.getArray("data")?.let {
                    walk(it.objects())
                }
            }
        }

        val nodes = data.objects()
        walk(nodes)

        // also calculate the thumbnail path for every item
        flatData.values().forEach { it["thumb"] = AppData.getThumbnailPath(it) ?: "" }
    }

    constructor() : this(0, KJsonObject(), KJsonArray())

    fun objects(): List<KJsonObject> = data.objects()
    fun findById(id: Int) = flatData[id]
    /**
     * Gives 0 for ids never recorded, as SparseIntArray does for missing keys, and also 0 for
     * content that sits outside any menu.
     */
    fun findParentMenuId(id: Int) = menuIds[id]

    /**
     * Ordered by ascending id, because SparseArray keeps its keys sorted.
     */
    val all: List<KJsonObject> get() = (0 until flatData.size()).map { flatData.valueAt(it) }
    val archive: List<KJsonObject> get() = all.filter { it.optString("archive") == "Yes" }
}
