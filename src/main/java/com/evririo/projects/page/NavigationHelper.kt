/*
 * Opens screens and outside apps for the app's content. PDFs go to a viewer app, remote paths as
 * plain URLs and local files as FileProvider content URIs, with a Play Store prompt when no viewer
 * exists. Videos open in VideoActivity. Content items open in place inside the current
 * ProjectActivity when they belong to the selected division, otherwise in a new DivisionActivity.
 * Files can also be downloaded to the cache and offered through a share chooser. Paths are first
 * resolved with AppData.getFilePath, and most launches use the slide animation from
 * defaultActivityAnimation.
 */
package com.evririo.projects.page

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.evririo.kutils.http.HttpRequest
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.projects.DivisionActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.VideoActivity
import com.evririo.projects.data.AppData
import com.evririo.projects.data.ContentItem
import com.evririo.projects.data.Divisions
import com.evririo.projects.vanoord.R
import java.io.File

object NavigationHelper {
    fun openPdf(context: Context, path: String) {
        if (path.isBlank()) return

        val filePath = AppData.getFilePath(path)

        val uri = try {
            // Any path starting with "http", including https, is used as is. Other paths are
            // wrapped in a content URI whose authority is the package name, so the manifest must
            // declare a FileProvider with that authority covering the file.
            if (filePath.startsWith("http"))
                Uri.parse(filePath)
            else
                FileProvider.getUriForFile(
                        context,
                        context.packageName,
                        File(filePath)
                )
        } catch (e: IllegalArgumentException) {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured roots. The failure is only logged, and the user sees nothing.
            Log.e(this::class.java.simpleName, "Failed to open pdf", e)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        // Without this grant, the viewer app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // A null result means no installed app handles PDFs, so the user is offered a viewer from
        // the Play Store instead.
        if (intent.resolveActivity(context.packageManager) != null)
            context.startActivity(intent, context.defaultActivityAnimation())
        else
            showNoPdfReaderDialog(context)
    }

    fun openContentItem(context: Context, item: ContentItem) {
        // The current screen is reused only when it is a ProjectActivity and the item is in the
        // selected division. Any other case launches DivisionActivity.
        if (context is ProjectActivity && item.divisionId == Divisions.selectedDivision)
            context.openContentItem(item.contentId)
        else
            context.startActivity(
                DivisionActivity.getLaunchIntent(context, item),
                context.defaultActivityAnimation()
            )
    }

    private fun showNoPdfReaderDialog(context: Context) {
        // The first value fills the dialog message, and the second is the package id passed to
        // openPlayStore.
        val viewer = "Google PDF Viewer" to "com.google.android.apps.pdfviewer"

        AlertDialog.Builder(context).setMessage(context.getString(R.string.no_pdf_reader_body, viewer.first))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.market) { _, _ ->
                openPlayStore(context, viewer.second)
            }.show()
    }

    fun openVideo(context: Context, json: KJsonObject) {
        // Only type "external" reads "link". Every other type, including a missing one, reads
        // "file".
        val linkKey = if (json["type"] == "external") "link" else "file"
        openVideo(context, json.optString(linkKey))
    }

    fun openVideo(context: Context, uri: String) {
        if (uri.isBlank())
            return
        context.startActivity(
            Intent(context, VideoActivity::class.java).setData(Uri.parse(AppData.getFilePath(uri))),
            context.defaultActivityAnimation()
        )
    }

    fun openPlayStore(context: Context, packageName: String) {
        // setPackage targets the Play Store app directly. If it is missing,
        // ActivityNotFoundException triggers the web fallback below.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=$packageName"))
                    .setPackage("com.android.vending").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    fun downloadAndShareFile(context: Context, intent: Intent, uri: Uri, fileName: String) {
        // The file lives under cache/shared, so the FileProvider paths must include that folder
        // for getUriForFile below.
        val tempFile = context.cacheDir.resolve("shared/$fileName")
        HttpRequest(uri.toString(), outputFile = tempFile) {
            val sharedUri = FileProvider.getUriForFile(
                context, context.packageName, tempFile
            )
            // The caller supplies the intent's action and type, and only the stream extra is added
            // here.
            intent.putExtra(Intent.EXTRA_STREAM, sharedUri)
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)))
        }.execute()
    }
}

fun Context.defaultActivityAnimation(): Bundle? {
    // The options bundle, when passed to startActivity, gives the new screen a slide-in from the
    // right and the old one a slide-out to the left.
    return ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle()
}
