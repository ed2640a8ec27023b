/*
 * Exposes a React Native bridge module through which JavaScript reads and writes account-scoped
 * cloud values, caches ad data in chunked files, switches or pauses the active vehicle, installs
 * terminal connection material, and asks the terminal for OTA, report and proof results. Every
 * bridge method goes through run, which moves onto the main looper, requires a signed-in account
 * and turns any exception into one generic rejection. The stored "device" preference JSON defines
 * the current terminal: ota, report and prove accept a request only when its terminalId equals
 * that id. The asynchronous methods capture the account id first and reject with AUTH_CHANGED if
 * it differs when the terminal answers.
 */
package net.valnolin.moto.account

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

import net.valnolin.moto.devices.CompanionDevices
import net.valnolin.moto.notifications.NotificationRelayService
import net.valnolin.moto.terminal.TerminalCredentials
import net.valnolin.moto.terminal.TerminalManager
import net.valnolin.moto.terminal.TerminalService

import org.json.JSONObject

class CloudVehiclesModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Bound to the main looper, so every bridge action and every retry posted by prove runs one at
     * a time on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun getName() = "MotoCloudVehicles"

    /**
     * check throws IllegalStateException when no account is stored, and that is caught like any
     * other exception, so callers only ever see CLOUD_DEVICE. The action must resolve the promise
     * itself, because run never resolves it.
     */
    private fun run(promise: Promise, action: () -> Unit) {
        handler.post {
            try {
                check(AppAccountStore.accountId(context) != null)
                action()
            } catch (error: Exception) {
                Log.w("MotoCloud", "Authorization failed type=${error.javaClass.simpleName}")
                promise.reject("CLOUD_DEVICE", "Vehicle authorization unavailable")
            }
        }
    }

    @ReactMethod
    fun read(key: String, promise: Promise) = run(promise) {
        promise.resolve(AppAccountStore.cloudRead(context, key))
    }

    @ReactMethod
    fun write(key: String, value: String, promise: Promise) = run(promise) {
        AppAccountStore.cloudWrite(context, key, value)
        promise.resolve(null)
    }

    @ReactMethod
    fun adRecord(json: String, promise: Promise) = run(promise) {
        // The length cap is applied before parsing, so oversized input is refused without building
        // a JSON tree.
        if (json.length > 300_000) error("Check failed.")
        val data = JSONObject(json)
        // The request must name the signed-in account.
        if (data.getString("user") != AppAccountStore.accountId(context)) error("Check failed.")
        val key = data.getString("key")
        // Only the ad receipt keys are reachable through this method.
        if (key != "adPendingReceipts" && !key.startsWith("adReceipt:")) error("Check failed.")
        // The presence of "value" picks the direction: with it the key is written and null
        // returned, without it the stored value is returned.
        if (data.has("value")) {
            AppAccountStore.cloudWrite(context, key, data.getString("value"))
            promise.resolve(null)
        } else {
            promise.resolve(AppAccountStore.cloudRead(context, key))
        }
    }

    @ReactMethod
    fun adCache(json: String, promise: Promise) = run(promise) {
        if (json.length > 100_000) error("Check failed.")
        val data = JSONObject(json)
        val account = AppAccountStore.accountId(context)
        if (data.getString("user") != account) error("Check failed.")
        val task = data.getString("task")
        // The whole id must match, so it cannot carry path separators.
        if (!Regex("[0-9a-f-]{36}").matches(task)) error("Check failed.")
        val directory = File(context.cacheDir, "moto-ad-cache")
        if (!directory.isDirectory && !directory.mkdirs()) error("Check failed.")
        // The account id in the name keeps different accounts' caches for the same task in
        // separate files.
        val file = File(directory, "$account-$task.bin")
        when (data.getString("action")) {
            "read" -> {
                val offset = data.getInt("offset")
                val length = data.getInt("count")
                // The sum is done in Long so a huge offset cannot wrap. For a 1000-byte file,
                // offset 990 with count 16 gives 1006 > 1000 and is refused. A missing file has
                // length 0, so every read of it fails.
                if (offset < 0 || length !in 1..1024 ||
                    offset.toLong() + length > file.length()
                ) error("Check failed.")
                val buffer = ByteArray(length)
                RandomAccessFile(file, "r").use {
                    it.seek(offset.toLong())
                    it.readFully(buffer)
                }
                // Each byte becomes two lowercase hex digits; masking with 255 turns a signed -1
                // into 255, giving "ff", so the string is twice count long.
                promise.resolve(buffer.joinToString("") {
                    "%02x".format(it.toInt() and 255)
                })
            }
            "write" -> {
                val offset = data.getInt("offset")
                val total = data.getInt("total")
                // total is capped at 52,428,800 bytes, and offset must fall inside it.
                if (total !in 1..52_428_800 || offset < 0 || offset >= total) {
                    error("Check failed.")
                }
                val chunk = Base64.decode(data.getString("data"), Base64.DEFAULT)
                // Each chunk is bounded and must fit inside the declared total.
                if (chunk.size !in 1..65_536 || offset + chunk.size > total) {
                    error("Check failed.")
                }
                // Starting an upload at offset 0 deletes every file in the cache directory,
                // including other tasks and accounts, so only one upload is held at a time.
                if (offset == 0) {
                    directory.listFiles()?.forEach { it.delete() }
                }
                // Chunks must arrive strictly in order: the file's current length must equal
                // offset. After one 65,536-byte chunk the next offset must be 65,536; a repeated
                // or skipped chunk is refused. After the offset-0 wipe the file is absent and
                // counts as length 0.
                if ((if (file.exists()) file.length() else 0L) != offset.toLong()) {
                    error("Check failed.")
                }
                // Append mode adds the chunk after the bytes already checked against offset.
                FileOutputStream(file, true).use { it.write(chunk) }
                promise.resolve(null)
            }
            "clear" -> {
                // Only this account's file for this task is removed; deleting a missing file is
                // ignored.
                file.delete()
                promise.resolve(null)
            }
            else -> error("AD_CACHE_OPERATION")
        }
    }

    private fun suspendDevice() {
        // Stops presence observation, the notification relay and the terminal service.
        runCatching { CompanionDevices.observe(context, false) }
        NotificationRelayService.pause(context)
        TerminalService.stop(context)
        CompanionDevices.nearby = null
    }

    @ReactMethod
    fun select(id: String, promise: Promise) = run(promise) {
        // Services are torn down before the selection changes, then restarted for the new vehicle
        // according to the saved terminal and companion setting.
        suspendDevice()
        AppAccountStore.selectLocal(context, id)
        if (TerminalManager.isSaved(context)) TerminalService.start(context, userRequested = true)
        if (CompanionDevices.enabled(context)) {
            // If observing fails, the relay is not started and the error is swallowed, so the
            // promise still resolves.
            runCatching {
                CompanionDevices.observe(context, true)
                NotificationRelayService.start(context)
            }
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun pause(paused: Boolean, promise: Promise) = run(promise) {
        // Resuming a cloud-bound vehicle requires its installed connection and a
        // valid lease; refuse before changing local state otherwise.
        val current = AppAccountStore.devicePreferences(context).getString("device", null)
        val currentDevice = current?.let { JSONObject(it) }
        // Only resuming a cloud-bound device is gated; pausing is always allowed.
        if (!paused && currentDevice?.optBoolean("cloudBinding") == true) {
            val hasAuthority = AppAccountStore.cloudRead(
                context,
                "connection:" + currentDevice.getString("id")
            ) != null &&
                TerminalCredentials.leaseValid(context, currentDevice.getString("id"))
            // A failed check throws before the pause flag is written, so local state is left
            // unchanged.
            check(hasAuthority)
        }
        // The pause flag must be committed before the services change state.
        check(
            AppAccountStore.devicePreferences(context).edit()
                .putBoolean("connectionPaused", paused)
                .commit()
        )
        if (paused) {
            suspendDevice()
        } else {
            if (TerminalManager.isSaved(context)) {
                TerminalService.start(context, userRequested = true)
            }
            if (CompanionDevices.enabled(context)) {
                runCatching {
                    CompanionDevices.observe(context, true)
                    NotificationRelayService.start(context)
                }
            }
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun installConnection(json: String, promise: Promise) = run(promise) {
        // The configuration is refreshed after the install so the terminal manager works from the
        // new connection.
        TerminalCredentials.installConnection(context, JSONObject(json))
        TerminalManager.refreshConfiguration()
        promise.resolve(null)
    }

    @ReactMethod
    fun installBootstrap(json: String, promise: Promise) = run(promise) {
        if (json.isNotEmpty()) Log.i("MotoCloud", "Installing connection bootstrap")
        // An empty string clears the bootstrap rather than being parsed as JSON.
        if (json.isEmpty()) TerminalCredentials.clearBootstrap()
        else TerminalCredentials.installBootstrap(context, JSONObject(json))
        promise.resolve(null)
    }

    @ReactMethod
    fun applyPolicy(json: String, promise: Promise) = run(promise) {
        TerminalCredentials.applyPolicy(context, JSONObject(json))
        TerminalManager.refreshConfiguration()
        promise.resolve(null)
    }

    @ReactMethod
    fun ota(json: String, promise: Promise) = run(promise) {
        // Requests over 8192 characters are refused before parsing.
        if (json.length > 8192) error("Check failed.")
        val request = JSONObject(json)
        val account = AppAccountStore.accountId(context)
        if (!otaMatching(request)) error("Check failed.")
        // When the terminal answers, the account and target terminal are checked again, so a
        // switch during the update rejects instead of reporting a result.
        TerminalManager.ota(request) { status ->
            if (AppAccountStore.accountId(context) != account || !otaMatching(request)) {
                promise.reject("AUTH_CHANGED", "Account or terminal changed")
            } else if (status == null) {
                promise.reject("OTA_PROTOCOL", "OTA unavailable or request rejected")
            } else {
                promise.resolve(status.toString())
            }
        }
    }

    private fun otaMatching(request: JSONObject): Boolean {
        // With no stored device local is null, which never equals the request's terminalId string,
        // so the match fails.
        val local = AppAccountStore.devicePreferences(context).getString("device", null)
            ?.let { JSONObject(it).optString("id") }
        // The request must target the locally stored terminal.
        return local == request.getString("terminalId")
    }

    @ReactMethod
    fun report(json: String, promise: Promise) = run(promise) {
        val request = JSONObject(json)
        val challengeHex = request.getString("challenge")
        val account = AppAccountStore.accountId(context)
        val preferences = AppAccountStore.devicePreferences(context)
        val terminalId = preferences.getString("device", null)?.let {
            JSONObject(it).getString("id")
        }
        check(terminalId == request.getString("terminalId") &&
            challengeHex.matches(Regex("[0-9a-fA-F]{64}")))
        // The 64 checked hex characters become 32 bytes, two characters each; "ff" parses to 255
        // and toByte gives -1.
        val challenge = ByteArray(32) { challengeHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        TerminalManager.cloudReport(challenge) { result ->
            if (AppAccountStore.accountId(context) != account) {
                promise.reject("AUTH_CHANGED", "Account changed")
            } else if (result == null) {
                promise.reject("CLOUD_REPORT", "Terminal report unavailable")
            } else {
                // Every value in the terminal result is read with getString, so JavaScript
                // receives a flat map of strings.
                val map = result.keys().asSequence().associateWith { result.getString(it) }
                promise.resolve(Arguments.makeNativeMap(map))
            }
        }
    }

    @ReactMethod
    fun prove(json: String, promise: Promise) = run(promise) {
        val request = JSONObject(json)
        val challengeHex = request.getString("challenge")
        // The request must target the locally stored terminal.
        val terminalId = AppAccountStore.devicePreferences(context).getString("device", null)
            ?.let { JSONObject(it).getString("id") }
        check(terminalId == request.getString("terminalId") &&
            challengeHex.matches(Regex("[0-9a-fA-F]{64}")))
        // The request is stored before the terminal is asked for a proof.
        AppAccountStore.cloudWrite(context, "pendingChallenge", json)
        val challenge = ByteArray(32) { challengeHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val account = AppAccountStore.accountId(context)
        // Give up waiting for the terminal after 35 seconds.
        val deadline = SystemClock.elapsedRealtime() + 35_000
        // A proof request clears the paused flag and starts the terminal service if it is not
        // ready, overriding an earlier pause.
        check(AppAccountStore.devicePreferences(context).edit()
            .putBoolean("connectionPaused", false)
            .commit())
        if (!TerminalManager.ready) TerminalService.start(context)

        // Runs first directly, then as a runnable posted to handler, where run's try no longer
        // applies; its own catch covers those later passes.
        fun attempt() {
            if (AppAccountStore.accountId(context) != account) {
                promise.reject("AUTH_CHANGED", "Account changed")
                return
            }
            try {
                val pending = AppAccountStore.cloudRead(context, "pendingReceipt")
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { JSONObject(it) }
                // A stored receipt whose operation id equals this request's id is returned without
                // asking the terminal again. This check comes before the deadline, so a retry
                // still succeeds after the time limit.
                if (pending?.getJSONObject("operation")?.optString("id") == request.getString("id")) {
                    val proof = pending!!.getJSONObject("proof")
                    val result = proof.keys().asSequence()
                        .associateWith { proof.getString(it) }
                    promise.resolve(Arguments.makeNativeMap(result))
                    return
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    promise.reject("CLOUD_PROOF", "Connect the matching terminal and retry")
                    return
                }
                // Poll every half second until the terminal is ready.
                if (!TerminalManager.ready) {
                    // At 500 ms per pass, a 35 second wait allows about 70 passes.
                    handler.postDelayed({ attempt() }, 500)
                    return
                }

                // The flag passed to the terminal is true only for the action "RELEASE".
                TerminalManager.cloudProof(challenge, request.getString("action") == "RELEASE") { proof ->
                    if (AppAccountStore.accountId(context) != account) {
                        promise.reject("AUTH_CHANGED", "Account changed")
                    } else if (proof == null) {
                        promise.reject("CLOUD_PROOF", "Terminal proof unavailable")
                    } else {
                        try {
                            // Keep the proof so a retry of the same operation reuses it.
                            val receipt = JSONObject()
                                .put("operation", request)
                                .put("proof", proof)
                                .toString()
                            // Writing pendingReceipt replaces any earlier receipt, so only the
                            // latest operation's proof is kept.
                            AppAccountStore.cloudWrite(context, "pendingReceipt", receipt)
                            val result = proof.keys().asSequence()
                                .associateWith { proof.getString(it) }
                            promise.resolve(Arguments.makeNativeMap(result))
                        } catch (_: Exception) {
                            promise.reject("AUTH_STORAGE", "Cannot save receipt")
                        }
                    }
                }
            } catch (_: Exception) {
                // This catch handles a corrupt stored receipt and synchronous failures of
                // cloudProof; failures inside its callback are caught there as AUTH_STORAGE with a
                // different message.
                promise.reject("AUTH_STORAGE", "Cannot read receipt")
            }
        }

        attempt()
    }
}
