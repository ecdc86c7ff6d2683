/*
 * Reference-counts one RenderScript by caller tags. createContext builds it lazily from the
 * application context, getContext requires an earlier create for that tag, and destroyContext
 * frees it once the last tag leaves.
 */
package com.evririo.kutils.view

import android.content.Context
import android.renderscript.RenderScript

// Shared RenderScript instance, kept alive while at least one tag holds it.
object RenderScriptContext {
    private var renderScript: RenderScript? = null
    private val tags = HashSet<Any>()

    @Synchronized
    fun createContext(context: Context, tag: Any): RenderScript {
        // Tags form a set, so registering the same tag twice needs only one destroy.
        renderScript = renderScript ?: RenderScript.create(context.applicationContext)
        tags.add(tag)
        return renderScript!!
    }

    @Synchronized
    fun getContext(tag: Any): RenderScript {
        check(tags.contains(tag)) { "Context not created for tag $tag" }
        return renderScript!!
    }

    @Synchronized
    fun destroyContext(tag: Any) {
        tags.remove(tag)
        if (tags.isEmpty()) {
            renderScript?.destroy()
            renderScript = null
        }
    }
}
