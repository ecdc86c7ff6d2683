package com.evririo.projects.data

import android.content.Context
import com.evririo.kutils.PreferenceDelegate
import com.evririo.kutils.PreferenceDelegateHelper
import com.evririo.projects.ProjectApp
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Keeps the unread count shown as the app icon badge.
 */
object UnreadCount {

    /**
     * Holds the number of currently unread messages
     */
    private var badgeCount: Int by PreferenceDelegate(
        PreferenceDelegateHelper.getPreferences(ProjectApp.INSTANCE, null),
        "badge_count",
        PreferenceDelegateHelper.getImplicitDefault(Int::class.javaObjectType)
    )

    /**
     * Increase the badge count with 1
     * uses the ShortcutBadger to set the badge on the launcher icon.
     */
    fun incrementBadge(context: Context) {
        // The stored count is incremented first, so the badge shows the new total.
        badgeCount++
        ShortcutBadger.applyCount(context, badgeCount)
    }

    /**
     * Clears the launcher icon badge.
     */
    fun clearBadge(context: Context) {
        // Resetting the stored count makes the next increment show 1.
        badgeCount = 0
        ShortcutBadger.removeCount(context)
    }
}
