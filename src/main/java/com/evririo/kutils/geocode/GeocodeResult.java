/*
 * Immutable value type for one geocoded place: its address parts, the formatted full address and
 * its coordinates. toJson and fromJson use the same nine keys, so an object written by one can be
 * read back by the other, with lat and lng kept as doubles.
 */
package com.evririo.kutils.geocode;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeResult
{
    public final String streetNumber;
    public final String address;
    public final String city;
    public final String postalCode;
    public final String country;
    public final String countryCode;
    public final String fullAddress;
    public final double lng;
    public final double lat;

    /**
     * lat comes before lng here although the fields are declared in the other order, and fromJson
     * passes them by position in this order.
     */
    public GeocodeResult(String streetNumber, String address, String city, String postalCode, String country, String countryCode, String fullAddress, double lat, double lng)
    {
        this.streetNumber = streetNumber;
        this.address = address;
        this.city = city;
        this.postalCode = postalCode;
        this.country = country;
        this.countryCode = countryCode;
        this.fullAddress = fullAddress;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * A JSONException from put is caught and ignored, so an object is always returned; a failing
     * put, for example on a NaN coordinate, leaves out that key and every key after it.
     */
    JSONObject toJson()
    {
        JSONObject object = new JSONObject();

        try {
            object.put("streetNumber", streetNumber);
            object.put("address", address);
            object.put("city", city);
            object.put("postalCode", postalCode);
            object.put("country", country);
            object.put("countryCode", countryCode);
            object.put("fullAddress", fullAddress);
            object.put("lat", lat);
            object.put("lng", lng);

        } catch(JSONException e) { }

        return object;
    }

    /**
     * getString and getDouble fail with JSONException on a missing key, so no field ever falls
     * back to a default here.
     */
    static GeocodeResult fromJson(JSONObject object) throws JSONException {
        return new GeocodeResult(
            object.getString("streetNumber"),
            object.getString("address"),
            object.getString("city"),
            object.getString("postalCode"),
            object.getString("country"),
            object.getString("countryCode"),
            object.getString("fullAddress"),
            object.getDouble("lat"),
            object.getDouble("lng"));
    }
}
