/*
 * Answers JavaScript requests for current weather by turning the last stored location fix into an
 * AMap district code through reverse geocoding, then running a live weather search for that code.
 * current() queues callers in waiting, and every exit path ends in settle(), which resolves the
 * whole queue at once: a geocode failure, a weather reply, a thrown exception or the 15-second
 * timer. A successful weather reply is cached for an hour and shared by later calls. The
 * companion's location() must be fed fixes from outside; without a fix newer than 30 minutes,
 * every uncached call resolves null.
 */
package net.valnolin.moto.amap

import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.weather.LocalWeatherForecastResult
import com.amap.api.services.weather.LocalWeatherLiveResult
import com.amap.api.services.weather.WeatherSearch
import com.amap.api.services.weather.WeatherSearchQuery
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/// Delivers current-location weather via AMap reverse geocoding and live weather search.
class WeatherModule(private val context: ReactApplicationContext)
    : ReactContextBaseJavaModule(context), GeocodeSearch.OnGeocodeSearchListener,
    WeatherSearch.OnWeatherSearchListener {
    /**
     * current() and its timeout both run on the main looper through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Promises sharing the one in-flight lookup; settle() empties it.
     */
    private val waiting = mutableListOf<Promise>()
    /**
     * Start time of the latest lookup; it throttles new lookups and tells a 15-second timer
     * whether it still belongs to the current one.
     */
    private var attempt = 0L
    private var cache: Map<String, String>? = null
    private var cachedAt = 0L

    override fun getName() = "MotoWeather"

    /// Resolve the city for the cached fix and weather for that city. Fresh cached weather
    /// resolves immediately; concurrent callers share one in-flight lookup. A null result
    /// means "missing"; never reject.
    @ReactMethod
    fun current(promise: Promise) {
        main.post {
            val now = System.currentTimeMillis()
            // The cache is served while it is under one hour (3,600,000 ms) old.
            cache?.takeIf { now - cachedAt < 3_600_000L }?.let {
                promise.resolve(Arguments.makeNativeMap(it))
                return@post
            }
            // A fix older than 30 minutes yields null. With nothing waiting, a new lookup needs 60
            // s since the last attempt: a call 30 s after an attempt that already settled resolves
            // null instead of starting another. While a lookup is in flight, the throttle is
            // skipped so the caller can join it.
            val point = location?.takeIf {
                now - locationAt <= 1_800_000L &&
                    (waiting.isNotEmpty() || now - attempt >= 60_000L)
            } ?: return@post promise.resolve(null)
            waiting.add(promise)
            // Only the first waiter starts the geocode; later ones are resolved by the same
            // settle().
            if (waiting.size > 1) return@post
            attempt = now
            try {
                GeocodeSearch(context).apply {
                    setOnGeocodeSearchListener(this@WeatherModule)
                    // Reverse geocode within 1,000 meters, with the point read in the "autonavi"
                    // coordinate system.
                    getFromLocationAsyn(RegeocodeQuery(point, 1_000f, "autonavi"))
                }
            } catch (_: Exception) {
                settle()
            }
            // Each new lookup resets attempt, so a timer left from an earlier lookup finds attempt
            // != its own now and does nothing. Otherwise, after 15 s it resolves the queue with
            // any fresh cache, or null.
            main.postDelayed({ if (attempt == now) settle() }, 15_000L)
        }
    }

    /**
     * Resolves every waiter with the cache if it is under an hour old, else null. The queue is
     * copied and cleared first, so later callbacks and timers for the same lookup find it empty
     * and do nothing.
     */
    private fun settle() {
        val data = cache?.takeIf { System.currentTimeMillis() - cachedAt < 3_600_000L }
        val batch = waiting.toList(); waiting.clear()
        batch.forEach { it.resolve(data?.let(Arguments::makeNativeMap)) }
    }

    override fun onRegeocodeSearched(result: RegeocodeResult?, code: Int) {
        // An empty queue means the timer already settled this lookup, so a late result is dropped.
        if (waiting.isEmpty()) return
        val address = result?.regeocodeAddress
        val adcode = address?.adCode
        // Without a district code there is nothing to query weather for, so waiters are settled
        // now.
        if (code != AMapException.CODE_AMAP_SUCCESS || adcode.isNullOrBlank()) return settle()
        val point = result?.regeocodeQuery?.point
        if (address != null && point != null) {
            VehicleLocations.observeCity(
                point.longitude,
                point.latitude,
                address.country,
                address.province,
                address.city,
                address.adCode
            )
        }
        try {
            WeatherSearch(context).apply {
                setOnWeatherSearchListener(this@WeatherModule)
                query = WeatherSearchQuery(adcode, WeatherSearchQuery.WEATHER_TYPE_LIVE)
                searchWeatherAsyn()
            }
        } catch (_: Exception) {
            settle()
        }
    }

    /**
     * Forward geocoding is never requested here, so this callback has nothing to do.
     */
    override fun onGeocodeSearched(result: GeocodeResult?, code: Int) {}

    override fun onWeatherLiveSearched(result: LocalWeatherLiveResult?, code: Int) {
        val live = result?.liveResult
        // Caching needs a success code and both temperature and weather. A missing city or report time
        // is stored as an empty string.
        if (code == AMapException.CODE_AMAP_SUCCESS && !live?.temperature.isNullOrBlank() && !live?.weather.isNullOrBlank()) {
            cache = mapOf(
                "temperature" to live!!.temperature,
                "condition" to live.weather,
                "city" to (live.city ?: ""),
                "reportedAt" to (live.reportTime ?: ""),
            )
            cachedAt = System.currentTimeMillis()
        }
        // settle runs whether or not the reply was cached, so a failed search resolves waiters
        // with an older, still-fresh cache or with null.
        settle()
    }

    /**
     * Only live weather is queried, so forecasts never arrive.
     */
    override fun onWeatherForecastSearched(result: LocalWeatherForecastResult?, code: Int) {}

    companion object {
        /**
         * Volatile, so a fix written by location() on any thread is seen by the main-looper read
         * in current().
         */
        @Volatile
        private var location: LatLonPoint? = null
        @Volatile
        private var locationAt = 0L

        fun location(longitude: Double, latitude: Double) {
            // LatLonPoint takes latitude first, so the arguments are swapped from this function's
            // longitude-first order.
            location = LatLonPoint(latitude, longitude)
            locationAt = System.currentTimeMillis()
        }
    }
}
