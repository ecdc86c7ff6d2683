/*
 * Tests that GeocodeCache.prepare reads a JSON file of address entries while passing over a file
 * cut off mid-entry and any entry without coordinates.
 */
package com.evririo.kutils.geocode

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GeocodeCacheTest {
    @Test
    fun aTruncatedFileOrAnEntryWithoutCoordinatesIsPassedOver() {
        val file = File.createTempFile("geocode", ".json")
        file.writeText("""{"Quay 1": [{"streetNumber": "1", "addre""")
        // The cut-off file must not make prepare throw.
        GeocodeCache(file, 10).prepare()

        val place = """"streetNumber": "1", "address": "Quay", "city": "Rotterdam", "postalCode": "3011", "country": "Netherlands", "countryCode": "NL", "fullAddress": "Quay 1""""
        file.writeText("""{"Quay 1": [{$place}, {$place, "lat": 51.9, "lng": 4.5}]}""")
        val cache = GeocodeCache(file, 10).apply { prepare() }
        // The first entry has no lat or lng and is dropped; only the second, at 51.9, remains.
        assertEquals(listOf(51.9), cache.get("Quay 1")!!.map { it.lat })
    }
}
