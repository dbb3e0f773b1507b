package com.valraro.relay.helper

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.valraro.relay.logic.CaptureLiveLog
import com.valraro.relay.logic.HelperCapturePolicy
import com.valraro.relay.logic.HelperSessionPolicy
import com.valraro.relay.logic.HelperSourceFallback
import com.valraro.relay.logic.HelperSourceSwitch
import com.valraro.relay.logic.RecorderFormat
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Records audio through `MediaRecorder` (AAC in MPEG-4, mono) into [audioDir].
 * Parts rotate by size, and the source can be switched when it stays silent.
 */
class HelperRecorder(private val ctx: Context) {

    /**
     * Returns 0 once the recorder is closed, even though params keeps the last source.
     */
    val openedSource: Int get() = if (recorder != null) params?.source ?: 0 else 0

    /** Whether a session is actually capturing right now. */
    val running: Boolean get() = recorder != null

    /** Whether `source` failed to open during this run. */
    fun failedToOpen(source: Int): Boolean = (openFailures[source] ?: 0) > 0

    /**
     * -50 dBFS threshold on the current source's peak. A peak of 104 gives 20·log10(104/32767) ≈
     * -49.97 and counts as audible; 103 gives ≈ -50.05 and does not.
     */
    val lastSourceAudible: Boolean get() = peakDbOf(sourcePeak) > HelperCapturePolicy.AUDIBLE_PEAK_DB

    /** The source this run was started with. */
    var firstSource: Int = 0
        private set

    /**
     * Invoked on the sampler thread with the trigger reason and the chosen next source.
     */
    var onSwitchSource: ((reason: String, toSource: Int) -> Unit)? = null

    @Volatile
    private var sourceOpenedAt: Long = 0L

    @Volatile
    private var switching = false

    /** Whether the session moved off a source after it went silent. */
    @Volatile
    var switchedForSilence: Boolean = false
        private set

    @Volatile
    var switchOnSilence: Boolean = false

    /** Whether parts rotate seamlessly by size. */
    val seamless: Boolean get() = (params?.segmentBytes ?: 0L) > 0L

    val segmentBytes: Long get() = params?.segmentBytes ?: 0L

    private var partStartedAt: Long = 0L

    /**
     * Totals cover finalized parts only; the open part is added in stop() or nextStarted().
     */
    private var totalMs: Long = 0L

    private var totalKb: Long = 0L

    private val finalized = mutableListOf<String>()

    /**
     * Supplies the next part's file name. Null means nothing is reserved and the part stops at its
     * cap.
     */
    var nextName: (() -> String?)? = null

    /**
     * Called from the recorder's info listener whenever a part reaches its size cap.
     */
    var onSegmentLimit: (() -> Unit)? = null

    /** Called from the sampler thread when the silence watch fires. */
    var onSilenced: ((String) -> Unit)? = null

    var onFailure: ((String) -> Unit)? = null

    private var silenceWatch = HelperSessionPolicy.SilenceWatch()

    /** Last recorder error or `"no-space"`; `""` while healthy. */
    @Volatile
    var failure: String = ""
        private set

    /** Failed opens per source for the last run — see `HelperSourceFallback`. */
    private val openFailures = ConcurrentHashMap<Int, Int>()

    /**
     * Sources the switch watch found silent in this run; passed to
     * `HelperSourceSwitch.next` when picking the next source.
     */
    private val heardSilent = CopyOnWriteArraySet<Int>()

    /**
     * segmentBytes 0 means no size cap and no rotation.
     */
    private data class Params(val source: Int, val rate: Int, val bitrate: Int, val segmentBytes: Long)

    @Volatile
    private var params: Params? = null

    @Volatile
    private var switchWatch: HelperSourceSwitch.Watch = HelperSourceSwitch.Watch()

    /**
     * Grows by SAMPLE_MS per zero poll. For example, 10 zero polls add 1200 ms.
     */
    @Volatile
    private var zeroMs: Long = 0L

    @Volatile
    private var sampling = false

    /**
     * Identifies the current sampler thread. stopSampling waits only 400 ms, so an older thread
     * may still be running when a new open starts; it exits at its next loop check because its
     * token no longer matches.
     */
    @Volatile
    private var samplingToken: Any? = null

    /** ms spent client-silenced or mic-muted. */
    @Volatile
    private var muteMs: Long = 0L

    @Volatile
    private var micMuteNow = false

    /** Whether the framework reports this recording client as silenced (API 29+). */
    @Volatile
    private var silencedNow = false

    @Volatile
    private var inputDevice: Int = 0

    /**
     * Typed Any so the field needs no API 29 class; it holds an AudioRecordingCallback.
     */
    private var routeCallback: Any? = null

    private var sampler: Thread? = null

    private var captureStartedAt: Long = 0L

    private var captureStartedWall: Long = 0L

    fun start(
        fileName: String,
        source: Int,
        rate: Int,
        bitrate: Int,
        segmentMs: Long = 0L,
    ): Boolean {
        // Ends any previous run first. Its Stats are discarded and its sampler is stopped before
        // the fields are reset.
        stop()
        failure = ""
        finalized.clear()
        totalMs = 0L; totalKb = 0L; zeroMs = 0L; muteMs = 0L; peak = 0
        captureStartedAt = 0L; captureStartedWall = 0L; inputDevice = 0
        triedSources.clear(); heardSilent.clear(); openFailures.clear()
        // watchSource 0 makes the first successful open count as a new source, which resets the
        // switch watch.
        firstSource = source; watchSource = 0; sourcePeak = 0
        switching = false; switchedForSilence = false
        silenceWatch = HelperSessionPolicy.SilenceWatch()

        // Size cap per part only when seamless rotation applies.
        val segBytes = if (HelperSessionPolicy.seamless(segmentMs, bitrate)) {
            HelperSessionPolicy.segmentBytes(segmentMs, bitrate)
        } else 0L
        params = Params(source, rate, bitrate, segBytes)

        // Free space decides the first part's cap; unreadable space counts as unlimited.
        val freeBytes = runCatching {
            val dir = audioDir(ctx)
            dir.mkdirs()
            dir.usableSpace
        }.getOrElse { Long.MAX_VALUE }
        // A negative result means there is not enough room for even one part. Each fallback step
        // below repeats this check with its own cap.
        val startLimit = HelperSessionPolicy.partBytes(freeBytes, segBytes)
        if (startLimit < 0L) {
            failure = "no-space"
            HelperTrace.line("capture-fail", "no-space usable=${freeBytes / 1024}KB")
            return false
        }

        if (open(fileName, source, rate, bitrate, startLimit)) return true

        // Same source, lower rate/bitrate (`RecorderFormat.helperFallback`).
        RecorderFormat.helperFallback(rate, bitrate)?.let { fb ->
            val fbSegBytes = if (HelperSessionPolicy.seamless(segmentMs, fb.bitRate)) {
                HelperSessionPolicy.segmentBytes(segmentMs, fb.bitRate)
            } else 0L
            val fbLimit = HelperSessionPolicy.partBytes(freeBytes, fbSegBytes)
            if (fbLimit < 0L) return false
            // params must match before open, because the info listener reads params.segmentBytes
            // to decide on reservations.
            params = Params(source, fb.sampleRate, fb.bitRate, fbSegBytes)
            val ok = open(fileName, source, fb.sampleRate, fb.bitRate, fbLimit)
            HelperTrace.line(
                "capture-format",
                "fallback from=${rate}Hz/${bitrate}bps to=${fb.sampleRate}Hz/${fb.bitRate}bps ok=$ok",
            )
            if (ok) return true
        }

        // Then other sources (`HelperSourceFallback`).
        return openOtherSource(fileName, source, freeBytes, segmentMs)
    }

    /**
     * Tries the other sources in order after `failed` won't open, when
     * `failure` is worth retrying.
     */
    private fun openOtherSource(fileName: String, failed: Int, freeBytes: Long, segmentMs: Long): Boolean {
        if (!HelperSourceFallback.worthTrying(failure)) return false
        val cur = params ?: return false
        // This is queried directly each time, unlike the cached unprocessedSupported().
        val hasUnprocessed = runCatching {
            (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        }.getOrDefault(false)
        val segBytes = if (HelperSessionPolicy.seamless(segmentMs, cur.bitrate)) {
            HelperSessionPolicy.segmentBytes(segmentMs, cur.bitrate)
        } else 0L
        val limit = HelperSessionPolicy.partBytes(freeBytes, segBytes)
        if (limit < 0L) return false

        val tried = mutableListOf<Int>()
        for (src in HelperSourceFallback.after(failed, hasUnprocessed)) {
            tried += src
            // params is updated before each open for the same reason: callbacks of the new
            // recorder read its segmentBytes.
            params = Params(src, cur.rate, cur.bitrate, segBytes)
            if (open(fileName, src, cur.rate, cur.bitrate, limit)) {
                HelperTrace.line(
                    "capture-source",
                    "fallback from=$failed to=$src tried=${tried.joinToString(",")} ok=true",
                )
                return true
            }
        }
        // When no source opens, params goes back to the values before fallback, so the failed
        // candidates leave nothing behind.
        params = cur
        HelperTrace.line(
            "capture-source",
            "fallback from=$failed tried=${tried.joinToString(",")} ok=false",
        )
        return false
    }

    /**
     * Stops the current part and reopens on `alt`. If that fails, the
     * previous source is reopened; if that fails too, the remaining
     * fallback sources other than `alt` are tried.
     */
    fun switchSource(
        fileName: String,
        alt: Int,
        segmentBytes: Long = params?.segmentBytes ?: 0L,
    ): Boolean {
        val cur = params ?: run {
            switching = false
            return false
        }
        val from = cur.source
        // stop() finalizes the current part into finalized and the totals. The new source then
        // writes fileName as a new part.
        stop()
        params = cur.copy(source = alt)
        if (open(fileName, alt, cur.rate, cur.bitrate, segmentBytes)) {
            switchedForSilence = true
            HelperTrace.line("capture-source", "switch from=$from to=$alt ok=true parts=${finalized.size}")
            return true
        }

        params = cur
        // The alt attempt deleted its file on failure, so fileName is free to reopen on the
        // previous source.
        val restored = open(fileName, from, cur.rate, cur.bitrate, segmentBytes)
        HelperTrace.line(
            "capture-source",
            "switch from=$from to=$alt ok=false back=$restored parts=${finalized.size}",
        )
        if (restored) {
            // The failed open of alt never reached the watchSource update, so watchSource still
            // equals from and open() keeps the already fired watch; rearming here restarts the
            // silence judgement for the restored source.
            rearmWatch()
        } else {
            // Both opens failed — rescue with any other fallback source
            // rather than dropping a call that could still be recorded.
            for (rescue in HelperSourceFallback.after(from, unprocessedSupported())) {
                // alt is skipped because it has just failed in this call.
                if (rescue == alt) continue
                params = cur.copy(source = rescue)
                if (open(fileName, rescue, cur.rate, cur.bitrate, segmentBytes)) {
                    HelperTrace.line("capture-source", "switch-rescue from=$from to=$rescue ok=true")
                    switching = false
                    return true
                }
            }
            params = cur
            HelperTrace.line("capture-source", "switch-rescue from=$from ok=false")
        }
        switching = false
        return restored
    }

    /** Restarts the switch watch once the call connects. */
    fun onCallConnected() {
        if (recorder == null || switching) return
        rearmWatch()
        HelperTrace.line("capture-source", "rearm on-connect src=$watchSource t=${sinceStart()}ms")
    }

    /** Restarts the silence judgement for the current source. */
    private fun rearmWatch() {
        sourceOpenedAt = SystemClock.elapsedRealtime()
        switchWatch = HelperSourceSwitch.Watch()
    }

    /** Clears the in-flight switch flag. */
    fun switchDone() {
        switching = false
    }

    /** Whether the device supports the UNPROCESSED source; cached after the first query. */
    private fun unprocessedSupported(): Boolean {
        unprocessedSupported?.let { return it }
        val v = runCatching {
            (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        }.getOrDefault(false)
        unprocessedSupported = v
        return v
    }
    private var unprocessedSupported: Boolean? = null

    fun rotate(fileName: String, segmentBytes: Long = params?.segmentBytes ?: 0L): Boolean {
        val cur = params ?: return false
        // When the last part was unusable, no new part is opened and capture stays stopped.
        if (stop().file == null) return false
        val ok = open(fileName, cur.source, cur.rate, cur.bitrate, segmentBytes)
        HelperTrace.line("capture-rotate", "→ $fileName ok=$ok finalized=${finalized.size}")
        return ok
    }

    fun partNames(): List<String> = finalized.toList()

    private val triedSources = CopyOnWriteArrayList<Int>()

    val lastSource: Int get() = params?.source ?: 0

    /** The source being judged now (`switchWatch` is one instance per source). */
    @Volatile
    private var watchSource: Int = 0

    /** Peak for the current source (`watchSource`). */
    @Volatile
    private var sourcePeak = 0

    private fun open(
        fileName: String,
        source: Int,
        sampleRate: Int,
        bitRate: Int,
        segmentBytes: Long,
    ): Boolean {
        // Cleared so an error reported by an earlier instance does not steer fallback for this
        // open.
        failure = ""
        if (source !in triedSources) triedSources += source
        val dir = audioDir(ctx)
        dir.mkdirs()
        val file = File(dir, fileName)
        val rec = newRecorder()
        try {
            rec.setAudioSource(source)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioChannels(1)
            rec.setAudioSamplingRate(sampleRate)
            rec.setAudioEncodingBitRate(bitRate)
            if (segmentBytes > 0L) rec.setMaxFileSize(segmentBytes)
            rec.setOutputFile(file.absolutePath)
            // Unlike the info listener, this one has no identity check, so errors from any
            // instance update failure.
            rec.setOnErrorListener { _, what, extra ->
                failure = "what=$what extra=$extra"
                HelperTrace.line("capture-error", "file=$fileName $failure")
                onFailure?.invoke(failure)
            }
            rec.setOnInfoListener { mr, what, _ ->
                // Identity check stops a lingering old instance from firing
                // rotations into the current session.
                if (mr === recorder) onInfo(mr, what)
            }
            rec.prepare()
            rec.start()
            // recorder and target are assigned only after start succeeds, so a failed open leaves
            // them null.
            recorder = rec
            target = file
            // Any reservation belonged to the previous recorder instance.
            nextReserved = null
            openLimit = segmentBytes
            partStartedAt = SystemClock.elapsedRealtime()
            // Only the first successful open of a run sets the start times. Later parts and
            // switches keep them.
            if (captureStartedAt == 0L) {
                captureStartedAt = partStartedAt
                captureStartedWall = System.currentTimeMillis()
            }
            // Judge a switched source on its own body of evidence.
            if (source != watchSource) {
                watchSource = source
                sourceOpenedAt = partStartedAt
                switchWatch = HelperSourceSwitch.Watch()
                sourcePeak = 0
            }
            switching = false
            watchRoute(rec)
            startSampling(rec)
            HelperTrace.line(
                "capture",
                "start file=$fileName src=$source rate=$sampleRate bitrate=$bitRate " +
                    "seamless=${if (segmentBytes > 0L) "${segmentBytes / 1024}KB" else "off"}",
            )
            return true
        } catch (e: Exception) {
            HelperTrace.line("capture-fail", "src=$source ${e.javaClass.simpleName}: ${e.message}")
            // The per-source failure counts feed failedToOpen and
            // HelperSourceFallback/HelperSourceSwitch.next.
            openFailures.merge(source, 1, Int::plus)
            runCatching { rec.release() }
            // The partly created output file is removed so no empty part is left behind.
            runCatching { file.delete() }
            recorder = null
            target = null
            return false
        }
    }

    private fun onInfo(r: MediaRecorder, what: Int) {
        when (what) {
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                // reservesNext is false when this open's cap is below the nominal segment size, a
                // small part sized by free space. The caller reopens after checking space again.
                // onSegmentLimit is called in both cases.
                if (HelperSessionPolicy.reservesNext(openLimit, params?.segmentBytes ?: 0L)) {
                    HelperTrace.line(
                        "capture-rotate",
                        "limit-reached reserved=${nextReserved != null} — 이어 담기를 잇지 못했다",
                    )
                } else {
                    HelperTrace.line(
                        "capture-rotate",
                        "limit-reached small-part=${openLimit / 1024}KB — 남은 자리를 다시 보고 연다",
                    )
                }
                onSegmentLimit?.invoke()
            }
            MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED -> {
                // The previous part is finalized and the new one is recording.
                nextStarted()
            }
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING -> reserveNext(r)
        }
    }

    /**
     * Reserves the next part file before the current one hits its size cap.
     * If this fails, the part stops at the cap and `onSegmentLimit` is called.
     */
    private fun reserveNext(r: MediaRecorder) {
        // Only one reservation is made per part.
        if (nextReserved != null) return
        val segmentBytes = params?.segmentBytes ?: 0L
        if (!HelperSessionPolicy.reservesNext(openLimit, segmentBytes)) {
            HelperTrace.line(
                "capture-rotate",
                "reserve-skip small=${openLimit / 1024}KB nominal=${segmentBytes / 1024}KB" +
                    " — 한도에서 남은 자리를 다시 보고 연다",
            )
            return
        }
        val name = nextName?.invoke()
        if (name == null) {
            HelperTrace.line("capture-rotate", "reserve-none — 다음 조각을 열 수 없다(이름·자리)")
            return
        }
        val file = File(audioDir(ctx), name)
        try {
            // setNextOutputFile throws when the recorder cannot accept a next file.
            r.setNextOutputFile(file)
            nextReserved = file
        } catch (e: Throwable) {
            // Drop a 0-byte leftover of the refused reservation.
            runCatching { if (file.length() == 0L) file.delete() }
            HelperTrace.line("capture-rotate", "reserve-fail ${e.javaClass.simpleName}: ${(e.message ?: "").take(100)}")
        }
    }

    /** Delivered after the previous part is closed — pure bookkeeping. */
    private fun nextStarted() {
        // Ignores the event unless both a current part and a reservation exist.
        val closed = target ?: return
        val next = nextReserved ?: return
        val now = SystemClock.elapsedRealtime()
        totalMs += now - partStartedAt
        // Whole KB per part, truncated. A 1,500-byte part adds 1.
        totalKb += closed.length() / 1024
        finalized += closed.name
        target = next
        nextReserved = null
        partStartedAt = now
        HelperTrace.line(
            "capture-rotate",
            "seamless → ${next.name} parts=${finalized.size} t=${now - captureStartedAt}ms",
        )
    }

    /** Summary left after each run. */
    data class Note(
        val at: Long,
        val ms: Long,
        val kb: Long,
        val peak: Int,
    ) {
        val peakDb: Double get() = peakDbOf(peak)
        val audible: Boolean get() = peakDb > HelperCapturePolicy.AUDIBLE_PEAK_DB
    }

    /** Result of a capture run; [file] is the last part. */
    data class Stats(
        val file: File?,
        val ms: Long,
        val kb: Long,
        val peak: Int,
        /** Finalized part names in order, including `file` */
        val parts: List<String> = emptyList(),
        /** ms spent at maxAmplitude 0 */
        val zeroMs: Long = 0L,
        /** ms while client-silenced or mic-muted */
        val muteMs: Long = 0L,
        /** Active input device — `AudioDeviceInfo.TYPE_*`, 0 if unknown. */
        val inputDevice: Int = 0,
        /** SystemClock.elapsedRealtime at the first start of this run. */
        val startedElapsed: Long = 0L,
        /** Wall clock matching [startedElapsed]. */
        val startedWall: Long = 0L,
    ) {
        val name: String get() = file?.name ?: ""
        val peakDb: Double get() = peakDbOf(peak)
        val audible: Boolean get() = peakDb > HelperCapturePolicy.AUDIBLE_PEAK_DB
        companion object {
            fun empty() = Stats(null, 0L, 0L, 0)
        }
    }

    /** Highest amplitude seen so far in this run. */
    fun livepeak(): Int = peak

    @Volatile
    private var peak: Int = 0

    private var recorder: MediaRecorder? = null
    private var target: File? = null

    /** The next part, reserved on `MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING`. */
    private var nextReserved: File? = null

    /** Max file size set on the current open; zero when there is no cap. */
    private var openLimit: Long = 0L

    /**
     * The Context constructor exists from API 31.
     */
    private fun newRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx)
        else @Suppress("DEPRECATION") MediaRecorder()

    private fun sinceStart(): Long =
        if (captureStartedAt == 0L) 0L else SystemClock.elapsedRealtime() - captureStartedAt

    /** Logs client-silencing and input-device changes of this recording (API 29+). */
    private fun watchRoute(r: MediaRecorder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        runCatching {
            val cb = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                    // Only the first configuration in the list is examined.
                    val c = configs?.firstOrNull() ?: return
                    noteConfig(c, via = "cb")
                }
            }
            // Callbacks are delivered on the main thread.
            r.registerAudioRecordingCallback(ctx.mainExecutor, cb)
            routeCallback = cb
        }.onFailure { HelperTrace.line("capture-route", "callback-fail ${it.javaClass.simpleName}") }
    }

    private fun unwatchRoute(r: MediaRecorder) {
        // Cleared first, so a second call does nothing.
        val cb = routeCallback ?: return
        routeCallback = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            cb is AudioManager.AudioRecordingCallback
        ) {
            runCatching { r.unregisterAudioRecordingCallback(cb) }
        }
    }

    private fun noteConfig(c: AudioRecordingConfiguration, via: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val s = c.isClientSilenced
        val dev = runCatching { c.audioDevice?.type ?: 0 }.getOrDefault(0)
        // Nothing is logged unless silencing changed or a known device differs. Device type 0
        // counts as unknown, not as a change.
        if (s == silencedNow && (dev == 0 || dev == inputDevice)) return
        silencedNow = s
        // Remember when the input device changed.
        if (dev != 0 && inputDevice != 0 && dev != inputDevice) {
            lastRouteChangeAt = SystemClock.elapsedRealtime()
        }
        if (dev != 0) inputDevice = dev
        // Log mode, communication device and mute state alongside.
        val mgr = runCatching {
            ctx.getSystemService(AudioManager::class.java)
        }.getOrNull()
        val mode = runCatching { mgr?.mode }.getOrNull()
        val commDev = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { mgr?.communicationDevice?.type }.getOrNull()
        } else null
        val mute = runCatching { mgr?.isMicrophoneMute }.getOrNull()
        HelperTrace.line(
            "capture-route",
            "t=${sinceStart()}ms silenced=$s dev=$dev mode=$mode comm=${commDev ?: "-"} mute=$mute via=$via",
        )
    }

    /**
     * Polls `maxAmplitude` every [SAMPLE_MS] on a daemon thread and drives
     * the source-switch and silence watches.
     */
    private fun startSampling(r: MediaRecorder) {
        sampling = true
        val token = Any()
        samplingToken = token
        // Silencing state is reset for each open; the route callback or the poll sets it again.
        silencedNow = false
        val am = runCatching {
            ctx.getSystemService(AudioManager::class.java)
        }.getOrNull()
        sampler = Thread {
            var polled = 0
            var winMax = 0
            var winZero = 0
            val span = CaptureLiveLog.Span()
            fun flushWin(total: Int) {
                for (line in span.add(
                    winMax, winZero, total,
                    CaptureLiveLog.shape(winZero, total, silencedNow, micMuteNow),
                    sinceStart(),
                )) {
                    liveLine(line)
                }
                winMax = 0
                winZero = 0
            }
            // Runs until stopSampling clears the flag or a newer open replaces the token.
            while (sampling && samplingToken === token) {
                // maxAmplitude reports the highest amplitude since the previous call. A throwing
                // call counts as 0, so it is also counted as a zero poll.
                val a = runCatching { r.maxAmplitude }.getOrDefault(0)
                if (a > peak) peak = a
                // Peak for the current source; read by lastSourceAudible.
                if (a > sourcePeak) sourcePeak = a
                if (a > winMax) winMax = a
                if (a <= 0) {
                    zeroMs += SAMPLE_MS
                    winZero++
                }
                if (silencedNow || micMuteNow) muteMs += SAMPLE_MS
                // Next source while the current source is still silent. `switching`
                // keeps a later tick from re-switching while the new open is in
                // flight.
                if (switchOnSilence && !switching) {
                    val trigger = switchWatch.tick(
                        SystemClock.elapsedRealtime() - sourceOpenedAt,
                        a,
                        silencedNow,
                        micMuteNow,
                    )
                    if (trigger != null) {
                        // The source is marked silent before picking the next one, so
                        // HelperSourceSwitch.next can pass it over.
                        heardSilent += watchSource
                        val next = HelperSourceSwitch.next(
                            watchSource,
                            heardSilent,
                            openFailures,
                            unprocessedSupported(),
                        )
                        val handler = onSwitchSource
                        if (next != null && handler != null) {
                            // Set before the handler runs so later ticks make no second switch
                            // decision. It is cleared by a successful open, by switchSource
                            // returning, or by switchDone.
                            switching = true
                            HelperTrace.line(
                                "capture-source",
                                "silent src=$watchSource why=$trigger t=${sinceStart()}ms " +
                                    "→ $next tried=${triedSources.joinToString(",")}",
                            )
                            handler.invoke(trigger, next)
                        } else {
                            HelperTrace.line(
                                "capture-source",
                                "silent src=$watchSource why=$trigger t=${sinceStart()}ms " +
                                    "— 갈아탈 소스가 없다 tried=${triedSources.joinToString(",")}",
                            )
                        }
                    }
                }
                // Hold the silence warning while a source switch may still help.
                val holdingWarning = HelperSourceSwitch.holdsWarning(
                    switchOnSilence,
                    switching,
                    switchWatch.fired,
                    SystemClock.elapsedRealtime() - sourceOpenedAt,
                    switchOnSilence &&
                        HelperSourceSwitch.next(
                            watchSource, heardSilent, openFailures, unprocessedSupported(),
                        ) != null,
                )
                if (!holdingWarning) {
                    // The silence watch runs on time since capture start, whereas the switch watch
                    // runs on time since the source opened.
                    val silence = silenceWatch.tick(sinceStart(), a, silencedNow, micMuteNow)
                    if (silence != null) {
                        HelperTrace.line(
                            "capture-silenced",
                            "t=${sinceStart()}ms why=$silence zeroMs=$zeroMs muteMs=$muteMs dev=$inputDevice",
                        )
                        onSilenced?.invoke(silence)
                    }
                }
                polled++
                // One live line per window of 17 polls.
                if (polled % 17 == 0) { // ≈ 2 s at 120 ms polls
                    // Refresh mute state and the active configuration once per window.
                    micMuteNow = runCatching { am?.isMicrophoneMute ?: false }.getOrDefault(false)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        runCatching { r.activeRecordingConfiguration }.getOrNull()?.let { noteConfig(it, via = "poll") }
                    }
                    flushWin(17)
                }
                // An interrupt is ignored; only the loop condition ends the thread.
                try { Thread.sleep(SAMPLE_MS) } catch (_: Throwable) {}
            }
            // Flush the unfinished window.
            val partial = polled % 17
            if (partial > 0) {
                flushWin(partial)
            }
            span.flush()?.let(::liveLine)
        }.apply { isDaemon = true; name = "helper-capture-sample"; start() }
    }

    private fun liveLine(line: CaptureLiveLog.Line) {
        HelperTrace.line(
            "capture-live",
            "t=${line.endMs}ms max=${line.max} zero=${line.zeros}/${line.ticks} " +
                "win=${line.windows} peak=$peak silenced=${line.shape?.silenced ?: silencedNow} " +
                "mute=${line.shape?.mute ?: micMuteNow}",
        )
    }

    private fun stopSampling() {
        sampling = false
        samplingToken = null
        // Waits at most 400 ms. The token keeps a thread that outlives this wait from sampling
        // further.
        sampler?.let { runCatching { it.join(400L) } }
        sampler = null
    }

    /** Stops capture and returns the run's totals. [Stats.file] is the last part. */
    fun stop(): Stats {
        // Sampling stops before r is stopped and released, so the poller is not meant to read a
        // released recorder.
        stopSampling()
        // With no recorder, the method returns the totals of parts already finalized, or empty
        // totals if there are none.
        val r = recorder ?: return if (finalized.isEmpty()) Stats.empty() else stats(null, totalMs, totalKb)
        var countedFile = target
        recorder = null
        target = null
        var partMs = SystemClock.elapsedRealtime() - partStartedAt

        // MediaRecorder.stop throws when no valid data was received. Failure here does not end the
        // method; the salvage path below decides what to keep.
        val stopped = runCatching { r.stop() }.isSuccess
        unwatchRoute(r)
        runCatching { r.release() }

        // A reserved next part that already holds data becomes the last part;
        // an empty reservation is deleted.
        val reserved = nextReserved
        nextReserved = null
        if (reserved != null) {
            // A reserved file that already holds data means the recorder switched output before
            // NEXT_OUTPUT_FILE_STARTED was delivered. The closed part is counted here, and the
            // reserved one becomes the part judged below, starting from 0 ms.
            if (countedFile != null && reserved.isFile && reserved.length() > 0L) {
                finalized += countedFile.name
                totalKb += countedFile.length() / 1024
                totalMs += partMs
                HelperTrace.line("capture-rotate", "late-switch → ${reserved.name} parts=${finalized.size}")
                countedFile = reserved
                partMs = 0L
            } else {
                runCatching { if (reserved.length() == 0L) reserved.delete() }
            }
        }

        // A refused stop can still leave a playable file.
        var salvaged = false
        if (!stopped && countedFile != null && countedFile.isFile) {
            val playable = playableMs(countedFile)
            if (playable > 0L) {
                partMs = playable
                salvaged = true
                HelperTrace.line("capture-salvage", "stop-refused 재생됨 ms=$playable file=${countedFile.name}")
            }
        }
        // This path is taken when stop was refused and nothing playable was salvaged, or when
        // there is no part file on disk. Otherwise the part is counted below.
        if (!stopped && !salvaged || countedFile == null || !countedFile.isFile) {
            // No usable part: a refused one is kept only if the policy says so.
            val emptyBytes = countedFile?.takeIf { it.isFile }?.length() ?: 0L
            // Only a refused stop can keep its file, and only when the policy accepts its size,
            // duration and bitrate.
            val keepBroken = !stopped && HelperSessionPolicy.keepsRefusedPart(
                emptyBytes,
                partMs,
                params?.bitrate ?: 0,
            )
            HelperTrace.line(
                "capture-empty",
                "ms=$partMs kb=${emptyBytes / 1024} reason=" +
                    (if (stopped) "no-file" else "stop-refused") +
                    if (keepBroken) " kept=${countedFile?.name}" else "",
            )
            if (!keepBroken) runCatching { countedFile?.delete() }
            // The summary note is written here only when earlier parts exist, so a run whose only
            // part was unusable leaves the previous note in place.
            return stats(null, totalMs, totalKb).also { if (it.parts.isNotEmpty()) note(ctx, it) }
        }
        finalized += countedFile.name
        // The open part is added to the totals. For example, totals of 60000 ms and 940 KB plus a
        // 30000 ms part of 470 KB give 90000 ms and 1410 KB.
        val out = stats(countedFile, totalMs + partMs, totalKb + countedFile.length() / 1024)
        totalMs = out.ms; totalKb = out.kb
        HelperTrace.line(
            "capture",
            "done ms=${out.ms} part=$partMs kb=${out.kb} peak=${out.peak} db=${"%.1f".format(out.peakDb)} " +
                "audible=${out.audible} parts=${out.parts.size} zeroMs=${out.zeroMs} muteMs=${out.muteMs} dev=${out.inputDevice}",
        )
        note(ctx, out)
        return out
    }

    private fun stats(file: File?, ms: Long, kb: Long) =
        Stats(file, ms, kb, peak, finalized.toList(), zeroMs, muteMs, inputDevice, captureStartedAt, captureStartedWall)

    companion object {
        fun audioDir(ctx: Context): File = File(ctx.filesDir, "audio")

        /**
         * Longest track duration in ms as `MediaExtractor` reads it; 0 when
         * the file cannot be read or has no tracks.
         */
        fun playableMs(file: File): Long {
            // KEY_DURATION is in microseconds, so 90,500,000 µs becomes 90,500 ms. A file with no
            // tracks makes maxOf throw, and that returns 0 through the catch.
            val ex = MediaExtractor()
            return try {
                ex.setDataSource(file.absolutePath)
                (0 until ex.trackCount).maxOf { i ->
                    val f = ex.getTrackFormat(i)
                    if (f.containsKey(MediaFormat.KEY_DURATION)) {
                        f.getLong(MediaFormat.KEY_DURATION) / 1000
                    } else 0L
                }
            } catch (_: Exception) {
                0L
            } finally {
                runCatching { ex.release() }
            }
        }

        private const val PREFS = "helper-capture"

        /** Amplitude poll interval of the sampler thread. */
        private const val SAMPLE_MS = 120L

        /** Elapsed realtime of the last input-device change seen while recording; 0 if none. */
        @Volatile
        var lastRouteChangeAt: Long = 0L
            private set
        private const val KEEP_MS = 72L * 60 * 60 * 1000  // 3 days
        // dBFS against a full scale of 32767. A peak of 32767 gives 0 dB and 3277 gives about -20
        // dB; zero or below gives -100.
        internal fun peakDbOf(peak: Int): Double =
            if (peak <= 0) HelperCapturePolicy.NO_DB else 20.0 * Math.log10(peak / 32767.0)

        /** ms since the last route change, or null if none was seen. */
        fun routeChangedAgo(nowElapsed: Long): Long? {
            val at = lastRouteChangeAt
            return if (at <= 0L) null else nowElapsed - at
        }

        fun note(ctx: Context, stats: Stats) {
            runCatching {
                // Each run overwrites the previous note, and apply writes asynchronously.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong("at", System.currentTimeMillis())
                    .putLong("ms", stats.ms)
                    .putLong("kb", stats.kb)
                    .putInt("peak", stats.peak)
                    .apply()
            }
        }

        fun lastNote(ctx: Context): Note? {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val at = p.getLong("at", 0L)
            // An at value of 0 means no note has been written.
            if (at == 0L) return null
            return Note(at, p.getLong("ms", 0L), p.getLong("kb", 0L), p.getInt("peak", 0))
        }

        /** Deletes audio files older than [KEEP_MS]. */
        fun sweep(ctx: Context) {
            // Files are judged by last-modified time against a cutoff 72 hours back.
            val cutoff = System.currentTimeMillis() - KEEP_MS
            runCatching {
                audioDir(ctx).listFiles()?.forEach { f ->
                    if (f.lastModified() < cutoff) f.delete()
                }
            }
        }
    }
}
