/*
 * Turns a free-text address into a list of GeocodeResult on a background thread, first checking a
 * shared on-disk cache and otherwise calling the geocoding web service over HTTPS. doInBackground
 * builds the request from the encoded query, reads the whole body into a JSONObject, parses it
 * with parseResult and stores a non-null list in the cache under the same query string. All tasks
 * share one static cache and one static API key, so setApiKey affects requests started after it.
 * Network and parse failures are logged and produce null instead of an exception.
 */
package com.evririo.kutils.geocode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.evririo.kutils.Hash;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeTask extends AsyncTask<Void, Void, List<GeocodeResult>>
{
    /**
     * Always the shared static instance returned by getCache.
     */
    protected final GeocodeCache cache;

    private final String packageName;
    private final String packageSignature;
    /**
     * Holds the encoded "address=..." parameter; it serves both as part of the URL and as the
     * cache key.
     */
    protected String query;

    /**
     * While this is empty, no key parameter is added to the request.
     */
    private static String googleApiKey = "";
    private static int preferredCacheSize = 1000;
    private static GeocodeCache sCache;

    /**
     * Creates the shared cache on the first call, using the cache directory of whichever context
     * arrives first; later calls ignore their context and return the same object.
     */
    public static GeocodeCache getCache(Context context)
    {
        if(sCache == null)
        {
            File file = new File(context.getCacheDir(), "geocode_cache.json");
            sCache = new GeocodeCache(file, preferredCacheSize);
        }
        return sCache;
    }

    public static void setApiKey(String newKey)
    {
        googleApiKey = newKey;
    }

    /**
     * Leaves query unset; the public constructor fills it in.
     */
    private GeocodeTask(Context context)
    {
        cache = getCache(context);
        packageName = context.getPackageName();
        packageSignature = getSignature(context);
    }

    /**
     * Uri.encode escapes the text for a URL, so "Main St 1" becomes "address=Main%20St%201".
     */
    public GeocodeTask(Context context, String query)
    {
        this(context);
        this.query = "address=" + Uri.encode(query);
    }

    /**
     * Calls prepare on the cache before reading the entry for query; a null return means nothing
     * is stored for it.
     */
    public List<GeocodeResult> getCached()
    {
        cache.prepare();
        return cache.get(query);
    }

    @Override
    protected List<GeocodeResult> doInBackground(Void... params) {
        // A cache hit returns at once and skips the network request.
        List<GeocodeResult> geocodes = getCached();
        if (geocodes != null) {
            return geocodes;
        }

        JSONObject result = null;
        HttpURLConnection connection = null;
        try
        {
            // query already carries its own parameter name, so it is appended straight after the
            // question mark.
            String url = "https://maps.googleapis.com/maps/api/geocode/json?" + query + "&region=nl";

            if(!TextUtils.isEmpty(googleApiKey))
                url = url + "&key=" + googleApiKey;

            final URL urlInstance = new URL(url);

            connection = (HttpURLConnection)urlInstance.openConnection();

            // identify the calling app and its signing certificate
            connection.setRequestProperty("X-Android-Package", packageName);
            connection.setRequestProperty("X-Android-Cert", packageSignature);
            // Both timeouts are in milliseconds: 15 seconds to read and 10 seconds to connect.
            connection.setReadTimeout(15 * 1000);
            connection.setConnectTimeout(10 * 1000);
            connection.setUseCaches(true);
            connection.connect();
            final int code = connection.getResponseCode();
            // Codes 200 through 398 continue; any other code throws, is logged by the catch below
            // and leaves result null.
            if(code < 200 || code >= 399) {
                throw new IOException("HTTP not OK: code = " + code + ": " + connection.getResponseMessage());
            }
            final InputStream responseStream = connection.getInputStream();

            final BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            final StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined without separators, which still
            // yields valid JSON text.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            result = new JSONObject(builder.toString());
        } catch(IOException | JSONException ex) {
            // Both failure kinds end here, so result stays null and the method returns geocodes,
            // which is still null at this point.
            Log.e("GeocodeTask", "Error occurred while getting locations for " + query, ex);
        } finally {
            if(connection != null)
                connection.disconnect();
        }
        if(result != null) {
            geocodes = parseResult(result);
        }
        // Only a parsed list is cached; a failed lookup is not stored and will be requested again
        // by the next task.
        if(geocodes != null) {
            cache.put(query, geocodes);
        }
        return geocodes;
    }

    /**
     * Hashes the first signing certificate with Hash.INSTANCE.sha1, or returns null if the package
     * is not found or no certificate is present.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private String getSignature(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
        }  catch (PackageManager.NameNotFoundException e) {
            Log.wtf("GeocodeTask", "Calling package does not exist", e);
            return null;
        }

        // From API 28 the certificate comes from the signing history in signingInfo; older
        // versions read the signatures array instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Signature[] signatures = packageInfo.signingInfo.getSigningCertificateHistory();
            if (signatures != null && signatures.length != 0 && signatures[0] != null) {
                return Hash.INSTANCE.sha1(signatures[0].toByteArray());
            }
        } else {
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length != 0 && signatures[0] != null) {
                return Hash.INSTANCE.sha1(signatures[0].toByteArray());
            }
        }

        return null;
    }

    /**
     * Returns null when status is anything but OK (compared ignoring case) or when a required JSON
     * part is missing; otherwise it returns one result per entry of results, in the same order.
     */
    protected List<GeocodeResult> parseResult(JSONObject rawResult) {
        try {
            if(!rawResult.getString("status").equalsIgnoreCase("OK")) {
                Log.e("GeocodeTask", "status not OK: " + rawResult);
                return null;
            }
            JSONArray resultsVec = rawResult.getJSONArray("results");
            List<GeocodeResult> results = new ArrayList<>(resultsVec.length());
            for(int i = 0; i < resultsVec.length(); i++) {
                final JSONObject obj = resultsVec.getJSONObject(i);
                final JSONArray addressComponents = obj.getJSONArray("address_components");
                // Any part that no component supplies stays an empty string.
                String streetNumber = "",
                    address = "",
                    city = "",
                    postalCode = "",
                    country = "",
                    countryCode = "";
                for(int j = 0; j < addressComponents.length(); j++) {
                    final JSONObject addressComponent = addressComponents.getJSONObject(j);
                    // Only the first entry of each component's types array is checked, and
                    // components of any other type are skipped; if two components share a type,
                    // the later one wins.
                    switch(addressComponent.getJSONArray("types").getString(0)) {
                        case "street_number": {
                            streetNumber = addressComponent.optString("long_name");
                            break;
                        }
                        case "route": {
                            address = addressComponent.optString("long_name");
                            break;
                        }
                        case "locality": {
                            city = addressComponent.optString("long_name");
                            break;
                        }
                        case "country": {
                            country = addressComponent.optString("long_name");
                            countryCode = addressComponent.optString("short_name");
                            break;
                        }
                        case "postal_code": {
                            postalCode = addressComponent.optString("long_name");
                            break;
                        }
                    }
                }
                String fullAddress = obj.optString("formatted_address");
                final JSONObject location = obj.getJSONObject("geometry").getJSONObject("location");
                // optDouble yields NaN when the value is missing, which toJson cannot store.
                final double lat = location.optDouble("lat");
                final double lng = location.optDouble("lng");

                results.add(new GeocodeResult(streetNumber, address, city, postalCode, country, countryCode, fullAddress, lat, lng));
            }

            return results;
        } catch (JSONException ex) {
            Log.e("GeocodeTask", "Failed to read geocode json", ex);
        }
        return null;
    }
}
