package com.evririo.projects.login

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.evririo.projects.AppTest
import com.evririo.projects.BaseActivity
import com.evririo.projects.page.login.PasswordLoginPage
import com.evririo.projects.vanoord.R
import com.evririo.projects.view.NestedWebView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Shadows.shadowOf

/** The login pages' tests: what a user taps and reads, and what a person edits in the stub's data. */
abstract class LoginAppTest : AppTest() {
    private val connectivity get() = host.application().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val network by lazy { connectivity.activeNetworkInfo }

    /** Starts the app and opens the login page from the drawer, as a new user does. */
    protected fun openLogin() {
        launch()
        await { shows("Harbour East") }
        tapDrawer(R.id.menu_login)
        await { shows(string(R.string.action_disclaimer)) }
    }

    /** Starts the app and shows the password page, as the drawer and the forced login do when the login type is PASSWORD. */
    protected fun openPasswordLogin() {
        launch()
        await { shows("Harbour East") }
        (host.top() as BaseActivity).run { forceNextPageChange(); showPage(PasswordLoginPage()) }
        await { shows(string(R.string.action_forgot_password)) }
        host.settle(500)
    }

    protected fun string(id: Int, vararg args: Any): String = host.application().getString(id, *args)

    /** Taps an item of the drawer of the activity on top. */
    protected fun tapDrawer(id: Int) = view<NavigationView>(R.id.drawer_nav_view).menu.performIdentifierAction(id, 0)

    protected fun drawerTitle() = view<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_login).title.toString()

    protected fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    protected fun tap(id: Int) = view<View>(id).performClick()

    protected fun fieldError(id: Int) = view<TextInputLayout>(id).error?.toString()

    /** The message of the dialog that shows, after which the user taps [button]. */
    protected fun answerDialog(button: Int = AlertDialog.BUTTON_POSITIVE): String {
        await { host.dialog() is AlertDialog }
        val dialog = host.dialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(button).performClick()
        host.settle(200)
        return message
    }

    protected fun setOnline(online: Boolean) {
        val connected = network
        shadowOf(connectivity).setActiveNetworkInfo(if (online) connected else null)
    }

    /** A person approves the waiting e-mail user in the stub's data. */
    protected fun approveWillem() = edit("users.json", "\"allowed\": false", "\"allowed\": true")

    protected fun edit(file: String, old: String, new: String) =
        data.resolve(file).toFile().run { writeText(readText().replace(old, new)) }

    /** Taps the division that the list shows with [id]. */
    protected fun tapDivision(id: Int) = find(host.top().window.decorView) { it.tag == id }!!.performClick()

    /** Taps the page's Disclaimer and reads the text that its sheet loads. */
    protected fun disclaimer(): String {
        tap(R.id.login_button_disclaimer)
        await { host.dialog() is BottomSheetDialog }
        val web = find(host.dialog()!!.window!!.decorView) { it is NestedWebView } as NestedWebView
        return shadowOf(web).lastLoadData.data.also { host.dialog()!!.dismiss() }
    }

    protected fun shows(text: String) = host.texts().contains(text)

    protected fun showsPage(page: Class<*>) =
        (host.top() as FragmentActivity).supportFragmentManager.fragments.any { page.isInstance(it) && it.isVisible }
}
