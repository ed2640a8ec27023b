/*
 * Joins a Wi-Fi network described by a request map, opens a TCP socket over that network to a
 * private IPv4 address, runs a TerminalTls handshake, and then carries one request and its reply
 * at a time. open checks the fields and registers a network request. When the network is
 * available, the socket is opened and the first message is read on a single worker thread, and the
 * result is posted back to the main thread for the opening callback. write sends a message and
 * waits for the matching reply in the same way. Main-thread posts compare a captured generation so
 * results from a closed attempt are dropped, and close tears everything down and fails any
 * outstanding callback.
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
import android.os.SystemClock
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

internal class TerminalOtaWifi(private val context: Context){
    /**
     * Every state change and every callback is posted to the main looper, so these fields are
     * changed from the main thread.
     */
    val main=Handler(Looper.getMainLooper())
    private val connectivity=context.getSystemService(ConnectivityManager::class.java)
    private var networkCallback:ConnectivityManager.NetworkCallback?=null
    /**
     * A single worker thread runs the blocking socket and TLS I/O, so the handshake and the writes
     * never overlap.
     */
    val worker=Executors.newSingleThreadExecutor()
    // Bumped on every open/close so callbacks from an older attempt are ignored
    @Volatile var generation=0
    @Volatile var socket:Socket?=null
    var tls:TerminalTls?=null
    var session=0L
    /**
     * The callback from open, cleared before it is invoked, so it fires once with true or once
     * with false.
     */
    var opening:((Boolean)->Unit)?=null
    var connected=false
    /**
     * Set by the first onAvailable so that repeated availability events do not open a second
     * socket.
     */
    var connectingSocket=false
    private var request=0L
    /**
     * Holds the one write in flight; a second write is rejected until this is answered.
     */
    private var pending:((TerminalMessage?)->Unit)?=null
    private var advertising=false
    private var confirmedBytes=0L
    private var transferStarted=0L
    /**
     * The challenge id; write refuses any body whose key 0 does not equal it.
     */
    private var task=""
    fun open(body:Map<Long,Any>,ownerSession:Long,complete:(Boolean)->Unit){
        Log.i("MotoOTA","Requesting local Wi-Fi network")
        // WifiNetworkSpecifier needs API 29, so older devices report failure at once.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){complete(false);return}
        // A missing key or a value of the wrong type ends the open with complete(false).
        val ssid=body[0]as?String?:return complete(false)
        val passphrase=body[1]as?String?:return complete(false)
        val address=body[2]as?String?:return complete(false)
        val port=body[5]as?Long?:return complete(false)
        val fingerprint=body[6]as?ByteArray?:return complete(false)
        val challengeId=body[7]as?String?:return complete(false)
        val parts=address.split(".").mapNotNull{it.toIntOrNull()?.takeIf{value->value in 0..255}}
        // Only private IPv4 addresses (10/8, 172.16/12, 192.168/16) are accepted
        val privateAddress=address.matches(Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}"""))&&parts.size==4&&(parts[0]==10||(parts[0]==172&&parts[1]in 16..31)||(parts[0]==192&&parts[1]==168))
        // SSID must be 1–32 UTF-8 bytes, passphrase 8–63 chars, fingerprint exactly 32 bytes,
        // challenge id 1–64 chars, and body[4] must be 1 or 2.
        if(ssid.toByteArray(Charsets.UTF_8).size !in 1..32||passphrase.length !in 8..63||!privateAddress||port !in 1..65535||fingerprint.size !=32||challengeId.isEmpty()||challengeId.length>64||body[4]!in listOf(1L,2L))return complete(false)
        // Mode 2 switches write to the other pair of request and response types.
        advertising=body[4]==2L
        session=ownerSession
        task=challengeId
        opening=complete
        generation++
        val generation=generation
        val specifier=WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(passphrase).build()
        val callback=object:ConnectivityManager.NetworkCallback(){
            override fun onAvailable(network:Network){
                main.post{
                if(this@TerminalOtaWifi.generation!=generation||connectingSocket)return@post
                connectingSocket=true
                worker.execute{try{
                    // A socket from the Network's factory is bound to the requested Wi-Fi network
                    // rather than the default one.
                    val opened=network.socketFactory.createSocket()
                    // Stored before connecting so that close on the main thread can close it and
                    // end a blocking connect or read.
                    socket=opened
                    if(this@TerminalOtaWifi.generation!=generation){opened.close();return@execute}
                    opened.tcpNoDelay=true
                    // With a 10 s read timeout and a 10 s connect timeout, a silent peer raises an
                    // exception instead of hanging.
                    opened.soTimeout=10000
                    opened.connect(InetSocketAddress(address,port.toInt()),10000)
                    tls=TerminalTls(challengeId,fingerprint)
                    val message=readMessage(opened)
                    // The first decoded message must have type 1, id 0 and this session, or the
                    // handshake fails.
                    check(message.type==1&&message.id==0L&&message.session==session)
                    main.post{if(this@TerminalOtaWifi.generation==generation){
                        connected=true
                        Log.i("MotoOTA","Encrypted Wi-Fi link ready")
                        val openingCallback=opening
                        opening=null
                        openingCallback?.invoke(true)
                    }}
                }catch(error:Exception){
                    main.post{if(this@TerminalOtaWifi.generation==generation){
                        Log.w("MotoOTA","Wi-Fi handshake failed type=${error.javaClass.simpleName}")
                        // close reports false through the opening callback.
                        close()
                    }}
                }}}
            }
            override fun onUnavailable(){main.post{if(this@TerminalOtaWifi.generation==generation){
                Log.w("MotoOTA","Local Wi-Fi network unavailable")
                close()
            }}}
            override fun onLost(network:Network){main.post{if(this@TerminalOtaWifi.generation==generation){
                Log.w("MotoOTA","Local Wi-Fi network lost")
                close()
            }}}
        }
        networkCallback=callback
        try{
            // The request excludes the internet capability and times out after 60 s, which leads
            // to onUnavailable.
            connectivity.requestNetwork(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(specifier).build(),callback,60_000)
            // This timer also closes the attempt if the network came up but the handshake has not
            // finished within 60 s.
            main.postDelayed({if(this.generation==generation&&!connected)close()},60_000)
        }catch(error:Exception){
            Log.w("MotoOTA","Wi-Fi request rejected type=${error.javaClass.simpleName}")
            close()
        }
    }
    /**
     * Flushes pending TLS output, returns the single decoded message if one is ready, and
     * otherwise blocks reading up to 4096 bytes into tls.feed. End of stream, more than one
     * message, or 15 s passing all throw.
     */
    internal fun readMessage(connection:Socket):TerminalMessage{
        val tls=checkNotNull(tls)
        val buffer=ByteArray(4096)
        val deadline=SystemClock.elapsedRealtime()+15_000
        while(SystemClock.elapsedRealtime()<deadline){
            val encrypted=tls.output()
            if(encrypted.isNotEmpty())connection.getOutputStream().write(encrypted)
            val messages=tls.messages()
            if(messages.isNotEmpty()){check(messages.size==1);return messages.single()}
            val read=connection.getInputStream().read(buffer)
            check(read>0)
            tls.feed(buffer.copyOf(read))
        }
        error("OTA_WIFI_TIMEOUT")
    }
    fun write(body:Map<Long,Any>,complete:(TerminalMessage?)->Unit){
        // This rejects the call when there is no link, when a write is already in flight, or when
        // the body belongs to another task.
        if(!connected||pending!=null||body[0]!=task){complete(null);return}
        if(transferStarted==0L)transferStarted=SystemClock.elapsedRealtime()
        pending=complete
        // Ids count up from 1 for each write, and the reply must echo the same id.
        request+=1
        val id=request
        val generation=generation
        worker.execute{try{
            val tls=checkNotNull(tls)
            tls.send(if(advertising)162 else 111,id,session,body)
            val response=readMessage(checkNotNull(socket))
            check(response.type==(if(advertising)167 else 116)&&response.id==id&&response.session==session)
            main.post{if(this@TerminalOtaWifi.generation==generation){
                // Only the bytes of a ByteArray under key 2 are counted, and only once a matching
                // reply arrives.
                confirmedBytes+=(body[2]as?ByteArray).let{it?.size?:0}
                val callback=pending
                pending=null
                callback?.invoke(response)
            }}
        }catch(error:Exception){main.post{if(this@TerminalOtaWifi.generation==generation)close()}}}
    }
    fun close(){
        // Bumped first so that results already posted from the worker are discarded.
        generation+=1
        connected=false
        if(confirmedBytes>0){Log.i("MotoOTA","Wi-Fi confirmedBytes=$confirmedBytes elapsedMs=${SystemClock.elapsedRealtime()-transferStarted}");confirmedBytes=0}
        networkCallback?.let{runCatching{connectivity.unregisterNetworkCallback(it)}}
        networkCallback=null
        runCatching{socket?.close()}
        socket=null
        // The fields are cleared before the callbacks run, so a re-entrant close cannot invoke
        // them twice.
        val opening=this.opening
        this.opening=null
        opening?.invoke(false)
        val pending=this.pending
        this.pending=null
        pending?.invoke(null)
        if(!worker.isShutdown){
            // TLS cleanup is queued behind any running task, and shutdown still lets that queued
            // work finish.
            worker.execute{tls?.close();tls=null}
            worker.shutdown()
        }
    }
}
