package com.evririo.projects

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** Runs the main looper until the background request has failed and a dialog shows. */
    private fun awaitDialog(previous: AlertDialog? = null): AlertDialog {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            if (dialog != null && dialog !== previous && dialog.isShowing) return dialog
            Thread.sleep(50)
        }
        throw AssertionError("no dialog")
    }

    @Test
    fun launcherHandsOnToDivisionsAndRetriesWhileTheBackendIsUnreachable() {
        val terms = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        val next = shadowOf(terms).nextStartedActivity
        assertEquals(DivisionActivity::class.java.name, next.component!!.className)

        Robolectric.buildActivity(DivisionActivity::class.java, next).setup()
        val dialog = awaitDialog()
        assertEquals(
            terms.getString(com.evririo.projects.vanoord.R.string.no_divisions_network),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )

        // Try again asks the backend again, which fails again with a new dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotSame(dialog, awaitDialog(dialog))
    }
}
