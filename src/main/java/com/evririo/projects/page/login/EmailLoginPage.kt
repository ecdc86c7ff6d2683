/*
 * Implements an email-based login page that validates the entered address, sends a login request,
 * and then polls for its outcome while showing a waiting panel in place of the form. A tap on the
 * login button runs validate, then setLoading, then LoginUtils.doEmailLogin. On success,
 * setIsWaiting starts a Timer-based polling task whose status codes drive updateWaitingViews, an
 * error dialog, or a delayed pop of the back stack. AppData.isWaiting, key and email persist the
 * waiting state, so onHide stops polling and onShow resumes it. setLoading keeps the progress
 * indicator up for at least one second, using a circular reveal where supported.
 */
package com.evririo.projects.page.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.transition.TransitionManager

import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.getTextString
import com.evririo.kutils.extention.hideIme
import com.evririo.kutils.extention.postDelayed
import com.evririo.projects.R
import com.evririo.projects.data.AppData
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.util.LoginUtils

import kotlinx.android.synthetic.main.page_login_email.*

import java.util.Timer

import kotlin.math.hypot

class EmailLoginPage : BasePage() {

    /**
     * Uptime of the last applied loading change, compared against the current uptime to enforce
     * the one-second minimum; starting at 0 means the first call is never delayed.
     */
    private var loadStartTime = 0L
    private var isLoading = false
    /**
     * Mirrors which panel is shown (form or waiting), separately from whether the polling timer is
     * running.
     */
    private var isWaiting = false

    // Timer of the task that polls the login status
    private var waitingTimer: Timer? = null

    override val pageId = R.id.menu_login
    override var hideToolbar = true
    override var hideBottomBar = true


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_login_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefills both fields from AppData, so after a cancel or a return to this page the
        // previously used email reappears.
        login_name_text.setText(AppData.name)
        login_username_text.setText(AppData.email)
        login_button.setOnClickListener { doLogin() }
        login_cancel_button.setOnClickListener { cancelWaiting() }

        login_button_disclaimer.setOnClickListener { showDisclaimer() }

        // The name field is not shown
        login_name_ic.visibility = View.GONE
        login_name_layout.visibility = View.GONE
    }

    override fun onShow() {
        super.onShow()
        // Polling is stopped in onHide, so this restarts it when the page comes back while a login
        // is still pending.
        if (AppData.isWaiting) {
            setIsWaiting(true)
        }
    }

    override fun onHide() {
        super.onHide()
        stopWaitingTask()
    }

    private fun doLogin() {
        // Animates the layout change caused by validate showing or clearing an error under a
        // field.
        TransitionManager.beginDelayedTransition(view as ViewGroup)

        // Only the email is validated
        if (validate(false)) {
            activity?.let { hideIme(it) }
            val name = login_name_text.text.toString().trim()
            val email = login_username_text.text.toString().trim()
            setLoading(true)
            // The callback first ends the loading state, then either switches to the waiting panel
            // or shows the returned message in a dialog if the activity is still alive.
            LoginUtils.doEmailLogin(name, email) { success, message ->
                setLoading(false)
                if (success) {
                    setIsWaiting(true)
                }
                else {
                    activity?.let { activity ->
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            AlertDialog.Builder(activity).apply {
                                setTitle("")
                                setMessage(message)
                                setPositiveButton(android.R.string.ok, null)
                                setOnDismissListener(object: DialogInterface.OnDismissListener {
                                    override fun onDismiss(di: DialogInterface) {
                                    }
                                })
                                show()
                            }
                        }
                    }

                }
            }
        }

    }

    private fun cancelWaiting() {
        // Clearing the saved flag and key keeps onShow from resuming polling; setIsWaiting(false)
        // then stops the timer and brings the form back.
        AppData.isWaiting = false
        AppData.key = ""
        setIsWaiting(false)
    }

    /**
     * Starts the task that polls the result of the login
     */
    private fun startWaitingTask() {
        // Cancels any existing timer first, so repeated calls never leave two polling tasks
        // running.
        stopWaitingTask()
        waitingTimer = LoginUtils.startWaitingPollingTask(AppData.email, AppData.key) { status, message ->
            Log.d(javaClass.simpleName, "Waiting task status $status: $message")

            when (status) {
                // Feedback received
                2 -> {
                    // Status 2 wiggles the checkmark without finishing the login.
                    updateWaitingViews(true, false)
                }
                // finished
                1 -> {
                    // Stops polling before the success animation, then pops the page after one
                    // second so the animation has time to play.
                    stopWaitingTask()
                    AppData.isWaiting = false
                    updateWaitingViews(true, true)
                    postDelayed(Handler(), 1000) {
                        baseActivity?.popBackStack()
                    }
                }
                3 -> {
                    activity?.let { activity ->
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            AlertDialog.Builder(activity).apply {
                                setTitle("")
                                setMessage(message)
                                setPositiveButton(android.R.string.ok, null)
                                setOnDismissListener(object : DialogInterface.OnDismissListener {
                                    override fun onDismiss(di: DialogInterface) {
                                    }
                                })
                                show()
                            }
                        }
                    }
                    // Clears the saved flag too, so onShow does not resume polling.
                    AppData.isWaiting = false
                    setIsWaiting(false)
                }
                // Status 4 dims the checkmark to the no-feedback state while polling continues.
                4 -> {
                    updateWaitingViews(false, false)
                }
            }
        }
    }

    /**
     * Nulling the field matters because setIsWaiting uses waitingTimer == null to decide whether
     * to start a new task.
     */
    fun stopWaitingTask() {
        waitingTimer?.cancel()
        waitingTimer = null
    }

    @SuppressLint("NewApi")
    private fun setLoading(loading: Boolean) {
        // Show the indeterminate progress bar for at least 1 second before automatically changing back from it
        // to the login button.
        val elapsed = SystemClock.uptimeMillis() - loadStartTime
        // Example: if setLoading(false) arrives 300 ms after setLoading(true), elapsed is 300, so
        // the call is reposted after 700 ms and then re-checked.
        if (elapsed < 1000) {
            postDelayed(handler, 1000 - elapsed.toInt()) { setLoading(loading) }
            return
        }

        // Ignores repeat requests for the current state, so a deferred call that has become
        // redundant does nothing.
        if (loading == isLoading) return
        isLoading = loading
        loadStartTime = SystemClock.uptimeMillis()

        // Can be invoked by handler when the view is destroyed
        if (view == null) return

        login_name_layout.isEnabled = !loading
        login_username_layout.isEnabled = !loading

        // Use the circular reveal animation (Android 5.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The full button diagonal is used as the reveal radius; a 200 by 48 px button gives
            // about 205.7 px, shrinking to 0 when loading starts and growing back when it ends.
            val initialRadius = hypot(login_button.width.toDouble(), login_button.height.toDouble())

            val startRadius = if (loading) { initialRadius.toFloat() } else { 0f }
            val endRadius = if (loading) { 0f } else { initialRadius.toFloat() }

            val anim = ViewAnimationUtils.createCircularReveal(login_button, login_button.width / 2, login_button.height / 2, startRadius, endRadius)

            anim.setDuration(550)
            anim.addListener(
                object : AnimatorListenerAdapter() {
                    // The incoming view is made visible when the animation starts and the outgoing
                    // one hidden when it ends, so the two overlap during the reveal; the safe
                    // calls tolerate a view torn down mid-animation.
                    override fun onAnimationStart(animation: Animator) {
                        if (loading) {
                            login_progress_bar?.visibility = View.VISIBLE
                        }
                        else {
                            login_button?.visibility = View.VISIBLE
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        if (loading) {
                            login_button?.visibility = View.INVISIBLE
                        }
                        else {
                            login_progress_bar?.visibility = View.INVISIBLE
                        }
                    }
                }
            )

            anim.start()
        }
        // Without circular reveal
        else {
            TransitionManager.beginDelayedTransition(view as ViewGroup)
            login_button.visibility = if (loading) View.INVISIBLE else View.VISIBLE
            login_progress_bar.visibility = if (loading) View.VISIBLE else View.INVISIBLE
        }
    }

    fun setIsWaiting(isWaiting: Boolean) {

        // The timer is started or stopped before the early return, so onShow restarts polling even
        // when this.isWaiting is already true.
        if (isWaiting && waitingTimer == null) {
            startWaitingTask()
        }

        if (!isWaiting && waitingTimer != null) {
            stopWaitingTask()
        }

        // The panel swap below runs only on an actual state change.
        if (this.isWaiting == isWaiting) return
        this.isWaiting = isWaiting

        TransitionManager.beginDelayedTransition(view as ViewGroup)
        // Resets the checkmark to its neutral dim state and fills the message with the current
        // AppData.email each time the panel switches.
        login_waiting_checkmark.alpha = 0.2f
        login_waiting_text.text = getString(R.string.login_waiting_mail_sent, AppData.email)

        if (this.isWaiting) {
            login_email_form.visibility = View.INVISIBLE
            login_email_waiting.visibility = View.VISIBLE
        } else {
            login_email_form.visibility = View.VISIBLE
            login_email_waiting.visibility = View.INVISIBLE
        }
    }

    fun updateWaitingViews(authFeedback: Boolean, success: Boolean) {
        // After success the cancel button is disabled and shrunk so the finished login cannot be
        // cancelled.
        login_cancel_button.isEnabled = !success
        // Login success!
        if (success) {
            login_waiting_checkmark
                .animate()
                .alpha(1f)
                .scaleX(1.15f)
                .scaleY(1.15f)
            login_cancel_button
                .animate()
                .alpha(0.2f)
                .scaleX(0.9f)
                .scaleY(0.9f)
        }
        // Feedback received, login not confirmed yet
        else if (authFeedback) {
            login_waiting_checkmark.alpha = 0.2f
            // Rocks the checkmark through 0, -20, 20 and back to 0 degrees over 500 ms as a visual
            // cue that feedback arrived.
            ObjectAnimator.ofFloat(
                login_waiting_checkmark,
                "rotation",
                0f, -20f, 20f, 0f
            ).setDuration(500).start()

        }
        // No feedback yet
        else {
            // Dimmer than the 0.2 used on entry, signalling that nothing has been received yet.
            login_waiting_checkmark.alpha = 0.05f
        }
    }

    /**
     * Clears earlier errors, then stops at the first failing check, so at most one field shows an
     * error; returns true only if every enabled check passes.
     */
    private fun validate(validateName: Boolean = true, checkEmail: Boolean = true): Boolean {
        this.resetErrors()
        if (validateName) {
            if (login_name_text.getTextString().isEmpty()) {
                login_name_layout.isErrorEnabled = true
                login_name_layout.error = resources.getString(R.string.login_err_no_name)
                return false
            }
        }
        if (checkEmail) {
            val email = login_username_text.getTextString()
            if (email.isEmpty()) {
                login_username_layout.isErrorEnabled = true
                login_username_layout.error = resources.getString(R.string.login_err_no_email)
                return false
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                login_username_layout.isErrorEnabled = true
                login_username_layout.error = resources.getString(R.string.login_err_invalid_email)
                return false
            }
        }
        return true
    }

    private fun resetErrors() {
        login_name_layout.isErrorEnabled = false
        login_username_layout.isErrorEnabled = false
    }

    private fun showDisclaimer() {
        val disclaimer = DisclaimerPopup()
        disclaimer.show(requireActivity().supportFragmentManager, "disclaimer")
    }

    override fun setupWindowFlags(window: Window) {
        // Light status bar on Android 6.0+, translucent status bar on KitKat and Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ORs the flag into the existing visibility bits so other system UI flags are kept.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    override fun applyWindowInsets(insets: Rect) {
        // Adds a fixed 24 dp margin on the left and right on top of the system insets; top and
        // bottom use the insets alone.
        val defaultPadding = dp(24)
        view?.setPadding(insets.left + defaultPadding, insets.top, insets.right + defaultPadding, insets.bottom)
    }

    override fun getPreferredTransition() = PageFadeTransition()

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
