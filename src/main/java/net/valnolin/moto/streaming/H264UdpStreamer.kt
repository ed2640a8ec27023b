/*
 * Captures a rendered source, encodes it to H.264 with MediaCodec or to MJPEG with
 * Bitmap.compress, and sends each frame over UDP to a single receiver. The source is either a
 * MediaProjection mirror or a private virtual display hosting an AmapVirtualDisplayPresentation,
 * and it feeds the encoder's input surface or an ImageReader. Three worker threads share state
 * through atomics: the codec thread offers frames into a single LatestFrameSlot, the network
 * thread takes and packetizes them, and the control thread reads key-frame requests from the same
 * socket. start() runs once; stop() or fail() flips running, closes the socket and slot, and tears
 * the source down on the main thread.
 */
package net.valnolin.moto.streaming

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class H264UdpStreamer(
    private val context: Context,
    private val host: String,
    private val port: Int,
    private val outputSpec: StreamOutputSpec,
    private val bitrate: Int,
    private val terminal: TerminalVideoOptions? = null,
    private val projection: MediaProjection? = null,
    private val status: (StreamStatusSnapshot) -> Unit
) {
    /**
     * Frame rate used for encoder pacing, MJPEG sleeps, the byte budget and the presentation; it
     * falls back to the FPS constant (30).
     */
    private val fps = terminal?.fps ?: FPS
    // Codec id 2 selects MJPEG output.
    private val mjpeg = terminal?.codec == 2
    /**
     * Single gate for every loop; start, stop and fail move it with compareAndSet, so only one of
     * stop or fail performs teardown.
     */
    private val running = AtomicBoolean(false)
    /**
     * Starts true, so the first drainCodec pass asks the encoder for a sync frame at once.
     */
    private val requestKeyFrame = AtomicBoolean(true)
    /**
     * While set, the network loop drops every non-key frame; the next key frame it sees clears it.
     */
    private val discardUntilKeyFrame = AtomicBoolean(false)
    /**
     * Shared by both encoding paths, so ids rise by one per offered frame across the session.
     */
    private val nextFrameId = AtomicLong(0)
    /**
     * Control packets must carry this id to be accepted; without terminal options it comes from
     * two clock readings XORed and truncated to Int.
     */
    private val streamId = terminal?.streamId ?: (System.nanoTime() xor System.currentTimeMillis()).toInt()
    /**
     * Frames whose JPEG never fit the byte budget; added to networkDroppedFrames in every status
     * snapshot.
     */
    private val encoderDroppedFrames = AtomicLong(0)
    private val networkDroppedFrames = AtomicLong(0)

    /**
     * The network loop publishes its socket here, and the control loop polls it; stop and fail
     * take and close it so blocked receive or send calls return.
     */
    private val socketRef = AtomicReference<DatagramSocket?>(null)
    private val codecRef = AtomicReference<MediaCodec?>(null)
    private val inputSurfaceRef = AtomicReference<Surface?>(null)
    /**
     * The callback counts a network drop, makes the network loop skip delta frames, and asks the
     * encoder for a fresh key frame, because later deltas would reference the missing frame.
     */
    private val encodedFrames = LatestFrameSlot<H264AccessUnit> {
        networkDroppedFrames.incrementAndGet()
        discardUntilKeyFrame.set(true)
        requestKeyFrame.set(true)
    }

    /**
     * Source creation and teardown are posted here, because startSourceOnUiThread and
     * stopSourceOnUiThread check that they run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written on the main thread but read by requestSourceStop on worker threads, hence volatile.
     */
    @Volatile
    private var presentation: AmapVirtualDisplayPresentation? = null
    @Volatile
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * A Thread object can be started only once, so these fields tie each streamer instance to a
     * single start.
     */
    private val codecThread = Thread({ codecLoop() }, "amap-h264-encoder")
    private val networkThread = Thread({ networkLoop() }, "amap-h264-udp")
    private val controlThread = Thread({ controlLoop() }, "amap-h264-control")

    /**
     * Posted to the main thread; it does nothing on the projection path or after teardown, because
     * presentation is then null.
     */
    fun setMapTheme(night: Boolean) {
        mainHandler.post {
            presentation?.setMapTheme(night)
        }
    }

    /**
     * Throws IllegalStateException if already running. The network thread starts first so the
     * socket can open while the encoder is built, and the control thread starts only when no
     * terminal options were given.
     */
    fun start() {
        check(running.compareAndSet(false, true)) { "H.264 推流器已启动" }
        status(snapshot("connecting", "正在启动硬件 H.264 · ${outputSpec.width}×${outputSpec.height} · 30 FPS"))
        networkThread.start()
        if (terminal == null) {
            controlThread.start()
        }
        codecThread.start()
    }

    /**
     * Returns at once if not running. The socket and slot are closed first to unblock I/O, and the
     * joins run on a separate cleanup thread, so the caller (possibly the main thread) never waits
     * on the source latch or up to three 2 s joins.
     */
    fun stop() {
        if (!running.compareAndSet(true, false)) return
        socketRef.getAndSet(null)?.close()
        encodedFrames.close()
        codecThread.interrupt()
        networkThread.interrupt()
        controlThread.interrupt()
        val sourceStopped = requestSourceStop()
        Thread({
            sourceStopped?.let(::awaitUninterruptibly)
            joinWorker(codecThread)
            joinWorker(networkThread)
            joinWorker(controlThread)
        }, "amap-h264-cleanup").start()
        status(snapshot("stopped", "H.264/UDP 推流已停止"))
    }

    /**
     * Only sets the flag; drainCodec acts on it at most once per 100 ms.
     */
    fun forceKeyFrame() {
        requestKeyFrame.set(true)
    }

    /**
     * H.264 path: picks an encoder, configures it for surface input, and starts it before the
     * source is attached, so the surface exists when the display begins drawing. It then waits up
     * to SOURCE_TIMEOUT_MS for the main thread to create the source and drains output until
     * running turns false.
     */
    private fun codecLoop() {
        if (mjpeg) {
            jpegLoop()
            return
        }
        var codec: MediaCodec? = null
        var inputSurface: Surface? = null
        try {
            val codecInfo = selectHardwareAvcEncoder(outputSpec.width, outputSpec.height)
            val format = createEncoderFormat(codecInfo)
            val encoder = MediaCodec.createByCodecName(codecInfo.name)
            codec = encoder
            codecRef.set(encoder)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = encoder.createInputSurface()
            inputSurfaceRef.set(inputSurface)
            encoder.start()
            // Counted down in finally, so await returns even when source creation throws; fail has
            // then cleared running, and draining is skipped.
            val ready = CountDownLatch(1)
            val surface = requireNotNull(inputSurface)
            mainHandler.post {
                try {
                    if (running.get()) {
                        startSourceOnUiThread(surface)
                    }
                } catch (throwable: Throwable) {
                    fail(throwable.message ?: "独立高德输出创建失败")
                } finally {
                    ready.countDown()
                }
            }
            // On timeout, check throws IllegalStateException, which the catch below reports
            // through fail.
            check(ready.await(SOURCE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) { "独立高德输出创建超时" }
            if (running.get()) {
                drainCodec(encoder)
            }
        } catch (throwable: Throwable) {
            // After stop or fail, errors from interrupts or closed resources are expected and go
            // unreported.
            if (running.get()) fail(throwable.message ?: "H.264 编码失败")
        } finally {
            // Waits until the virtual display is released before the surface it renders into is
            // released and the codec stopped.
            requestSourceStop()?.let(::awaitUninterruptibly)
            // compareAndSet clears a reference only if it still holds this loop's object.
            inputSurfaceRef.compareAndSet(inputSurface, null)
            codecRef.compareAndSet(codec, null)
            runCatching { codec?.stop() }
            runCatching { inputSurface?.release() }
            runCatching { codec?.release() }
        }
    }

    /**
     * MJPEG path: the source draws into an ImageReader; each tick takes the latest image, copies
     * its rows into a stride-wide bitmap, and draws that onto an output-sized bitmap. It then
     * compresses at falling qualities until one fits the byte budget, and sleeps out the rest of
     * the frame period.
     */
    private fun jpegLoop() {
        var source: ImageReader? = null
        var frameBitmap: Bitmap? = null
        var sourceBitmap: Bitmap? = null
        try {
            source = ImageReader.newInstance(
                outputSpec.width,
                outputSpec.height,
                PixelFormat.RGBA_8888,
                3
            )
            val surface = source.surface
            val ready = CountDownLatch(1)
            mainHandler.post {
                try {
                    if (running.get()) startSourceOnUiThread(surface)
                } catch (throwable: Throwable) {
                    fail(throwable.message ?: "MJPEG source failed")
                } finally {
                    ready.countDown()
                }
            }
            check(ready.await(SOURCE_TIMEOUT_MS, TimeUnit.MILLISECONDS))
            frameBitmap = Bitmap.createBitmap(
                outputSpec.width,
                outputSpec.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(frameBitmap)
            // Per-frame budget from bitrate, using integer division: 8_000_000 bps at 30 fps gives
            // 8_000_000 / 8 / 30 = 33_333 bytes, and the result is capped at 524_288.
            val byteLimit = minOf(
                524_288,
                bitrate / Byte.SIZE_BITS / fps
            )
            // Staging buffer for raw RGBA rows, allocated with sourceBitmap once the row stride is
            // known.
            var stagingBuffer: ByteBuffer? = null

            while (running.get()) {
                val frameStartedAt = SystemClock.elapsedRealtime()
                // Returns the newest queued image and drops older ones, or null when nothing new
                // arrived; the loop then just sleeps.
                val image = source.acquireLatestImage()
                if (image != null) {
                    try {
                        val plane = image.planes[0]
                        // RGBA_8888 pixels are 4 bytes wide; any other stride throws, and the loop
                        // fails.
                        check(plane.pixelStride == Int.SIZE_BYTES)
                        // Width including row padding: a 1000-pixel row with rowStride 4096 gives
                        // sourceWidth 1024.
                        val sourceWidth = plane.rowStride / Int.SIZE_BYTES
                        // Both the bitmap and the staging buffer are rebuilt only when the
                        // stride-derived width changes.
                        if (sourceBitmap == null || sourceBitmap.width != sourceWidth) {
                            sourceBitmap?.recycle()
                            sourceBitmap = Bitmap.createBitmap(
                                sourceWidth,
                                outputSpec.height,
                                Bitmap.Config.ARGB_8888
                            )
                            stagingBuffer = ByteBuffer.allocate(
                                sourceWidth * outputSpec.height * Int.SIZE_BYTES
                            )
                        }
                        val sourceBuffer = plane.buffer
                        val destination = checkNotNull(stagingBuffer)
                        // Copies only the visible width*4 bytes of each row to the same offset in
                        // the destination. The duplicate keeps the plane buffer's own position and
                        // limit untouched, and padding bytes are never written.
                        for (row in 0 until outputSpec.height) {
                            val rowBuffer = sourceBuffer.duplicate()
                            rowBuffer.position(row * plane.rowStride)
                            rowBuffer.limit(row * plane.rowStride + outputSpec.width * Int.SIZE_BYTES)
                            destination.position(row * plane.rowStride)
                            destination.put(rowBuffer)
                        }
                        // The destination layout matches sourceBitmap row for row, so the buffer
                        // is rewound and copied whole.
                        destination.rewind()
                        sourceBitmap.copyPixelsFromBuffer(destination)
                        // frameBitmap is only outputSpec.width wide, so drawing at 0,0 crops the
                        // padding columns.
                        canvas.drawBitmap(sourceBitmap, 0f, 0f, null)
                        val qualities = intArrayOf(72, 48, 28)
                        // Use the first quality whose JPEG fits the per-frame byte budget.
                        var bytes: ByteArray? = null
                        // Tries 72, then 48, then 28, each into a fresh stream; if none fits,
                        // bytes stays null and the frame is counted as an encoder drop.
                        for (quality in qualities) {
                            val output = ByteArrayOutputStream()
                            if (frameBitmap.compress(
                                    Bitmap.CompressFormat.JPEG,
                                    quality,
                                    output
                                ) && output.size() <= byteLimit
                            ) {
                                bytes = output.toByteArray()
                                break
                            }
                        }
                        if (bytes == null) {
                            encoderDroppedFrames.incrementAndGet()
                        } else {
                            // Every JPEG decodes on its own, so it carries bit 1, the same bit
                            // drainCodec sets on key frames.
                            encodedFrames.offer(
                                H264AccessUnit(
                                    streamId = streamId,
                                    frameId = nextFrameId.getAndIncrement(),
                                    timestampMs = System.currentTimeMillis(),
                                    width = outputSpec.width,
                                    height = outputSpec.height,
                                    flags = H264UdpPacketizer.FLAG_KEY_FRAME,
                                    payload = bytes
                                )
                            )
                        }
                    } finally {
                        // Closing in finally returns the buffer to the reader, which holds at most
                        // 3 images; unclosed images would exhaust it.
                        image.close()
                    }
                }
                val elapsed = SystemClock.elapsedRealtime() - frameStartedAt
                // Paces to the frame period, with a minimum of 1 ms: at 30 fps the period is 33
                // ms, so a 20 ms frame sleeps 13 ms and a 40 ms frame sleeps 1 ms.
                Thread.sleep((1000L / fps - elapsed).coerceAtLeast(1L))
            }
        } catch (throwable: Throwable) {
            if (running.get()) fail(throwable.message ?: "MJPEG encode failed")
        } finally {
            // Same teardown order as codecLoop: the source is released before the reader it draws
            // into.
            requestSourceStop()?.let(::awaitUninterruptibly)
            source?.close()
            sourceBitmap?.recycle()
            frameBitmap?.recycle()
        }
    }

    /**
     * Builds the surface-input AVC format: baseline profile only with terminal options, a key
     * frame every 3 s, real-time priority, and CBR when the encoder supports it.
     * repeat-previous-frame-after is in microseconds (1_000_000 / 30 = 33_333), so an unchanged
     * screen still produces frames.
     */
    private fun createEncoderFormat(codecInfo: MediaCodecInfo): MediaFormat {
        val encoderCapabilities = codecInfo
            .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
            .encoderCapabilities
        return MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            outputSpec.width,
            outputSpec.height
        ).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            // Advertise the requested cadence to the vendor rate controller.
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            if (terminal != null) {
                // Baseline profile contains no CABAC or B-frames.
                setInteger(
                    MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                )
            }
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS)
            setInteger(MediaFormat.KEY_PRIORITY, 0)
            setLong("repeat-previous-frame-after", 1_000_000L / fps)
            setFloat(MediaFormat.KEY_OPERATING_RATE, fps.toFloat())
            if (encoderCapabilities?.isBitrateModeSupported(
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                ) == true
            ) {
                setInteger(
                    MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                )
            }
            // These keys exist from API 29; they cap the input rate, ask for one frame of output
            // latency, and disable B-frames.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps.toFloat())
                setInteger(MediaFormat.KEY_LATENCY, 1)
                setInteger("max-bframes", 0)
            }
        }
    }

    /**
     * Pulls encoder output until running turns false, with a 10 ms dequeue timeout so the flag is
     * rechecked. It caches codec config from format changes or config buffers, prefixes key frames
     * with it, and offers every frame with flag bit 1 for key frame and bit 2 for embedded config.
     */
    private fun drainCodec(codec: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        var codecConfig = emptyList<ByteArray>()
        // Zero lets the first pending request fire immediately.
        var nextHeaderRefreshAt = 0L

        while (running.get()) {
            val now = System.nanoTime()
            // When the 100 ms window is still closed, short-circuiting skips compareAndSet, so a
            // pending request stays set for a later pass.
            val keyFrameRequested = now >= nextHeaderRefreshAt &&
                requestKeyFrame.compareAndSet(true, false)
            if (keyFrameRequested) {
                nextHeaderRefreshAt = now + SYNC_REQUEST_INTERVAL_NANOS
                // A failed setParameters restores the flag, so the request is retried after the
                // interval.
                if (!requestSyncFrame(codec)) {
                    requestKeyFrame.set(true)
                }
            }
            val outputIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)
            when (outputIndex) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val outputFormat = codec.outputFormat
                    codecConfig = readCodecConfig(outputFormat)
                    val latency =
                        if (outputFormat.containsKey(MediaFormat.KEY_LATENCY)) {
                            outputFormat.getInteger(MediaFormat.KEY_LATENCY).toString()
                        } else {
                            "unspecified"
                        }
                    Log.i(
                        TAG,
                        "encoder=${codec.name}, outputLatencyFrames=$latency",
                    )
                }
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                else -> {
                    // Negative codes such as try-again-later carry no buffer, so they are skipped
                    // before the try and never released.
                    if (outputIndex < 0) continue
                    // The continues inside this try still run finally, so every dequeued index is
                    // released.
                    try {
                        val buffer = codec.getOutputBuffer(outputIndex) ?: continue
                        if (bufferInfo.size <= 0) continue
                        // Limits reading to the valid bytes that bufferInfo reports.
                        buffer.position(bufferInfo.offset)
                        buffer.limit(bufferInfo.offset + bufferInfo.size)
                        val encoded = ByteArray(bufferInfo.size)
                        buffer.get(encoded)
                        val normalized = H264AnnexB.normalize(encoded)

                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Codec-config buffers replace the cached SPS/PPS.
                            codecConfig = listOf(normalized)
                        } else {
                            val keyFrame =
                                (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            val sourceAccessUnit = if (
                                keyFrame &&
                                codecConfig.isNotEmpty()
                            ) {
                                // Config comes first in the joined list, so a receiver can start
                                // decoding from this key frame alone.
                                H264AnnexB.join(codecConfig + normalized)
                            } else {
                                normalized
                            }
                            val containsCodecConfig = keyFrame &&
                                codecConfig.isNotEmpty()
                            encodedFrames.offer(
                                H264AccessUnit(
                                    streamId = streamId,
                                    frameId = nextFrameId.getAndIncrement(),
                                    timestampMs =
                                        presentationEpochMs(bufferInfo.presentationTimeUs),
                                    width = outputSpec.width,
                                    height = outputSpec.height,
                                    flags = ((if (keyFrame) H264UdpPacketizer.FLAG_KEY_FRAME.toInt() else 0) or
                                        (if (containsCodecConfig) H264UdpPacketizer.FLAG_CONFIG_INCLUDED.toInt() else 0)).toByte(),
                                    payload = sourceAccessUnit,
                                )
                            )
                        }
                    } finally {
                        codec.releaseOutputBuffer(outputIndex, false)
                    }
                }
            }
        }
    }

    /**
     * Resolves and connects a UDP socket, publishes it for the control loop, then sends each frame
     * taken from the slot, timing send and queue delays, and reports FPS about once per second.
     * Port-unreachable errors drop the frame and request a key frame instead of ending the stream.
     */
    private fun networkLoop() {
        var socket: DatagramSocket? = null
        try {
            val remote = InetSocketAddress(host, port)
            // An unresolved host throws IllegalArgumentException here, which the catch below turns
            // into fail.
            require(!remote.isUnresolved) { "无法解析 Receiver 地址: $host" }
            socket = DatagramSocket().apply {
                sendBufferSize = UDP_SEND_BUFFER_BYTES
                receiveBufferSize = CONTROL_RECEIVE_BUFFER_BYTES
                soTimeout = CONTROL_RECEIVE_TIMEOUT_MS
                trafficClass = LOW_DELAY_TRAFFIC_CLASS
                terminal?.network?.bindSocket(this)
                // A connected socket only exchanges datagrams with this remote, and ICMP
                // rejections surface as PortUnreachableException on later calls.
                connect(remote)
            }
            socketRef.set(socket)
            val packetizer = H264UdpPacketizer(
                socket = socket,
                destination = remote,
                mjpeg = mjpeg
            )
            var lastStatusAt = SystemClock.elapsedRealtime()
            var framesSinceStatus = 0
            val sendSamples = ArrayDeque<Double>()
            val queueSamples = ArrayDeque<Double>()

            while (running.get()) {
                // A null from take ends the loop.
                val frame = encodedFrames.take() ?: break
                // Delta frames after a drop reference missing data, so they are discarded and
                // counted until a key frame arrives.
                if (discardUntilKeyFrame.get() && !frame.isKeyFrame) {
                    networkDroppedFrames.incrementAndGet()
                    continue
                }
                if (frame.isKeyFrame) discardUntilKeyFrame.set(false)
                val sendStartedAt = System.nanoTime()
                try {
                    packetizer.send(frame)
                } catch (_: PortUnreachableException) {
                    // A late ICMP port-unreachable drops this frame and waits for a key frame
                    // instead of failing the stream.
                    networkDroppedFrames.incrementAndGet()
                    discardUntilKeyFrame.set(true)
                    requestKeyFrame.set(true)
                    status(snapshot("reconnecting", "Receiver 暂时不可达；UDP 正在持续探测"))
                    waitAfterUnreachable()
                    continue
                }
                val sendFinishedAt = System.nanoTime()
                sendSamples.addLast((sendFinishedAt - sendStartedAt) / 1_000_000.0)
                // Queue delay: the time from the frame's queuedAtNanos to the start of its send,
                // in ms.
                queueSamples.addLast((sendStartedAt - frame.queuedAtNanos) / 1_000_000.0)
                // Both deques grow and shrink together, so they keep at most 120 samples each,
                // about 4 s at 30 fps.
                if (sendSamples.size > TIMING_SAMPLE_LIMIT) {
                    sendSamples.removeFirst()
                    queueSamples.removeFirst()
                }
                framesSinceStatus++
                val now = SystemClock.elapsedRealtime()
                val elapsed = now - lastStatusAt
                if (elapsed >= 1_000L) {
                    Log.i(
                        TAG,
                        "sendP50/P95Ms=${sendSamples.timingSummary()}, " +
                            "queueP50/P95Ms=${queueSamples.timingSummary()}, " +
                            "networkDrops=${networkDroppedFrames.get()}",
                    )
                    // For example, 31 frames over 1_033 ms gives 30.0 fps.
                    val currentFps = framesSinceStatus * 1_000.0 / elapsed
                    status(
                            snapshot(
                                "connected",
                                "${if (mjpeg) "MJPEG" else "H264"}/UDP · " +
                                    "${outputSpec.width}×${outputSpec.height} · " +
                                    "${bitrate / 1_000_000.0} Mbps",
                                currentFps
                            )
                        )
                    framesSinceStatus = 0
                    lastStatusAt = now
                }
            }
        } catch (throwable: Throwable) {
            if (running.get()) fail(throwable.message ?: "UDP 发送失败")
        } finally {
            // Clears the reference only if stop or fail has not already taken and closed this
            // socket.
            socketRef.compareAndSet(socket, null)
            socket?.close()
        }
    }

    /**
     * Runs only without terminal options. It waits for the network loop's socket, then reads
     * 10-byte big-endian requests: an int magic, a version byte, a request-type byte and an int
     * stream id. A matching request discards deltas and asks for a key frame; receive times out
     * every 250 ms so running is rechecked.
     */
    private fun controlLoop() {
        val packet = DatagramPacket(ByteArray(CONTROL_PACKET_BYTES), CONTROL_PACKET_BYTES)
        while (running.get()) {
            val currentSocket = socketRef.get()
            if (currentSocket == null) {
                // Wait until the network loop has opened the socket.
                try {
                    Thread.sleep(CONTROL_SOCKET_POLL_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
                continue
            }
            try {
                // receive shrinks length to the last datagram's size, so it is reset to the full
                // buffer before each call.
                packet.length = packet.data.size
                currentSocket.receive(packet)
                val input = ByteBuffer
                    .wrap(packet.data, 0, packet.length)
                    .order(ByteOrder.BIG_ENDIAN)
                // Short-circuiting rejects other lengths before reading, and each read advances
                // the buffer in field order.
                val valid = packet.length == CONTROL_PACKET_BYTES &&
                    input.int == CONTROL_MAGIC &&
                    input.get() == CONTROL_VERSION &&
                    input.get() == CONTROL_REQUEST_KEY_FRAME &&
                    input.int == streamId
                if (valid) {
                    discardUntilKeyFrame.set(true)
                    requestKeyFrame.set(true)
                }
            } catch (_: SocketTimeoutException) {
                // The timeout only lets the loop re-check running and socketRef.
            } catch (_: PortUnreachableException) {
                // ICMP rejections refer to an earlier datagram; keep the control channel alive.
            } catch (throwable: Throwable) {
                // Errors raised after stop or fail closed the socket are expected and ignored.
                if (running.get() && !currentSocket.isClosed) {
                    fail(throwable.message ?: "UDP 控制通道失败")
                }
            }
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so the loop ends through its running check.
     */
    private fun waitAfterUnreachable() {
        try {
            Thread.sleep(UNREACHABLE_RETRY_DELAY_MS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Must run on the main looper. With a projection it mirrors the screen at device density into
     * the surface; otherwise it creates an own-content presentation display at the spec's density
     * and shows the map presentation on it. A null display throws, and the posting lambda reports
     * that through fail.
     */
    private fun startSourceOnUiThread(surface: Surface) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Rechecked because stop or fail may run between posting and execution.
        if (!running.get()) return
        if (projection != null) {
            val display = projection.createVirtualDisplay(
                "moto-screen-mirror",
                outputSpec.width,
                outputSpec.height,
                context.resources.configuration.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface,
                null,
                mainHandler
            ) ?: error("Unable to create screen capture")
            virtualDisplay = display
            return
        }
        val display = context.getSystemService(DisplayManager::class.java)
            .createVirtualDisplay(
                "amap-h264-source",
                outputSpec.width,
                outputSpec.height,
                outputSpec.densityDpi,
                surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
            ) ?: error("无法创建独立 H.264 VirtualDisplay")
        virtualDisplay = display
        presentation = AmapVirtualDisplayPresentation(
            context,
            display.display,
            fps,
            terminalVideo = terminal != null,
            preview = terminal?.preview == true,
        ).also {
            it.show()
            it.resumeMap()
        }
    }

    /**
     * Returns null when nothing is active or when called on the main thread, where teardown runs
     * inline; waiting on a posted task from the main thread would never finish. Otherwise it
     * returns a latch released after the posted teardown.
     */
    private fun requestSourceStop(): CountDownLatch? {
        if (presentation == null && virtualDisplay == null) return null
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopSourceOnUiThread()
            return null
        }
        val stopped = CountDownLatch(1)
        mainHandler.post {
            try {
                stopSourceOnUiThread()
            } finally {
                stopped.countDown()
            }
        }
        return stopped
    }

    /**
     * Fields are cleared before release, so repeated calls return early; runCatching keeps one
     * failing release from skipping the other.
     */
    private fun stopSourceOnUiThread() {
        check(Looper.myLooper() == Looper.getMainLooper())
        val currentPresentation = presentation
        val currentVirtualDisplay = virtualDisplay
        presentation = null
        virtualDisplay = null
        runCatching { currentPresentation?.releaseMap() }
        runCatching { currentVirtualDisplay?.release() }
    }

    /**
     * Same teardown as stop, minus the joins and the wait for the source latch; the compareAndSet
     * lets only the first failure report its detail.
     */
    private fun fail(detail: String) {
        if (!running.compareAndSet(true, false)) return
        socketRef.getAndSet(null)?.close()
        encodedFrames.close()
        requestSourceStop()
        codecThread.interrupt()
        networkThread.interrupt()
        controlThread.interrupt()
        status(snapshot("error", detail))
    }

    /**
     * Keeps encoders that list AVC and accept this size at fps, treating a failed capability query
     * as unsupported. Before API 29, isHardwareAccelerated is unavailable, so the first candidate
     * wins.
     */
    private fun selectHardwareAvcEncoder(width: Int, height: Int): MediaCodecInfo {
        val candidates = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos
            .filter { codecInfo ->
                codecInfo.isEncoder &&
                    codecInfo.supportedTypes.any {
                        it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
                    }
            }
            .filter { codecInfo ->
                // Encoders whose capability query fails count as unsupported.
                runCatching {
                    val capabilities = codecInfo
                        .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    capabilities.videoCapabilities?.areSizeAndRateSupported(width, height, fps.toDouble()) == true
                }.getOrDefault(false)
            }
        // Prefer hardware-accelerated encoders, falling back to any supported one.
        return candidates.firstOrNull {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || it.isHardwareAccelerated
        }
            ?: candidates.firstOrNull()
            ?: error("设备没有支持 ${width}×${height}@30 的 H.264 encoder")
    }

    /**
     * Copies csd-0 and csd-1 from duplicates, so the format's own buffers keep their positions;
     * empty results are dropped.
     */
    private fun readCodecConfig(format: MediaFormat): List<ByteArray> =
        listOf("csd-0", "csd-1").mapNotNull { key ->
            format.getByteBuffer(key)?.duplicate()?.let { buffer ->
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                H264AnnexB.normalize(bytes).takeIf { it.isNotEmpty() }
            }
        }

    private fun requestSyncFrame(codec: MediaCodec): Boolean {
        // request-sync asks the running encoder for an IDR frame without restarting the stream.
        val result = runCatching {
            codec.setParameters(
                Bundle().apply {
                    putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                }
            )
        }
        result.exceptionOrNull()?.let { throwable ->
            Log.w(TAG, "Sync frame request failed; will retry", throwable)
        }
        return result.isSuccess
    }

    /**
     * Picks lower nearest-rank indexes: with 120 samples, the median is index 59 and p95 is index
     * (119 * 0.95).toInt() = 113.
     */
    private fun Collection<Double>.timingSummary(): String {
        if (isEmpty()) return "0.0/0.0"
        val sorted = sorted()
        val median = sorted[(sorted.size - 1) / 2]
        val p95 = sorted[((sorted.size - 1) * 0.95).toInt()]
        return String.format(Locale.ROOT, "%.1f/%.1f", median, p95)
    }

    /**
     * Treats presentationTimeUs as being on the System.nanoTime clock and shifts wall time back by
     * the encode age. With a clock of 5_000_000 µs and a pts of 4_980_000 µs, the age is 20 ms, so
     * the result is currentTimeMillis() - 20. A future pts clamps to age 0, and a pts of 0 or less
     * returns current time.
     */
    private fun presentationEpochMs(presentationTimeUs: Long): Long {
        if (presentationTimeUs <= 0L) return System.currentTimeMillis()
        val encodeAgeUs = ((System.nanoTime() / 1_000L) - presentationTimeUs).coerceAtLeast(0L)
        return System.currentTimeMillis() - encodeAgeUs / 1_000L
    }

    /**
     * droppedFrames is the sum of the two counters, each read separately at call time.
     */
    private fun snapshot(state: String, detail: String, fps: Double = 0.0) =
        StreamStatusSnapshot(
            state = state,
            detail = detail,
            fps = fps,
            droppedFrames = encoderDroppedFrames.get() + networkDroppedFrames.get(),
            captureDroppedFrames = encoderDroppedFrames.get(),
            networkDroppedFrames = networkDroppedFrames.get()
        )

    /**
     * The codec thread is interrupted by stop, so this keeps waiting through interrupts; otherwise
     * the surface could be released while the display still targets it. The interrupt flag is
     * restored afterwards.
     */
    private fun awaitUninterruptibly(latch: CountDownLatch) {
        var interrupted = false
        while (true) {
            try {
                latch.await()
                break
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
    }

    /**
     * Skips the join when a thread would wait on itself; failures and timeouts are ignored.
     */
    private fun joinWorker(thread: Thread) {
        if (Thread.currentThread() !== thread) {
            runCatching { thread.join(WORKER_JOIN_TIMEOUT_MS) }
        }
    }

    companion object {
        private const val TAG = "H264UdpStreamer"
        const val FPS = 30
        private const val CODEC_TIMEOUT_US = 10_000L
        private const val SOURCE_TIMEOUT_MS = 3_000L
        private const val SYNC_REQUEST_INTERVAL_NANOS = 100_000_000L
        private const val WORKER_JOIN_TIMEOUT_MS = 2_000L
        private const val I_FRAME_INTERVAL_SECONDS = 3
        private const val UDP_SEND_BUFFER_BYTES = 1_048_576
        private const val LOW_DELAY_TRAFFIC_CLASS = 0x10
        private const val CONTROL_RECEIVE_TIMEOUT_MS = 250
        private const val CONTROL_SOCKET_POLL_MS = 25L
        private const val UNREACHABLE_RETRY_DELAY_MS = 100L
        private const val TIMING_SAMPLE_LIMIT = 120
        private const val CONTROL_MAGIC = 0x4d484331
        private const val CONTROL_VERSION: Byte = 1
        private const val CONTROL_REQUEST_KEY_FRAME: Byte = 1
        /**
         * Four magic bytes, one version byte, one request byte and four stream-id bytes.
         */
        private const val CONTROL_PACKET_BYTES = 10
        private const val CONTROL_RECEIVE_BUFFER_BYTES = 8_192
    }
}
