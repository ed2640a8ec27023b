/*
 * Keeps a short list of recently chosen destinations as one JSON array string in private
 * SharedPreferences, newest first. record turns a Tip into a JSON object, puts it at the front,
 * drops older entries with the same identity and trims the list to MAX_DESTINATIONS. load reads
 * that array back into Tip objects. Both use the same key constants, and record always writes the
 * name and coordinates that toTip requires.
 */
package net.valnolin.moto.amap

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.help.Tip
import org.json.JSONArray
import org.json.JSONObject

/** Persists a bounded history of recently selected destinations. */
class RecentDestinationStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): List<Tip> {
        // If nothing has been saved yet, this returns an empty list. Malformed JSON is caught by
        // runCatching and also gives an empty list.
        val serialized = preferences.getString(KEY_DESTINATIONS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(serialized)
            val destinations = mutableListOf<Tip>()
            // The cap counts array positions, so skipped entries leave fewer than six results
            // instead of pulling in later ones.
            for (index in 0 until minOf(array.length(), MAX_DESTINATIONS)) {
                val item = array.optJSONObject(index) ?: continue
                item.toTip()?.let(destinations::add)
            }
            destinations
        }.getOrDefault(emptyList())
    }

    fun record(tip: Tip) {
        // Tips without a coordinate or with a blank name are ignored, which matches the entries
        // that toTip would reject.
        val coordinate = tip.point ?: return
        val name = tip.name?.trim().orEmpty()
        if (name.isEmpty()) return

        val entry = JSONObject()
            .put(KEY_POI_ID, tip.poiID.orEmpty())
            .put(KEY_NAME, name)
            .put(KEY_ADDRESS, tip.address.orEmpty())
            .put(KEY_DISTRICT, tip.district.orEmpty())
            .put(KEY_ADCODE, tip.adcode.orEmpty())
            .put(KEY_TYPE_CODE, tip.typeCode.orEmpty())
            .put(KEY_LATITUDE, coordinate.latitude)
            .put(KEY_LONGITUDE, coordinate.longitude)
        val identity = entry.identity()

        val previous = runCatching {
            JSONArray(preferences.getString(KEY_DESTINATIONS, "[]"))
        }.getOrElse { JSONArray() }
        // Example: six stored entries, one of which shares the new identity. That one is skipped
        // and the other five follow the new entry, giving six in all.
        val updated = JSONArray().put(entry)
        for (index in 0 until previous.length()) {
            val existing = previous.optJSONObject(index) ?: continue
            if (existing.identity() == identity) continue
            updated.put(existing)
            if (updated.length() >= MAX_DESTINATIONS) break
        }
        preferences.edit().putString(KEY_DESTINATIONS, updated.toString()).apply()
    }

    private fun JSONObject.toTip(): Tip? {
        val name = optString(KEY_NAME).trim()
        val latitude = optDouble(KEY_LATITUDE, Double.NaN)
        val longitude = optDouble(KEY_LONGITUDE, Double.NaN)
        if (name.isEmpty() || !latitude.isFinite() || !longitude.isFinite()) return null
        return Tip().apply {
            setID(optString(KEY_POI_ID))
            setName(name)
            setAddress(optString(KEY_ADDRESS))
            setDistrict(optString(KEY_DISTRICT))
            setAdcode(optString(KEY_ADCODE))
            setTypeCode(optString(KEY_TYPE_CODE))
            setPostion(LatLonPoint(latitude, longitude))
        }
    }

    /**
     * Entries with a POI id are matched on it. Otherwise the stored latitude and longitude, as
     * strings, form the key, so the same spot without an id is kept only once.
     */
    private fun JSONObject.identity(): String {
        val poiId = optString(KEY_POI_ID)
        return if (poiId.isNotBlank()) "poi:$poiId" else "coordinate:${optString(KEY_LATITUDE)}:${optString(KEY_LONGITUDE)}"
    }

    private companion object {
        const val PREFERENCES_NAME = "amap_destination_history"
        const val KEY_DESTINATIONS = "destinations"
        const val KEY_POI_ID = "poiId"
        const val KEY_NAME = "name"
        const val KEY_ADDRESS = "address"
        const val KEY_DISTRICT = "district"
        const val KEY_ADCODE = "adcode"
        const val KEY_TYPE_CODE = "typeCode"
        const val KEY_LATITUDE = "latitude"
        const val KEY_LONGITUDE = "longitude"

        const val MAX_DESTINATIONS = 6
    }
}
