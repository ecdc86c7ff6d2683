/*
 * Shows a full-screen download status page that is fed by broadcasts from the download service.
 * While the page is resumed, a local broadcast receiver maps each downloader action to a status
 * message. Progress broadcasts also carry byte counts, speed and time remaining, which fill the
 * circular progress bar and the text fields. When the page is shown, it replays the service's
 * sticky intent through the same receiver so it starts from the last known state. It keeps the
 * navigation drawer locked closed until it is hidden.
 */
package com.evririo.projects.page.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.extention.toByteDisplayString
import com.evririo.projects.data.downloader.DownloadService
import com.evririo.projects.data.downloader.DownloadTracker
import com.evririo.projects.data.downloader.DownloaderIntentFilter
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.CircularProgressBar

class DownloadPage : BasePage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_download, container, false)
    }

    override fun onShow() {
        // The receiver only listens between onResume and onPause, so the stored broadcast is
        // passed to it by hand to fill the views without waiting for the next update. When the
        // service has sent nothing yet, the views keep their current content.
        val intent = DownloadService.getStickyIntent()
        if (intent != null)
            downloadBroadcastReceiver.onReceive(requireContext(), intent)
        // Locked here and unlocked again in onHide, so the two calls must stay paired.
        requireBaseActivity().findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Shows the circular bar and hides the indeterminate spinner. requireView throws if the
        // page's view has not been created yet.
        setIndeterminateLoading(false)
    }

    override val pageId: Int = R.id.menu_division_download
    override var hideToolbar = true
    override var hideBottomBar = true

    override fun onHide() {
        super.onHide()
        requireBaseActivity().findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Actions not listed here are ignored. DOWNLOADING is the only action whose extras are read. A
     * missing bundle is replaced by an empty one, so onDownloadUpdate falls back to its defaults.
     */
    private val downloadBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.evririo.projects.vanoord.action.DOWNLOAD_START" -> setAction(getString(R.string.download_downloading))
                "com.evririo.projects.vanoord.action.DOWNLOADING" -> {
                    setAction(getString(R.string.download_downloading))
                    onDownloadUpdate(intent.extras ?: Bundle())
                }
                "com.evririo.projects.vanoord.action.COMPARING" -> setAction(getString(R.string.download_comparing))
                "com.evririo.projects.vanoord.action.CHECK_FOR_UPDATES" -> setAction(getString(R.string.download_checking_updates))
                "com.evririo.projects.vanoord.action.UPDATE_COMPLETE" -> setComplete()
            }
        }
    }

    override fun getPreferredTransition(): PageFadeTransition {
        return PageFadeTransition()
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so broadcasts only reach the views while the
        // page is in the foreground.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(downloadBroadcastReceiver, DownloaderIntentFilter())
    }

    /**
     * Does nothing when the view is not created, so a late broadcast cannot crash the page.
     */
    fun setAction(msg: String) {
        view?.findViewById<TextView>(R.id.download_action)?.text = msg
    }

    fun onDownloadUpdate(extras: Bundle) {
        val bytesDone = extras.getLong("bytes_done", 0)
        // Defaults to 1 so that a missing total gives 0 / 1 = 0% instead of dividing by zero.
        val bytesTotal = extras.getLong("bytes_total", 1)

        // -1 means unknown and -2 means paused with no connection. Both values are handled below.
        val downSpeed = extras.getLong("download_speed", -1)
        val timeRemaining = extras.getLong("time_remaining", -1)

        // Percent as a float. For example, 250 bytes done of 1000 gives 100 × 0.25 = 25.0.
        val progress = 100 * (bytesDone.toFloat() / bytesTotal.toFloat())

        val strTimeRemaining = DownloadTracker.formatMillisRemaining(resources, timeRemaining)
        // Declared as var because the -2 and -1 cases below replace the formatted speed.
        var strDownloadSpeed = "${downSpeed.toByteDisplayString()}/${getString(R.string.time_second)}"
        val strBytesProgress = "${bytesDone.toByteDisplayString()} / ${bytesTotal.toByteDisplayString()}"

        view?.findViewById<CircularProgressBar>(R.id.download_progress_bar)?.setProgress(progress)
        view?.findViewById<TextView>(R.id.download_progress)?.text = strBytesProgress

        // -2 marks a download paused for lack of connection, -1 shows nothing
        view?.findViewById<TextView>(R.id.download_speed)?.let { textView ->
            if (downSpeed == -2L)
                strDownloadSpeed = getString(R.string.download_paused_no_connection)
            else if (downSpeed == -1L)
                strDownloadSpeed = ""
            textView.text = strDownloadSpeed
        }
        // Both -2 and -1 blank the remaining time, even though the formatted string was already
        // built above.
        view?.findViewById<TextView>(R.id.download_remaining_duration)?.let { textView ->
            textView.text = if (timeRemaining == -2L || timeRemaining == -1L) "" else strTimeRemaining
        }
    }

    /**
     * Clears every progress field so that nothing from the last update stays visible.
     */
    private fun reset() {
        view?.findViewById<CircularProgressBar>(R.id.download_progress_bar)?.setProgress(0f)
        view?.findViewById<TextView>(R.id.download_progress)?.text = ""
        view?.findViewById<TextView>(R.id.download_action)?.text = ""
        view?.findViewById<TextView>(R.id.download_speed)?.text = ""
        view?.findViewById<TextView>(R.id.download_remaining_duration)?.text = ""
    }

    private fun setComplete() {
        reset()
        // Set after reset so that completion shows a full ring with the no-updates message.
        view?.findViewById<CircularProgressBar>(R.id.download_progress_bar)?.setProgress(100f)
        setAction(getString(R.string.download_no_updates))
    }

    private fun setIndeterminateLoading(loading: Boolean) {
        // Exactly one of the two progress views is visible at any time.
        requireView().findViewById<ProgressBar>(R.id.download_progress_indeterminate).setVisibleIf(loading)
        requireView().findViewById<CircularProgressBar>(R.id.download_progress_bar).setVisibleIf(!loading)
    }
}
