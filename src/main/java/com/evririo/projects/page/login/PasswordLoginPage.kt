/*
 * A login screen that prefills the saved email, checks the email and password fields, and sends
 * either a password login or a password-reset request through LoginUtils. Both requests follow the
 * same path: validate the input, hide the keyboard, enter the loading state, then leave it when
 * the callback arrives. On login success the page pops itself off the back stack; any other result
 * is shown in an AlertDialog. setLoading keeps isLoading and loadStartTime across calls, holds
 * each state for at least one second, and swaps the login button for a progress bar.
 */
package com.evririo.projects.page.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.transition.TransitionManager
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.getTextString
import com.evririo.kutils.extention.hideIme
import com.evririo.kutils.extention.postDelayed
import com.evririo.projects.vanoord.R
import com.evririo.projects.data.AppData
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.util.LoginUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class PasswordLoginPage : BasePage() {

    override val pageId: Int = R.id.menu_login

    override var hideToolbar: Boolean = true
    override var hideBottomBar: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_login_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // AppData.email is written by doLogin after a successful login, so the last address that
        // worked appears here.
        requireView().findViewById<TextInputEditText>(R.id.login_username_text).setText(AppData.email)

        requireView().findViewById<Button>(R.id.login_button).setOnClickListener {
            doLogin()
        }

        requireView().findViewById<TextView>(R.id.login_button_forgot_password).setOnClickListener {
            doForgotPassword()
        }

        requireView().findViewById<TextView>(R.id.login_button_disclaimer).setOnClickListener {
            showDisclaimer()
        }
    }

    /**
     * On M and later the light-status-bar flag is OR-ed into the existing flags so other flags
     * stay set. Between KitKat and M the status bar is made translucent instead.
     */
    override fun setupWindowFlags(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val flags = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * isLoading is the state last applied by setLoading. loadStartTime is the uptime at which that
     * state began. Its start value of 0 lets the first call pass the one-second check whenever the
     * device has been up for more than a second.
     */
    private var isLoading: Boolean = false
    private var loadStartTime: Long = 0

    /**
     * Repeated or early calls are deferred, not dropped. For example, with loadStartTime 5000, a
     * call at 5300 is reposted 700 ms later and runs its check again at 6000.
     */
    @SuppressLint("NewApi")
    private fun setLoading(loading: Boolean) {
        val currentTime = SystemClock.uptimeMillis()

        // Each loading state stays for at least a second before it may change again
        if (currentTime - loadStartTime < 1000) {
            postDelayed(handler, 1000 - (currentTime - loadStartTime).toInt()) { setLoading(loading) }
            return
        }

        // A repeated or reposted call asking for the current state returns here, so the animation
        // never replays for the same state.
        if (loading == isLoading)
            return

        isLoading = loading
        // The new state and its time are recorded even when there is no view, so the one-second
        // rule still holds after the view is destroyed.
        loadStartTime = SystemClock.uptimeMillis()

        if (view == null)
            return

        // While loading, the input fields and the forgot-password link are disabled. The login
        // button is hidden by the animation instead of being disabled.
        requireView().findViewById<TextInputLayout>(R.id.login_username_layout).isEnabled = !loading
        requireView().findViewById<TextInputLayout>(R.id.login_password_layout).isEnabled = !loading
        requireView().findViewById<TextView>(R.id.login_button_forgot_password).isEnabled = !loading

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The radius is the button's diagonal, for example hypot(300, 100) ≈ 316 px for a
            // 300×100 button. Loading shrinks the button's circle from that radius to 0; leaving
            // the loading state grows it back from 0.
            val startRadius = if (loading) Math.hypot(requireView().findViewById<Button>(R.id.login_button).width.toDouble(), requireView().findViewById<Button>(R.id.login_button).height.toDouble()).toFloat() else 0f
            val endRadius = if (loading) 0f else Math.hypot(requireView().findViewById<Button>(R.id.login_button).width.toDouble(), requireView().findViewById<Button>(R.id.login_button).height.toDouble()).toFloat()
            val anim = ViewAnimationUtils.createCircularReveal(requireView().findViewById<Button>(R.id.login_button), requireView().findViewById<Button>(R.id.login_button).width / 2, requireView().findViewById<Button>(R.id.login_button).height / 2, startRadius, endRadius)
            anim.setDuration(550)
            anim.addListener(object : AnimatorListenerAdapter() {
                // The view that will end up visible is shown at the start, so the progress bar
                // sits behind the shrinking button. Safe calls are used because the view may be
                // gone before the 550 ms animation starts or ends.
                override fun onAnimationStart(animation: Animator) {
                    if (loading)
                        view?.findViewById<ProgressBar>(R.id.login_progress_bar)?.visibility = View.VISIBLE
                    else
                        view?.findViewById<Button>(R.id.login_button)?.visibility = View.VISIBLE
                }

                // When the circle finishes shrinking, the button is made INVISIBLE so it stays
                // hidden after the reveal clip is removed.
                override fun onAnimationEnd(animation: Animator) {
                    if (loading)
                        view?.findViewById<Button>(R.id.login_button)?.visibility = View.INVISIBLE
                    else
                        view?.findViewById<ProgressBar>(R.id.login_progress_bar)?.visibility = View.INVISIBLE
                }
            })
            anim.start()
        } else {
            // Before Lollipop, the button and progress bar swap visibility under an automatic
            // transition.
            TransitionManager.beginDelayedTransition(view as ViewGroup)
            requireView().findViewById<Button>(R.id.login_button).visibility = if (loading) View.INVISIBLE else View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.login_progress_bar).visibility = if (loading) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun doLogin() {
        // The delayed transition animates any error text that validate sets or clears.
        TransitionManager.beginDelayedTransition(view as ViewGroup)

        if (!validate())
            return

        activity?.let { hideIme(it) }

        val username = requireView().findViewById<TextInputEditText>(R.id.login_username_text).text.toString().trim()
        // Both values are trimmed before sending, so leading or trailing spaces in the password
        // are dropped.
        val password = requireView().findViewById<TextInputEditText>(R.id.login_password_text).text.toString().trim()

        setLoading(true)
        // The callback gives a success flag and an error message. Because of the one-second rule,
        // setLoading(false) may take effect later than the callback itself.
        LoginUtils.doPasswordLogin(username, password) { res, err ->
            setLoading(false)

            if (res) {
                // The email is saved only after a successful login, so the next visit prefills it.
                AppData.email = username
                baseActivity?.popBackStack()
            } else {
                // The dialog is built only while the host activity is still alive. Returning from
                // the labelled lambda ends the callback without showing anything.
                activity.let { activity ->
                    if (activity == null || activity.isFinishing || activity.isDestroyed)
                        return@doPasswordLogin

                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("")
                    builder.setMessage(err)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener(object : android.content.DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface) {

                        }
                    })

                    builder.show()
                }
            }
        }
    }

    /**
     * Only the email field is checked, because a password reset needs no password.
     */
    private fun doForgotPassword() {
        TransitionManager.beginDelayedTransition(view as ViewGroup)

        if (!validate(checkPassword = false))
            return

        activity?.let { hideIme(it) }

        val username = requireView().findViewById<TextInputEditText>(R.id.login_username_text).getTextString()

        setLoading(true)
        LoginUtils.doRequestPassword(username) { res, err ->
            setLoading(false)

            if (res) {
                activity.let { activity ->
                    if (activity == null)
                        return@doRequestPassword

                    // The entered email is formatted into the confirmation message.
                    val message = getString(R.string.login_forgot_mail_sent, username)
                    if (activity.isFinishing || activity.isDestroyed)
                        return@doRequestPassword

                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("")
                    builder.setMessage(message)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener(object : android.content.DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface) {

                        }
                    })

                    builder.show()
                }
            } else {
                // The failure branch shows the message supplied by the callback.
                activity.let { activity ->
                    if (activity == null || activity.isFinishing || activity.isDestroyed)
                        return@doRequestPassword

                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("")
                    builder.setMessage(err)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setOnDismissListener(object : android.content.DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface) {

                        }
                    })

                    builder.show()
                }
            }
        }
    }

    /**
     * Checks stop at the first failure, so at most one field shows an error, and the email is
     * checked before the password. For example, an empty email gives login_err_no_email, and "abc"
     * gives login_err_invalid_email; in both cases the password is never checked.
     */
    private fun validate(checkUsername: Boolean = true, checkPassword:  Boolean = true): Boolean {
        resetErrors()

        if (checkUsername) {
            val email = requireView().findViewById<TextInputEditText>(R.id.login_username_text).getTextString()
            if (email.length == 0) {
                requireView().findViewById<TextInputLayout>(R.id.login_username_layout).isErrorEnabled = true
                requireView().findViewById<TextInputLayout>(R.id.login_username_layout).error = resources.getString(R.string.login_err_no_email)
                return false
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                requireView().findViewById<TextInputLayout>(R.id.login_username_layout).isErrorEnabled = true
                requireView().findViewById<TextInputLayout>(R.id.login_username_layout).error = resources.getString(R.string.login_err_invalid_email)
                return false
            }
        }

        if (checkPassword) {
            val pass = requireView().findViewById<TextInputEditText>(R.id.login_password_text).getTextString()
            if (pass.length == 0) {
                requireView().findViewById<TextInputLayout>(R.id.login_password_layout).isErrorEnabled = true
                requireView().findViewById<TextInputLayout>(R.id.login_password_layout).error = resources.getString(R.string.login_err_no_password)
                return false
            }
        }

        return true
    }

    /**
     * Turning error display off on both layouts clears earlier messages before validate runs
     * again.
     */
    private fun resetErrors() {
        requireView().findViewById<TextInputLayout>(R.id.login_username_layout).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.login_password_layout).isErrorEnabled = false
    }

    private fun showDisclaimer() {
        // The popup is shown in the activity's fragment manager under the tag "disclaimer".
        DisclaimerPopup().show(requireActivity().supportFragmentManager, "disclaimer")
    }

    /**
     * The system insets are kept and 24 dp is added on the left and right only. For example, a
     * left inset of 0 becomes 24 dp of left padding.
     */
    override fun applyWindowInsets(insets: Rect) {
        val padding = dp(24)
        view?.setPadding(insets.left + padding, insets.top, insets.right + padding, insets.bottom)
    }

    override fun getPreferredTransition(): PageFadeTransition {
        return PageFadeTransition()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
