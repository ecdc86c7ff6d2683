/*
 * Handles runtime permission requests for one activity. A caller passes an array of permissions
 * and two callbacks. If every permission is already held, onGranted runs at once. Otherwise the
 * request is stored under a new request code and sent to the system, sometimes after a rationale
 * dialog that cannot be cancelled. The activity must then pass its onRequestPermissionsResult
 * here, which looks up the code, removes it, checks the permissions against the manifest and calls
 * onGranted or onDenied. Pending requests live only in this instance's map.
 */
package com.evririo.kutils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.util.SparseArray
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

@SuppressLint("NewApi")
class PermissionHelper(private val activity: Activity) {
    /**
     * Read from the package info on first use, which happens when a result with grants arrives.
     */
    private val manifestPermissions by lazy { findManifestPermissions() }
    /**
     * Pending requests keyed by request code; an entry is added just before the system call and
     * removed when its result comes back.
     */
    private val map = SparseArray<PermissionRequest>()
    /**
     * Next code to hand out, starting at 1 and rising by one per system request, so this instance
     * never reuses a code.
     */
    private var requestCode = 1

    @SuppressLint("NewApi")
    fun request(permissions: Array<String>, rationale: String, onDenied: (List<String>) -> Unit,
                onGranted: () -> Unit) {
        // Only permissions not yet granted are collected here; they decide whether a rationale is
        // due, but the system request still gets the full array.
        val missingPermissions = mutableListOf<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
                missingPermissions += permission
            }
        }
        if (missingPermissions.isEmpty()) {
            onGranted()
            return
        }

        val request = PermissionRequest(permissions, rationale, onDenied, onGranted)
        // The rationale shows only if the system asks for it for at least one missing permission
        // and the text is not blank; a blank rationale always goes straight to the system dialog.
        if (shouldShowRationale(missingPermissions) && rationale.isNotBlank()) {
            showRationaleDialog(request)
        } else {
            doPermissionRequest(request)
        }
    }

    /**
     * Should be called from Activity.onRequestPermissionsResult(). It checks if
     * the result completes any of the previous permission requests. When so, it invokes
     * the callback specified in the corresponding request call.
     * @return false if no request is pending for the given code, otherwise true
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                   grantResults: IntArray): Boolean {
        // The entry is removed before any check that might throw, so each code completes at most
        // once.
        val request = this.map[requestCode]
        this.map.remove(requestCode)
        if (request == null) {
            Log.e(PermissionHelper::class.java.simpleName,
                "No permission request for code $requestCode")
            return false
        }
        // An empty result, which Android gives when the request was interrupted, ends the request
        // without calling either callback.
        if (grantResults.isEmpty()) {
            return true
        }

        // check that each permission was actually requested in the manifest
        val missing = permissions.filterNot { it in this.manifestPermissions }
        if (missing.isNotEmpty()) {
            throwMissingPermissions(missing)
        }

        val denied = mutableListOf<String>()
        // grantResults is indexed in step with permissions; for example, permissions [A, B] with
        // results [GRANTED, DENIED] give denied = [B].
        for (i in permissions.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied += permissions[i]
            }
        }
        if (denied.isEmpty()) {
            request.onGranted()
        } else {
            request.onDenied(denied)
        }
        return true
    }

    private fun doPermissionRequest(request: PermissionRequest) {
        // add it to the list of pending requests, then ask for permission
        this.map.put(this.requestCode, request)
        // This must follow the put, because the result comes back under this same code.
        ActivityCompat.requestPermissions(this.activity, request.permissions, this.requestCode)
        this.requestCode++
    }

    private class PermissionRequest(
        val permissions: Array<String>,
        val rationale: String,
        val onDenied: (List<String>) -> Unit,
        val onGranted: () -> Unit
    )

    private fun shouldShowRationale(permissions: List<String>): Boolean {
        return permissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(this.activity, it)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showRationaleDialog(request: PermissionRequest) {
        // The dialog has a blank title and shows the first permission's icon above the rationale
        // text.
        val builder =
            AlertDialog.Builder(this.activity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setTitle(" ")
        builder.setIcon(getPermissionDrawable(request.permissions[0]))
        builder.setMessage(request.rationale)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> doPermissionRequest(request) }
        val dialog = builder.create()
        // Neither the back key nor an outside touch dismisses it, so OK is the only way on to the
        // system request.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getPermissionDrawable(permission: String): Drawable? {
        val pm = activity.packageManager
        // A permission unknown to the package manager gives no icon, and one without a known
        // group only its own.
        val permissionInfo = try { pm.getPermissionInfo(permission, 0) } catch (e: PackageManager.NameNotFoundException) { return null }
        val groupInfo = try { permissionInfo.group?.let { pm.getPermissionGroupInfo(it, 0) } } catch (e: PackageManager.NameNotFoundException) { null }
        val drawable = when {
            // A group icon wins over the permission's own; an icon id of 0 means none is set.
            groupInfo != null && groupInfo.icon != 0 -> groupInfo.loadIcon(pm)
            permissionInfo.icon != 0 -> permissionInfo.loadIcon(pm)
            else -> null
        }
        drawable?.setTint(getAndroidAccentColor())
        return drawable
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getAndroidAccentColor(): Int {
        // Resolves colorAccent from the Material Light style through the activity theme; if the
        // attribute is missing, 0 is returned.
        val attrs = this.activity.theme.obtainStyledAttributes(
            android.R.style.Theme_Material_Light,
            intArrayOf(android.R.attr.colorAccent)
        )
        val color: Int = attrs.getColor(0, 0)
        // The TypedArray must be recycled after it is read.
        attrs.recycle()
        return color
    }

    private fun findManifestPermissions(): List<String> {
        val packageInfo = this.activity.packageManager
            .getPackageInfo(this.activity.packageName, PackageManager.GET_PERMISSIONS)
        // A package that requests no permissions gives null here, which becomes an empty list, so
        // any later result fails the manifest check.
        return packageInfo.requestedPermissions?.toList() ?: listOf()
    }

    private fun throwMissingPermissions(missing: List<String>): Nothing {
        // For example, [A, B] gives "Permissions A and B are not listed in the manifest."
        val message = if (missing.size == 1) {
            "Permission ${missing[0]} is not listed in the manifest"
        } else {
            "Permissions ${missing.joinToString(" and ")} are not listed in the manifest."
        }
        throw IllegalStateException(message)
    }
}
