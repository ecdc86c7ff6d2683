/*
 * Registers the device's Firebase messaging token with a remote notify server. The one-argument
 * notifyServerAsync fetches the current token and hands it to the two-argument overload, which
 * makes sure the notification channel exists, checks that Firebase is initialized and then queues
 * a background task. That task posts the token, user id and device details through sendToServer,
 * reads the JSON reply and, on an "OK" status, stores the user id and token in the "FirebaseID"
 * preferences, or clears that preferences file otherwise.
 */
package com.evririo.projects.firebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.evririo.projects.data.AppData;
import com.evririo.projects.vanoord.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register the token at the notify server.
 */
public class FirebaseTokenRegistration {

    private static String getUserId(Context context) {
        return String.valueOf(AppData.INSTANCE.getUserId());
    }

    /**
     * Determine if we should send the token to the server.
     *
     * @param context context of app
     * @return true if token should be sent
     */
    private static boolean shouldRegisterToken(Context context) {
        // Returns true for every context, so the check at the registration call never stops a
        // registration.
        return true;
    }

    /**
     * Notify the notify server about the current device token.
     * <p>
     * Fetches the current firebase token first, then sends it to the server.
     *
     * @param context context of the app
     */
    @SuppressLint("StaticFieldLeak")
    public static void notifyServerAsync(final Context context) {
        // The FirebaseInstanceId call below needs an initialized default app, so the method stops
        // here without one.
        if (FirebaseApp.getApps(context).isEmpty()) {
            Log.w("FirebaseID", "Default FirebaseApp is not initialized in this process " + context.getPackageName() + ".");
            // Should not send token before firebase has been initialized
            return;
        }
        // The token lookup is asynchronous; the listener runs later, after this method has
        // returned.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On a failed lookup nothing is sent and the stored preferences are left
                        // as they were.
                        if (!task.isSuccessful()) {
                            Log.e("FirebaseID", "Firebase getInstanceId() not successful!", task.getException());
                            // Firebase failed to fetch the instance ID.
                            return;
                        }

                        InstanceIdResult result = task.getResult();
                        if (result == null) {
                            return;
                        }
                        // Passes the fetched token to the overload below, which does the network
                        // work.
                        notifyServerAsync(context, result.getToken());
                    }
                });
    }

    /**
     * Notify the notify server about the device token.
     *
     * @param context application context
     * @param token   token to be sent
     */
    public static void notifyServerAsync(final Context context, final String token) {
        // Runs before the checks below, so on API 26+ the "push_notification" channel exists even
        // when no registration is sent.
        AsFirebaseMessagingService.createNotificationChannels(context);
        if (FirebaseApp.getApps(context).isEmpty()) {
            Log.e("FirebaseID", "Firebase not initialized");
            return;
        }
        if (!shouldRegisterToken(context)) {
            Log.e("FirebaseID", "Not logged in. Not sending token without user info");
            return;
        }

        if (token == null) {
            Log.e("FirebaseID", "No Token to register. Waiting on firebase backend?");
            return;
        }

        // The serial executor runs registrations one at a time in the order they were queued, and
        // keeps the network call off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Store registered user/token
                SharedPreferences sharedPreference = getSharedPreference(context);
                String userId = getUserId(context);
                // sendToServer returns "" on any network or HTTP failure; new JSONObject("") then
                // throws, so that case ends in the catch below with the preferences untouched.
                String response = sendToServer(context, "register", token, userId);
                boolean isTokenRegistered;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A reply without a "status" key gives "" from optString and counts as not
                    // registered; "ok" in any letter case counts as registered.
                    isTokenRegistered = responseJson.optString("status").equalsIgnoreCase("OK");
                } catch (JSONException e) {
                    // Server error
                    Log.e("FirebaseID", "Failed to read server response: '" + response + "'");
                    return null;
                }
                if (isTokenRegistered) {
                    // apply() writes asynchronously; the stored token and user id record what the
                    // server last accepted.
                    sharedPreference.edit()
                            // Store userId for logout / relogin with token
                            .putString("RegisteredUserId", userId)
                            // Store token to know if server is updated.
                            .putString("LastTokenSent", token).apply();
                    Log.i("FirebaseID", "Sent token to server: success");
                } else {
                    // Clears the whole "FirebaseID" preferences file, removing any user id and
                    // token stored by an earlier success.
                    sharedPreference.edit().clear().apply();

                    Log.e("FirebaseID", "Sent token to server: failure. " + response);
                }
                return null;
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Posts one request and returns the response body as a single string, or "" if anything fails.
     */
    private static String sendToServer(Context context, String action, String token, String userId) {
        HttpURLConnection con = null;
        Writer output = null;
        BufferedReader reader = null;

        String appId = context.getString(R.string.app_id);
        // The device id comes from Firebase's instance id and is sent alongside the token.
        String deviceId = FirebaseInstanceId.getInstance().getId();
        try {
            // Create JSON data object
            JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("app", appId);
            json.put("user_id", userId);
            json.put("deviceToken", token);
            json.put("device_id", deviceId);
            json.put("enviroment", "Production");
            json.put("os", "ANDROID");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("language", Locale.getDefault().getLanguage());

            URL url = new URL("https://notify.example/gateway/register.php");
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The body is the text "json=" followed by the JSON object, sent as UTF-8.
            output = new OutputStreamWriter(con.getOutputStream(), Charset.forName("UTF-8"));
            output.write("json=");
            output.write(json.toString());
            output.close();

            int responseCode = con.getResponseCode();
            // Any status outside 200 to 299, for example 404 or 500, is raised as an IOException
            // and handled by the catch below.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP not OK exception. code " + responseCode + ": " + con.getResponseMessage());
            }

            InputStream inputStream = con.getInputStream();
            StringBuilder responseBuilder = new StringBuilder();
            // No charset is given here, so the reply is decoded with the platform default.
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String s;
            // readLine drops line breaks, so a reply split over several lines is joined without
            // separators.
            while ((s = reader.readLine()) != null) {
                responseBuilder.append(s);
            }
            return responseBuilder.toString();
        } catch (IOException | JSONException e) {
            // Errors are only logged; control falls through to the "" return at the end.
            Log.e("FirebaseID", "Error while notifying notify server", e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
            // output was already closed after writing on the success path; this covers the case
            // where writing threw before that.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only after an exception, giving the caller the empty reply it treats as a failed
        // registration.
        return "";

    }

    /**
     * Used to read/store data related to tokens.
     *
     * @param context application context
     * @return Shared preference storage
     */
    public static SharedPreferences getSharedPreference(Context context) {
        // One private preferences file named "FirebaseID" holds the registration state read and
        // written by the task above.
        return context.getSharedPreferences("FirebaseID", Context.MODE_PRIVATE);
    }
}
