/*
 * Identifies one back stack page by its id, class name and arguments, so it can serve as a cache
 * key and be parcelled into a Bundle and rebuilt.
 */
package com.evririo.projects.util

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.evririo.projects.page.BasePage

@SuppressLint("ParcelCreator")
class PageEntry(val id: Int, val className: String, val args: Bundle?) : Parcelable {

    constructor(page: BasePage) : this(
        page.pageId,
        page.javaClass.name,
        page.arguments
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        // args use Bundle's own equals, which is reference identity, so two entries match only
        // when they share the same arguments object.
        return this === other || other is PageEntry && id == other.id
                && className == other.className && args == other.args
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + className.hashCode()
        result = 31 * result + (args?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PageEntry(id=$id, className=$className, args=$args)"
    }

    /**
     * The write order, int then string then bundle, must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(className)
        dest.writeBundle(args)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PageEntry> = object : Parcelable.Creator<PageEntry> {

            override fun createFromParcel(source: Parcel): PageEntry {
                // className was written from a non-null field, so the string read back is expected
                // to be present.
                return PageEntry(source.readInt(), source.readString()!!, source.readBundle())
            }

            override fun newArray(size: Int): Array<PageEntry?> {
                return arrayOfNulls(size)
            }
        }
    }
}
