/*
 * Wraps the login backend: email login, polling for approval of that login, password login and
 * password reset. Each call builds a JSON payload of the request fields plus app and device fields
 * from AppData, sends it form-encoded through HttpRequest, and reports back through an onResult
 * callback. A missing network connection ends each call before any request is built. Email login
 * stores the returned key and sets AppData.isWaiting. startWaitingPollingTask then queries with
 * that key until the server allows or refuses it. On approval, as in password login, it calls
 * AppData.onLogin, notifies the server of the Firebase token, updates division meta and records a
 * "login" statistic.
 */
package com.evririo.projects.util

import android.os.Build
import android.util.Log
import com.evririo.kutils.extention.hasNetworkConnection
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optBoolean
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.ProjectApp
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.firebase.FirebaseTokenRegistration
import com.evririo.projects.vanoord.R
import java.util.Timer
import kotlin.concurrent.timer
import org.json.JSONException

object LoginUtils {
    fun doEmailLogin(name: String, email: String, onResult: (success: Boolean, data: String) -> Unit) {
        val app = ProjectApp.INSTANCE
        // Without a connection, onResult is called directly inside this call with the
        // no-connection message, and no request is created.
        if (!app.hasNetworkConnection()) {
            onResult(false, app.getString(R.string.err_no_connection))
            return
        }
        val json = KJsonObject(
                "name" to name,
                "email" to email,
                "app" to AppData.appId,
                "os" to "ANDROID",
                "os_version" to Build.VERSION.RELEASE,
                "version" to AppData.appVersion,
                "devicetype" to AppData.deviceType,
                "language" to AppData.userLanguage,
                "deviceid" to AppData.deviceId
        )
        // The whole payload travels as one form field named json holding the serialized object,
        // which is why the header declares a form-urlencoded body.
        val params = mapOf("json" to json.toString())
        val request = HttpRequest("https://login-service.example/gateway/getuser.php", params,
                headerParams = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                onError = {
                    Log.e(LoginUtils::class.java.simpleName, "Failed to login", it)
                    onResult(false, app.getString(R.string.err_server_connection))
                },
                onSuccess = {
                    val d = KJsonObject(it)
                    if (!d.optBoolean("email_valid")) {
                        // An email the server does not accept is reported with its own message,
                        // before the code or key are looked at.
                        onResult(false, app.getString(R.string.login_not_allowed_email))
                    } else {
                        val loginCode = d.optString("key")
                        // Success needs an exact, case-sensitive "OK" code and a non-empty key.
                        // Anything else is logged with a few fields of the response and shown as a
                        // server connection error.
                        if (d.optString("code") == "OK" && loginCode.isNotEmpty()) {
                            // The key stored here is what the caller passes to
                            // startWaitingPollingTask. userId stays 0 and isWaiting stays true
                            // until a polling tick sees approval.
                            AppData.key = loginCode
                            AppData.userId = 0
                            AppData.name = name
                            AppData.email = email
                            AppData.isWaiting = true
                            onResult(true, it)
                        } else {
                            Log.e(LoginUtils::class.java.simpleName, "Login email failed. Unknown error: ${d.copy(false, "code", "message", "user_allowed")}")
                            onResult(false, app.getString(R.string.err_server_connection))
                        }
                    }
                }
        )
        request.execute()
    }

    // Poll results: 1 = allowed, 2 = not allowed, 3 = server error, 4 = no connection
    fun startWaitingPollingTask(email: String, key: String, onResult: (pollResult: Int, msg: String) -> Unit): Timer {
        // Runs on a non-daemon timer thread named Login-poll-task, first after 1000 ms and then
        // 4000 ms after each previous run. The timer never cancels itself, so onResult keeps
        // firing each tick until the caller cancels the returned Timer, typically once result 1 or
        // 2 arrives.
        val timer = timer("Login-poll-task", false, 1000, 4000, {
            val app = ProjectApp.INSTANCE
            if (!app.hasNetworkConnection()) {
                onResult(4, app.getString(R.string.err_no_connection))
                // A tick without connection reports 4 and skips the request. The next tick simply
                // tries again.
                return@timer
            }
            val json = KJsonObject(
                    "key" to key,
                    "email" to email,
                    "app" to AppData.appId,
                    "os" to "ANDROID",
                    "os_version" to Build.VERSION.RELEASE,
                    "version" to AppData.appVersion,
                    "devicetype" to AppData.deviceType,
                    "language" to AppData.userLanguage,
                    "deviceid" to AppData.deviceId
            )
            val params = mapOf("json" to json.toString())
            val resultRequest = HttpRequest("https://login-service.example/gateway/getuser.php", params,
                    headerParams = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                    onError = {
                        Log.e(javaClass.simpleName, "Error while polling email status", it)
                        onResult(3, app.getString(R.string.err_server_connection))
                    },
                    onSuccess = {
                        val d = KJsonObject(it)
                        if (d.optString("code") == "OK" && d.optBoolean("key_valid")) {
                            // Only a response with code OK and a valid key reaches this branch,
                            // and allowed then decides between approval and refusal. An invalid
                            // key falls through to the server-error result 3.
                            if (d.optBoolean("allowed")) {
                                // isWaiting is cleared before AppData.onLogin runs. The post-login
                                // steps that follow are the same ones doPasswordLogin performs.
                                AppData.isWaiting = false
                                AppData.onLogin()
                                FirebaseTokenRegistration.notifyServerAsync(app)
                                Divisions.updateMetaAsync()

                                Statistics.addValue("login")

                                onResult(1, "")
                            } else {
                                onResult(2, "")
                            }
                        } else {
                            Log.e(javaClass.simpleName, "Error while polling email status: $d")
                            onResult(3, app.getString(R.string.err_server_connection))
                        }
                    }
            )
            resultRequest.execute()
        })
        return timer
    }

    /**
     * Sends the email as username together with the password to a separate login endpoint. The
     * server returns the key, user id and name directly, so no waiting or polling step follows.
     */
    fun doPasswordLogin(email: String, password: String, onResult: (success: Boolean, data: String) -> Unit) {
        val app = ProjectApp.INSTANCE
        if (!app.hasNetworkConnection()) {
            onResult(false, app.getString(R.string.err_no_connection))
            return
        }
        val json = KJsonObject(
                "username" to email,
                "password" to password,
                "app" to AppData.appId,
                "os" to "ANDROID",
                "os_version" to Build.VERSION.RELEASE,
                "version" to AppData.appVersion,
                "devicetype" to AppData.deviceType,
                "language" to AppData.userLanguage,
                "deviceid" to AppData.deviceId
        )
        val params = mapOf("json" to json.toString())
        val request = HttpRequest("https://login-service.example/gateway/login.php", params,
                headerParams = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                onError = {
                    onResult(false, app.getString(R.string.err_server_connection))
                },
                onSuccess = {
                    try {
                        val d = KJsonObject(it)
                        // The code is compared ignoring case here, unlike the exact match in email
                        // login. A JSONException while reading the body maps to the server
                        // connection error rather than to invalid credentials.
                        if (d.optString("code").equals("OK", true)) {
                            AppData.key = d.optString("key")
                            AppData.userId = d.optInt("user_id")
                            AppData.name = d.optString("name")
                            AppData.onLogin()
                            FirebaseTokenRegistration.notifyServerAsync(app)
                            Divisions.updateMetaAsync()

                            Statistics.addValue("login")

                            onResult(true, it)
                        } else {
                            onResult(false, app.getString(R.string.login_invalid_credentials))
                        }
                    } catch (e: JSONException) {
                        Log.e(LoginUtils::class.java.simpleName, "Login failed with unknown error", e)
                        onResult(false, app.getString(R.string.err_server_connection))
                    }
                }
        )
        request.execute()
    }

    /**
     * Asks the forgot endpoint to start a password reset for the email, without changing any
     * AppData state. A code of OK in any case counts as success; any other code is reported with
     * the forgot-invalid-email string.
     */
    fun doRequestPassword(email: String, onResult: (success: Boolean, data: String) -> Unit) {
        val app = ProjectApp.INSTANCE
        if (!app.hasNetworkConnection()) {
            onResult(false, app.getString(R.string.err_no_connection))
            return
        }
        val json = KJsonObject(
                "email" to email,
                "app" to AppData.appId,
                "os" to "ANDROID",
                "os_version" to Build.VERSION.RELEASE,
                "version" to AppData.appVersion,
                "devicetype" to AppData.deviceType,
                "language" to AppData.userLanguage,
                "deviceid" to AppData.deviceId
        )
        val params: Map<String,String> = mapOf("json" to json.toString())
        val request = HttpRequest("https://login-service.example/gateway/forgot.php", params,
                onError = {
                    Log.e(LoginUtils::class.java.simpleName, "Login failed with unknown error", it)
                    onResult(false, app.getString(R.string.err_server_connection))
                },
                onSuccess = {
                    try {
                        val d = KJsonObject(it)
                        if (d.optString("code").equals("OK", true)) {
                            onResult(true, it)
                        } else {
                            onResult(false, app.getString(R.string.login_forgot_invalid_email))
                        }
                    } catch (e: JSONException) {
                        Log.e(LoginUtils::class.java.simpleName, "Login failed with unknown error", e)
                        onResult(false, app.getString(R.string.err_server_connection))
                    }
                }
        )
        request.execute()
    }

}
