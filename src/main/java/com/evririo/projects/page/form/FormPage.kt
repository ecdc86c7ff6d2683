/*
 * Shows a form described by JSON inside a WebView and sends the user's answers to a server. The
 * HTML page is built from asset templates, theme colors and a file list, and once the page has
 * loaded the form's "data" array goes to the script's Form.init. The page calls back through
 * "shell:" links whose host names an action and an argument: pick or remove a photo, send, or
 * report missing fields. Chosen photos are kept as URIs, shown as small previews, and encoded at
 * full size only when the form is sent. A successful send raises a per-page count that the
 * companion object stores in a file; when the count reaches the form's limit, the form is
 * disabled.
 */
package com.evririo.projects.page.form

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.content.res.Resources

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.evririo.kutils.extention.scaledDown
import com.evririo.kutils.extention.toHexColor
import com.evririo.kutils.extention.hasNetworkConnection
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.img.BitmapLoader
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.kutils.view.LinkingWebViewClient
import com.evririo.projects.ProjectApp
import com.evririo.projects.R
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.downloader.FileListItem
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.hasView
import com.evririo.projects.util.ImageSelectorDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset

import kotlin.math.max

import org.json.JSONObject

class FormPage : BasePage() {
    /**
     * Set once the WebView has finished loading and run Form.init. Until then, insets are only
     * stored in padding, because the page body does not exist yet.
     */
    private var initialised = false
    /**
     * Maps a photo field id from the page to the chosen image URI. The selector adds entries,
     * deletephoto removes them, and sendFilledForm reads them.
     */
    private val imageMap = HashMap<String, Uri>()
    /**
     * Latest window insets in device pixels, converted to CSS px in updatePagePadding.
     */
    private val padding = Rect()

    /**
     * Never below 1. A missing response_limit_amount means Int.MAX_VALUE, and 0 or a negative
     * amount is raised to 1.
     */
    private val submissionLimit
        get() = max(1, data.getInt("response_limit_amount") ?: Int.MAX_VALUE)

    /**
     * Evaluated on each access, so it reflects increments made after a successful send.
     */
    private val submissionLimitReached
        get() = SubmissionCounter.getSubmissionCount(pageId) >= submissionLimit

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A form_uri argument is read through the content resolver. A form_asset argument is read
        // after it and, if it loads, replaces it. Failures are only logged and leave data
        // unchanged.
        arguments?.getString("form_uri")?.also { path ->
            val uri = Uri.parse(path)
            try {
                data = KJsonObject(requireContext().contentResolver.openInputStream(uri)!!)
            } catch (e: Exception) {
                Log.e(FormPage::class.java.simpleName, "Failed to read form from path $path", e)
            }
        }
        arguments?.getString("form_asset")?.also { fileName ->
            try {
                data = KJsonObject(requireContext().assets.open(fileName))
            } catch (e: Exception) {
                Log.e(FormPage::class.java.simpleName, "Failed to read form from assets path $fileName", e)
            }
        }
    }

    override val pageId: Int
        get() = when (data.optInt("menu_id", 0)) {
            0 -> R.id.menu_feedback
            else -> super.pageId
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_form, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The form is built already disabled when the limit is reached, and the user is also told
        // why.
        resetForm(submissionLimitReached)

        if (submissionLimitReached) {
            activity?.apply {
                alert(
                    getString(R.string.form_submissions_reached_title),
                    getString(R.string.form_submissions_reached)
                )
            }
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun resetForm(submissionLimitReached: Boolean) {
        val assets = requireContext().assets
        val htmlTemplate = assets.open("html/base.html").bufferedReader().use { it.readText() }
        val styleTemplate = assets.open("html/content.style.css").bufferedReader().use { it.readText() }
        var jsTemplate = assets.open("html/form.ui.js").bufferedReader().use { it.readText() }
        // The file list is prepended as a global filelist variable, so it exists before any of the
        // form script runs.
        jsTemplate = "var filelist = ${getFilesDict()}; $jsTemplate"

        var style = ""
        // Extra stylesheets named here are appended after the base style; empty names are skipped.
        for (file in arrayOf("")) {
            if (file.isNotEmpty()) {
                style += assets.open(file).bufferedReader().readText()
            }
        }
        style = styleTemplate + style

        val primary = ContextCompat.getColor(requireContext(), R.color.colorPrimary).toHexColor()
        val secondary = ContextCompat.getColor(requireContext(), R.color.colorAccent).toHexColor()

        // The placeholder names --color-primary and --color-secondary in the stylesheet are
        // replaced as plain text with the app's hex colors.
        val html = htmlTemplate
            .replace("<!-- CSS -->", style
                .replace("--color-primary", primary)
                .replace("--color-secondary", secondary)
            )
            .replace("<!-- JS -->", jsTemplate)

        // The field array as JSON text, pasted directly into the script call as a JavaScript
        // literal.
        val jsInitString = data.getArray("data").toString()

        view!!.findViewById<WebView>(R.id.form_webview).apply {
            webViewClient = object : LinkingWebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // Runs after each page load. After this, applyWindowInsets may push padding
                    // itself. Stored insets are applied here only if the fragment still has a
                    // view.
                    view.loadUrl("javascript:Form.init($jsInitString, $submissionLimitReached);")
                    initialised = true
                    if (this@FormPage.view != null) {
                        updatePagePadding()
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Links the base client does not handle go to handleUrlLink. The String
                    // overload serves platform versions that do not call the request overload.
                    if (!super.shouldOverrideUrlLoading(view, url)) return handleUrlLink(Uri.parse(url))
                    return true
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    if (!super.shouldOverrideUrlLoading(view, req)) return handleUrlLink(req.url)
                    return true
                }

                private fun handleUrlLink(url: Uri): Boolean {
                    // Consumes every URL, so the WebView never navigates away; only the shell
                    // scheme acts. For example, the host selectphoto-_____-3 splits into
                    // (selectphoto, 3), and a host without the separator gets an empty argument.
                    when (url.scheme) {
                        "shell" -> {
                            val component = (url.host?.split("-_____-") ?: listOf("none")).let {
                                Pair(it[0], it.getOrNull(1) ?: "")
                            }

                            when (component.first) {
                                "selectphoto" -> openPhotoSelector(component.second)
                                "deletephoto" -> imageMap.remove(component.second)
                                "send" -> sendFilledForm(component.second)
                                "invalid" -> requireActivity().alert("", getString(R.string.form_fields_required))
                                else -> Log.e(javaClass.simpleName, "Unknown Shell action: ${component.first}")
                            }
                        }
                    }
                    return true
                }
            }
            // JavaScript must be on for Form.init and the other javascript: calls. The base URL
            // under the content directory lets relative references in the page resolve to local
            // files.
            settings.javaScriptEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            loadDataWithBaseURL("file://${ProjectApp.contentDir}/", html, "text/html", "utf-8", null)
        }
    }

    override fun onShow() {
        super.onShow()
        // Each time the page is shown, the form is enabled or disabled to match the current count.
        requireView().findViewById<WebView>(R.id.form_webview).loadUrl("javascript:Form.disable($submissionLimitReached);")
    }


    override fun applyWindowInsets(insets: Rect) {
        // Insets can arrive before the page loads; they are kept and applied from onPageFinished.
        padding.set(insets)
        if (initialised) {
            updatePagePadding()
        }
    }

    private fun updatePagePadding() {
        // Pixel insets are divided by the system density to give CSS px, then 24 px is added. For
        // example, a 96 px top inset at density 3 gives 24 + 32 = 56px.
        val density = Resources.getSystem().displayMetrics.density
        val insets = Rect(
            (8 * 3 + (padding.left / density).toInt()),
            (8 * 3 + (padding.top / density).toInt()),
            (8 * 3 + (padding.right / density).toInt()),
            (8 * 3 + (padding.bottom / density).toInt())
        )
        // The trailing void 0 makes the javascript: URL evaluate to undefined, so the WebView
        // keeps the current document instead of showing the result.
        view!!.findViewById<WebView>(R.id.form_webview).loadUrl("javascript:document.body.style.padding = \"${insets.top}px ${insets.right}px ${insets.bottom}px ${insets.left}px\"; void 0")
    }

    private fun getFilesDict(): String {
        // Builds a JSON object that maps each listed file's local path to its remote address,
        // using the current division's content folder. A missing filelist.txt gives {}.
        val contentDir = File(ProjectApp.contentDir, Divisions.currentContent.divisionId.toString())
        val filelist = File(contentDir, "filelist.txt")

        return readFileList(filelist).associate {
            Pair(it.path, "https://portal.example/${it.url}")
        }.let {
            JSONObject(it).toString()
        }
    }

    private fun readFileList(file: File): List<FileListItem> {
        if (!file.isFile) return emptyList()
        return KJsonArray(file.readText()).objects().map { FileListItem(it.toOrgJson()) }
    }

    private fun openPhotoSelector(photoId: String) {
        val dialog = ImageSelectorDialog()
        dialog.setListener(1, object : ImageSelectorDialog.OnImageSelectedListener {
            override fun onImageSelected(code: Int, uri: Uri) {
                // The URI is stored before decoding, so it is kept even if the preview cannot be
                // made.
                imageMap[photoId] = uri
                // The preview is a center-cropped 455x256 JPEG at quality 90, passed to the page
                // as base64.
                val result = BitmapLoader.centerCropped(requireContext(), uri, 455, 256)
                if (result != null) {
                    val stream = ByteArrayOutputStream(result.byteCount)
                    result.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    val base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)

                    view!!.findViewById<WebView>(R.id.form_webview).loadUrl("javascript:Form.setPhoto($photoId, '$base64', 'jpeg');")
                }
            }
        })
        dialog.show(requireActivity().supportFragmentManager, "image_picker_dialog")
    }

    private fun sendFilledForm(base64jsonArray: String) {
        if (!requireContext().hasNetworkConnection()) {
            requireActivity().alert("", getString(R.string.err_no_connection))
            return
        }

        val formData: KJsonArray
        try {
            // The argument is base64 of the UTF-8 JSON answers the page put in the shell link.
            formData = KJsonArray(String(Base64.decode(base64jsonArray, Base64.DEFAULT), Charset.forName("UTF-8")))
        } catch (e: Exception) {
            Log.e(FormPage::class.java.simpleName, "Unable to parse json from form data", e)
            requireActivity().alert("", getString(R.string.err_unknown))
            return
        }

        // Each stored photo replaces the answer of the field with the same id with a base64 JPEG
        // no larger than 1440 px. Photos with no matching field are skipped, and a failed decode
        // leaves that answer as the page sent it.
        imageMap.entries.forEach { (id, uri) ->
            val item = formData.objects().find { it.getString("id") == id } ?: return@forEach
            try {
                val result = BitmapLoader.sampled(requireContext(), uri, 1440, 1440)?.scaledDown(1440) ?: throw NullPointerException()
                val stream = ByteArrayOutputStream(131072)
                result.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                val base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
                item.set("answer", base64)
            } catch (e: Exception) {
                Log.e(FormPage::class.java.simpleName, "Error decoding image", e)
            }
        }

        val payload = KJsonObject(
                "menu_id" to data.optInt("menu_id", 0),
                "data" to formData,
                "app" to AppData.appId,
                "os" to "ANDROID",
                "os_version" to Build.VERSION.RELEASE,
                "version" to AppData.appVersion,
                "devicetype" to AppData.deviceType,
                "language" to AppData.userLanguage
        )

        // The dialog cannot be cancelled, so it blocks further input until either request callback
        // dismisses it.
        val loadingDialog = ProgressDialog(context)
        loadingDialog.setCancelable(false)
        loadingDialog.setCanceledOnTouchOutside(false)
        loadingDialog.show()

        // Feedback forms (menu_id 0) go to the support gateway, and all other forms go to the
        // results gateway.
        val url = if (data.optInt("menu_id",0) == 0) "https://portal.example/gateway/support.php" else "https://portal.example/gateway/post_results.php"
        HttpRequest(url, mapOf(
                "json" to payload.toString()
        ), connectTimeout = 10000, readTimeout = 10000, onError = { e ->
            Log.e(javaClass.simpleName, "Failed to submit form", e)
            loadingDialog.dismiss()
            // The page may have been left while the request ran: then no message shows.
            activity?.run { alert("", getString(R.string.err_server_connection)) }
        }) { response ->
            loadingDialog.dismiss()
            // Only a code of ok, in any letter case, counts as success. The count then rises, and
            // if the view still exists the form is rebuilt disabled.
            if (KJsonObject(response).optString("code").equals("ok", true)) {
                activity?.run { alert("", getString(R.string.form_sent)) }
                SubmissionCounter.incrementSubmissionCount(pageId)
                if (hasView) resetForm(true)
            } else {
                Log.e(javaClass.simpleName, "Form send response not OK: $response")
                activity?.run { alert("", getString(R.string.err_server_connection)) }
            }
        }.execute()
    }

    // Shows a simple message dialog unless the activity is finishing or destroyed
    private fun Activity.alert(title: String, message: String) {
        if (!isFinishing && !isDestroyed) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Keeps per-page submission counts in a JSON file keyed by the page id as text. The file is
     * read once, lazily, and rewritten in full after each increment.
     */
    companion object SubmissionCounter {
        private val submissionsFile = AppData.getFile("form_submission_counts.json")

        private val submissionsJson by lazy {
            try {
                // A missing or unreadable file makes every count start at zero.
                KJsonObject(submissionsFile.readText())
            } catch (e: Exception) {
                KJsonObject()
            }
        }

        private fun incrementSubmissionCount(pageId: Int) {
            val updated = submissionsJson.optInt(pageId.toString(), 0) + 1
            submissionsJson[pageId.toString()] = updated
            submissionsFile.writeText(submissionsJson.toString())
        }

        private fun getSubmissionCount(pageId: Int): Int {
            return submissionsJson.optInt(pageId.toString(), 0)
        }
    }
}
