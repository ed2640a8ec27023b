/*
 * Connects to a Wi-Fi network and reports the chosen network, or null, through callbacks. open
 * reuses a Wi-Fi network that already holds a 192.168.4.x address; otherwise, on Android Q and
 * later, it requests the given SSID with a 60-second timeout. Network events are posted to the
 * main thread, and after close, which unregisters the callback and clears selected, those events
 * are ignored.
 */
package net.valnolin.moto.terminal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper

internal class TerminalVideoWifi(context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var selected: Network? = null
    private var closed = false

    fun open(
        ssid: String,
        password: String,
        complete: (Network?) -> Unit,
        lost: () -> Unit,
    ) {
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { main.post { openAvailable(complete, network) } }
            override fun onUnavailable() { main.post { if (!closed) { close(); complete(null) } } }
            // Loss of any other matching network is ignored; only the reported one counts.
            override fun onLost(network: Network) { main.post { if (!closed && selected == network) { close(); lost() } } }
        }
        callback = networkCallback
        try {
            // Reuse a Wi-Fi network that already has an address in the 192.168.4.x range
            val existing = connectivity.allNetworks.firstOrNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                    connectivity.getLinkProperties(network)?.linkAddresses?.any {
                        it.address.hostAddress?.startsWith("192.168.4.") == true
                    } == true
            }
            val builder = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (existing != null) {
                selected = existing
                // selected is set first, so the onAvailable that this registration delivers is
                // dropped by openAvailable and the callback serves only onLost; complete runs
                // synchronously here rather than being posted.
                connectivity.registerNetworkCallback(builder.build(), networkCallback)
                complete(existing)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build()
                builder.setNetworkSpecifier(specifier)
                // If no matching network appears within 60000 ms, onUnavailable fires and null is
                // reported.
                connectivity.requestNetwork(builder.build(), networkCallback, 60_000)
            } else {
                close(); complete(null)
            }
        } catch (_: SecurityException) {
            close(); complete(null)
        } catch (_: IllegalArgumentException) {
            close(); complete(null)
        }
    }

    fun close() {
        closed = true
        // runCatching absorbs the exception thrown when the callback was never registered, as on
        // the pre-Q path.
        callback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        callback = null
        selected = null
    }

    // Reports only the first network that becomes available while still open
    private fun openAvailable(
        complete: (Network?) -> Unit,
        network: Network,
    ) {
        // Later onAvailable events, or ones arriving after close, return here without reporting.
        if (closed || this.selected != null) return
        this.selected = network
        complete(network)
    }
}
