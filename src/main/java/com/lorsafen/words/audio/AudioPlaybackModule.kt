/*
 * Plays a queue of audio URLs one after another for the JS side and reports "ended" or "error"
 * through a device event. Every public call is posted to the main looper, so the queue, session
 * flags and generation counter change only on the main thread. The generation counter is bumped
 * whenever a session starts or stops, and each delayed runnable or async callback compares the
 * generation it captured so that stale work is dropped. playNextQueuedUrl pops a URL, checks the
 * disk cache and hands it to SoundPool or to a reused MediaPlayer, whose completion loops back
 * until the queue is empty.
 */
package com.lorsafen.words.audio

import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executors

/**
 * Native playback on Android: queued URLs play from the on-disk cache when present
 * (SoundPool for a single short clip at 1.0×, otherwise [MediaPlayer]); uncached URLs
 * are streamed by [MediaPlayer] while being prefetched into the cache in the background.
 */
class AudioPlaybackModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val TAG = "AudioPlayback"
    /**
     * Payload is a map with "event" ("ended" or "error") and, for errors, "message".
     */
    private const val EVENT_TRANSPORT = "AudioPlaybackTransport"
    /** 非 1.0 倍速时，最短墙钟播放时长额外留出的余量（ms）。 */
    private const val STREAM_COMPLETION_FUDGE_MS = 180L
  }

  /**
   * The module is registered with React Native under the same string used as the log tag.
   */
  override fun getName(): String = TAG

  private val main = Handler(Looper.getMainLooper())
  /**
   * Shared by MediaPlayer teardown and cache prefetches; at most four run at once and the rest
   * wait in the pool's queue.
   */
  private val ioExecutor = Executors.newFixedThreadPool(4)
  /**
   * One MediaPlayer is reused across segments through obtainStreamPlayer; it is null after a hard
   * release.
   */
  private var streamPlayer: MediaPlayer? = null
  /**
   * URLs still to play in the current session, consumed from the front by playNextQueuedUrl.
   */
  private val urlQueue = ArrayDeque<String>()
  /**
   * True from the first segment until the queue finishes or stop/abort runs; callbacks that find
   * it false do nothing further.
   */
  private var playSessionActive = false
  /** 播放完成后延迟再发 ended（ms）；0 表示完成后立即发。 */
  private var sessionEndDelayMs: Long = 0
  /**
   * Only when true do pause and resume act, and the SoundPool path is skipped.
   */
  private var playIsLongAudio = false
  /**
   * Incremented by playUrls, stop, abort and an inactive playNextQueuedUrl; captured copies that
   * no longer match mark a callback as belonging to an old session.
   */
  private var wordSessionGeneration = 0
  /**
   * Clamped to 0.5–3.0 by playUrls; any value more than 0.001 away from 1 disables SoundPool and
   * turns on the minimum wall-clock check.
   */
  private var sessionPlaybackRate = 1f

  /** 本会话第几段（从 0），用于日志 */
  private var sessionSegmentIndex = 0
  /**
   * Number of URLs accepted by playUrls; SoundPool is used only when it is exactly 1.
   */
  private var sessionTotalSegments = 0

  private var wordSoundPool: SoundPool? = null
  /**
   * Sample IDs of loaded clips, so replaying the same URL skips reloading; cleared only when the
   * pool is released.
   */
  private val urlToSoundId = LinkedHashMap<String, Int>()
  /**
   * Clip lengths in ms, read once per URL, used to time the end of a SoundPool segment.
   */
  private val urlDurationMs = LinkedHashMap<String, Long>()
  /** 与 [SoundPool.setOnLoadCompleteListener] 回调串行，避免并发读写。 */
  private val soundLoadWaiters = LinkedHashMap<Int, (Boolean) -> Unit>()
  private val soundLoadWaitersLock = Any()

  /**
   * 0 means no SoundPool stream is active, matching SoundPool.play returning 0 on failure.
   */
  private var activeWordStreamId: Int = 0
  private var soundPoolEndRunnable: Runnable? = null

  private var endEmitRunnable: Runnable? = null
  private var streamCompletionTailRunnable: Runnable? = null
  /**
   * Both this and the next field are set by recordStreamSegmentWallClock; zero in either disables
   * the minimum-duration wait.
   */
  private var currentStreamWallStartMs = 0L
  private var currentStreamMinWallMs = 0L
  private var effectPlayer: MediaPlayer? = null

  /**
   * The emit runs on the UI queue thread; if the JS module cannot be reached the exception is
   * swallowed and the event is dropped.
   */
  private fun emitTransport(event: String, message: String? = null) {
    val p = Arguments.createMap()
    p.putString("event", event)
    if (message != null) {
      p.putString("message", message)
    }
    reactContext.runOnUiQueueThread {
      try {
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(EVENT_TRANSPORT, p)
      } catch (e: Exception) {
        // no bridge
      }
    }
  }

  /**
   * Speech attributes shared by the SoundPool and the stream player; obtainStreamPlayer applies
   * them again after each reset.
   */
  private fun streamAudioAttributes(): AudioAttributes =
    AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()

  /**
   * Creates the pool lazily with up to eight streams. The load listener hops to the main thread,
   * removes the waiter for that sample under the lock and calls it with true when status is 0; a
   * load with no waiter is ignored.
   */
  private fun ensureWordSoundPool(): SoundPool {
    wordSoundPool?.let { return it }
    val p =
      SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(streamAudioAttributes())
        .build()
    p.setOnLoadCompleteListener { _, sampleId, status ->
      main.post {
        val cb = synchronized(soundLoadWaitersLock) { soundLoadWaiters.remove(sampleId) }
        cb?.invoke(status == 0)
      }
    }
    wordSoundPool = p
    return p
  }

  /**
   * Sample IDs and durations are cleared with the pool because the IDs belong to it; pending
   * waiters are dropped, so their callbacks never run.
   */
  private fun releaseWordSoundPool() {
    cancelSoundPoolEndSchedule()
    stopActiveWordStream()
    try {
      wordSoundPool?.release()
    } catch (_: Exception) {
    }
    wordSoundPool = null
    urlToSoundId.clear()
    urlDurationMs.clear()
    synchronized(soundLoadWaitersLock) { soundLoadWaiters.clear() }
  }

  private fun stopActiveWordStream() {
    val id = activeWordStreamId
    if (id != 0) {
      try {
        wordSoundPool?.stop(id)
      } catch (_: Exception) {
      }
      activeWordStreamId = 0
    }
  }

  private fun cancelSoundPoolEndSchedule() {
    soundPoolEndRunnable?.let { main.removeCallbacks(it) }
    soundPoolEndRunnable = null
  }

  private fun cancelEndEmitSchedule() {
    endEmitRunnable?.let { main.removeCallbacks(it) }
    endEmitRunnable = null
  }

  private fun cancelStreamCompletionTailSchedule() {
    streamCompletionTailRunnable?.let { main.removeCallbacks(it) }
    streamCompletionTailRunnable = null
  }

  /**
   * SoundPool gives no completion callback, so the segment end is a timer. The deadline is at
   * least 1 ms; when it fires it ignores stale generations, stops the stream, then either finishes
   * the session or plays the next URL.
   */
  private fun scheduleSoundPoolSegmentEnd(gen: Int, delayMs: Long) {
    cancelSoundPoolEndSchedule()
    val deadline = delayMs.coerceAtLeast(1L)
    val r =
      Runnable {
        soundPoolEndRunnable = null
        if (gen != wordSessionGeneration) return@Runnable
        stopActiveWordStream()
        if (!playSessionActive) return@Runnable
        if (urlQueue.isEmpty()) {
          onPlaybackQueueFinished()
          return@Runnable
        }
        playNextQueuedUrl()
      }
    soundPoolEndRunnable = r
    main.postDelayed(r, deadline)
  }

  /**
   * Only long audio on the stream player can be paused; SoundPool clips and short sessions ignore
   * pause and resume.
   */
  private fun pausePlaybackLocked() {
    if (!playIsLongAudio) return
    if (!playSessionActive) return
    try {
      val mp = streamPlayer
      if (mp != null && mp.isPlaying) {
        mp.pause()
      }
    } catch (_: Exception) {
    }
  }

  private fun resumePlaybackLocked() {
    if (!playIsLongAudio) return
    if (!playSessionActive) return
    try {
      val mp = streamPlayer
      if (mp != null) {
        mp.start()
      }
    } catch (_: Exception) {
    }
  }

  /**
   * Reads metadata synchronously on the caller's thread, once per URL. A missing or unparsable
   * duration becomes 1500, then the value is clamped to 80–60000; for example "120000" is stored
   * as 60000 and "30" as 80.
   */
  private fun rememberDurationMs(url: String, audioPath: String) {
    if (urlDurationMs.containsKey(url)) return
    val r = MediaMetadataRetriever()
    val dur =
      try {
        r.setDataSource(audioPath)
        (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()) ?: 1500L
      } catch (_: Exception) {
        1500L
      } finally {
        try {
          r.release()
        } catch (_: Exception) {
        }
      }
    urlDurationMs[url] = dur.coerceIn(80L, 60_000L)
  }

  private fun ensureSoundPoolSampleForUrl(
    url: String,
    audioPath: String,
    done: (Int?) -> Unit
  ) {
    // A sample already loaded completes synchronously, before this method returns.
    urlToSoundId[url]?.let { sid ->
      rememberDurationMs(url, audioPath)
      done(sid)
      return
    }
    // A non-positive ID means the load was refused, so the caller falls back at once.
    val sampleId = ensureWordSoundPool().load(audioPath, 1)
    if (sampleId <= 0) {
      done(null)
      return
    }
    // Registering the waiter after load() still works: the listener posts to the main handler and
    // this runs on main, so the lookup happens only after this method returns.
    synchronized(soundLoadWaitersLock) {
      soundLoadWaiters[sampleId] = { ok ->
        if (ok) {
          urlToSoundId[url] = sampleId
          rememberDurationMs(url, audioPath)
          done(sampleId)
        } else {
          done(null)
        }
      }
    }
  }

  /**
   * 单段、非长音频、1.0 倍速时优先走 SoundPool。
   * @return true 表示已交由 SoundPool 处理（失败时回退 MediaPlayer）
   */
  private fun tryPlaySingleCachedUrlWithSoundPool(u: String, cached: File, seg: Int): Boolean {
    // Returning true means SoundPool now owns the segment even if it later fails; those failures
    // fall back to MediaPlayer inside the callback, so the caller must not start MediaPlayer too.
    if (kotlin.math.abs(sessionPlaybackRate - 1f) > 0.001f) {
      return false
    }
    if (playIsLongAudio) {
      return false
    }
    if (sessionTotalSegments != 1) {
      return false
    }
    val audioPath = cached.absolutePath
    val gen = wordSessionGeneration
    return run {
      ensureSoundPoolSampleForUrl(u, audioPath) { sid ->
        if (gen != wordSessionGeneration || !playSessionActive) return@ensureSoundPoolSampleForUrl
        if (sid == null) {
          playNextQueuedUrlWithMediaPlayer(u, cached, seg)
          return@ensureSoundPoolSampleForUrl
        }
        stopActiveWordStream()
        val pool = wordSoundPool ?: run {
          playNextQueuedUrlWithMediaPlayer(u, cached, seg)
          return@ensureSoundPoolSampleForUrl
        }
        // Full volume on both channels, priority 1, no looping, normal rate.
        val streamId = pool.play(sid, 1f, 1f, 1, 0, 1f)
        if (streamId == 0) {
          playNextQueuedUrlWithMediaPlayer(u, cached, seg)
          return@ensureSoundPoolSampleForUrl
        }
        activeWordStreamId = streamId
        Log.i(TAG, "START seg=$seg SoundPool.play stream=$streamId cachePath=$audioPath")
        val durMs = urlDurationMs[u] ?: 1500L
        // The segment ends 40 ms after the stored duration; for a 900 ms clip the timer fires at
        // 940 ms.
        scheduleSoundPoolSegmentEnd(gen, durMs + 40L)
      }
      true
    }
  }

  /**
   * Reuses the existing player by resetting it; if reset throws, the old player is disposed on the
   * pool and a new one replaces it.
   */
  private fun obtainStreamPlayer(): MediaPlayer {
    var mp = streamPlayer
    if (mp == null) {
      mp = MediaPlayer()
      mp.setAudioAttributes(streamAudioAttributes())
      streamPlayer = mp
      return mp
    }
    try {
      mp.reset()
    } catch (_: Exception) {
      disposeMediaPlayerOnIo(mp)
      mp = MediaPlayer()
      mp.setAudioAttributes(streamAudioAttributes())
      streamPlayer = mp
    }
    mp.setAudioAttributes(streamAudioAttributes())
    return mp
  }

  /**
   * Sets the session speed while keeping pitch at 1; if the device rejects it, the player keeps
   * its default speed.
   */
  private fun applyPlaybackRateIfSupported(mp: MediaPlayer) {
    try {
      val pb = mp.playbackParams
      mp.playbackParams = pb.setSpeed(sessionPlaybackRate).setPitch(1f)
    } catch (_: Exception) {
      // speed/pitch change not supported
    }
  }

  /**
   * At 1.5× a 3000 ms clip gives 3000 / 1.5 + 180 = 2180 ms of minimum wall time. At 1.0×, or when
   * the duration is unknown, both fields are zeroed; the 0.01 floor keeps the division finite.
   */
  private fun recordStreamSegmentWallClock(mp: MediaPlayer) {
    if (kotlin.math.abs(sessionPlaybackRate - 1f) <= 0.001f) {
      currentStreamWallStartMs = 0L
      currentStreamMinWallMs = 0L
      return
    }
    val d =
      try {
        mp.duration
      } catch (_: Exception) {
        -1
      }
    if (d <= 0) {
      currentStreamWallStartMs = 0L
      currentStreamMinWallMs = 0L
      return
    }
    val sp = sessionPlaybackRate.coerceAtLeast(0.01f)
    currentStreamMinWallMs = (d / sp).toLong() + STREAM_COMPLETION_FUDGE_MS
    currentStreamWallStartMs = SystemClock.elapsedRealtime()
  }

  /**
   * 倍速播放时，若完成回调早于按倍速换算的最短墙钟时长，则延迟剩余时间后再 [playNextQueuedUrl]。
   */
  private fun handleStreamPlaybackCompleted(genAtBind: Int) {
    if (genAtBind != wordSessionGeneration || !playSessionActive) return
    val minWall = currentStreamMinWallMs
    val start = currentStreamWallStartMs
    if (minWall <= 0L || start <= 0L) {
      playNextQueuedUrl()
      return
    }
    // With a 2180 ms minimum and 1900 ms elapsed, the next segment waits 280 ms; at 2500 ms
    // elapsed it starts at once.
    val elapsed = SystemClock.elapsedRealtime() - start
    val tail = (minWall - elapsed).coerceAtLeast(0L)
    cancelStreamCompletionTailSchedule()
    if (tail <= 0L) {
      playNextQueuedUrl()
    } else {
      streamCompletionTailRunnable = Runnable {
        streamCompletionTailRunnable = null
        if (genAtBind != wordSessionGeneration || !playSessionActive) return@Runnable
        playNextQueuedUrl()
      }
      main.postDelayed(streamCompletionTailRunnable!!, tail)
    }
  }

  /**
   * The field is cleared before disposal so no main-thread code reuses a player being torn down on
   * the pool.
   */
  private fun detachStreamPlayer(): MediaPlayer? {
    val mp = streamPlayer
    streamPlayer = null
    return mp
  }

  /** Stops, resets and releases [mp] on [ioExecutor]. */
  private fun disposeMediaPlayerOnIo(mp: MediaPlayer?) {
    if (mp == null) return
    // Each step has its own try, so a failing stop on an unprepared player still lets reset and
    // release run.
    ioExecutor.execute {
      try {
        mp.stop()
      } catch (_: Exception) {
      }
      try {
        mp.reset()
      } catch (_: Exception) {
      }
      try {
        mp.release()
      } catch (_: Exception) {
      }
    }
  }

  private fun releaseStreamPlayerHard() {
    disposeMediaPlayerOnIo(detachStreamPlayer())
  }

  /**
   * Also called from the effect's own completion and error listeners, so only one effect player
   * exists at a time.
   */
  private fun releaseEffectPlayer() {
    try {
      effectPlayer?.reset()
      effectPlayer?.release()
    } catch (_: Exception) {
    }
    effectPlayer = null
  }

  /**
   * The session is marked inactive first so late callbacks stop. With a 500 ms delay, "ended" is
   * emitted 500 ms later unless a new session bumps the generation before then.
   */
  private fun onPlaybackQueueFinished() {
    playSessionActive = false
    val delay = sessionEndDelayMs
    if (delay <= 0) {
      emitTransport("ended")
      return
    }
    cancelEndEmitSchedule()
    val gen = wordSessionGeneration
    endEmitRunnable = Runnable {
      endEmitRunnable = null
      if (gen != wordSessionGeneration) return@Runnable
      emitTransport("ended")
    }
    main.postDelayed(endEmitRunnable!!, delay)
  }

  /**
   * Same teardown as clearQueueAndStopSilently, followed by an "error" event carrying the
   * message.
   */
  private fun abortPlaySession(message: String) {
    Log.d(TAG, "play session abort: $message")
    urlQueue.clear()
    wordSessionGeneration++
    cancelSoundPoolEndSchedule()
    cancelStreamCompletionTailSchedule()
    cancelEndEmitSchedule()
    stopActiveWordStream()
    releaseStreamPlayerHard()
    playSessionActive = false
    emitTransport("error", message)
  }

  /**
   * Stops everything without emitting any event, so JS receives neither "ended" nor "error" after
   * stop.
   */
  private fun clearQueueAndStopSilently() {
    urlQueue.clear()
    wordSessionGeneration++
    cancelSoundPoolEndSchedule()
    cancelStreamCompletionTailSchedule()
    cancelEndEmitSchedule()
    stopActiveWordStream()
    releaseStreamPlayerHard()
    playSessionActive = false
  }

  /**
   * Captures the current generation so a completion or error from an earlier session is ignored.
   * Returning true from the error listener marks the error handled, so the completion listener is
   * not also called.
   */
  private fun bindStreamCompletionAndError(mp: MediaPlayer) {
    val gen = wordSessionGeneration
    mp.setOnCompletionListener {
      main.post { handleStreamPlaybackCompleted(gen) }
    }
    mp.setOnErrorListener { _, what, extra ->
      Log.d(TAG, "stream onError what=$what extra=$extra")
      if (gen == wordSessionGeneration) {
        abortPlaySession("stream onError")
      }
      true
    }
  }

  /**
   * A cached file is prepared synchronously; a network URL is prepared asynchronously while the
   * same URL is prefetched into the disk cache. If the cached path throws, the file is deleted and
   * the URL is retried from the network; any further failure aborts the session.
   */
  private fun playNextQueuedUrlWithMediaPlayer(u: String, cached: File?, seg: Int) {
    val mp = obtainStreamPlayer()
    bindStreamCompletionAndError(mp)
    try {
      if (cached != null) {
        val path = cached.absolutePath
        mp.setDataSource(path)
        mp.prepare()
        applyPlaybackRateIfSupported(mp)
        recordStreamSegmentWallClock(mp)
        Log.i(TAG, "START seg=$seg MediaPlayer.start (cached) cachePath=$path")
        mp.start()
        return
      }
      mp.setDataSource(u)
      ioExecutor.execute {
        AudioDiskCache.prefetch(reactContext, u)
      }
      mp.setOnPreparedListener { player ->
        try {
          applyPlaybackRateIfSupported(player)
          recordStreamSegmentWallClock(player)
          Log.i(TAG, "START seg=$seg MediaPlayer.start (network)")
          player.start()
        } catch (e2: Exception) {
          Log.d(TAG, "stream start failed", e2)
          abortPlaySession("stream start failed")
        }
      }
      mp.prepareAsync()
    } catch (e: Exception) {
      if (cached != null) {
        Log.d(TAG, "cached play failed, invalidate & retry network", e)
        try {
          // Deleting the file keeps later cache lookups from returning the same unplayable file.
          cached.delete()
        } catch (_: Exception) {
        }
        try {
          mp.reset()
          mp.setAudioAttributes(streamAudioAttributes())
          bindStreamCompletionAndError(mp)
          mp.setDataSource(u)
          ioExecutor.execute {
            AudioDiskCache.prefetch(reactContext, u)
          }
          mp.setOnPreparedListener { p2 ->
            try {
              applyPlaybackRateIfSupported(p2)
              recordStreamSegmentWallClock(p2)
              Log.i(TAG, "START seg=$seg MediaPlayer.start (network fallback)")
              p2.start()
            } catch (e3: Exception) {
              Log.d(TAG, "stream start failed", e3)
              abortPlaySession("stream start failed (fallback)")
            }
          }
          mp.prepareAsync()
          return
        } catch (e2: Exception) {
          Log.d(TAG, "network fallback failed", e2)
        }
      }
      abortPlaySession(e.message ?: "play error")
    }
  }

  /**
   * An inactive session gets a full silent teardown. An empty queue releases the player and
   * finishes the session, and every popped URL advances the segment index used in logs.
   */
  private fun playNextQueuedUrl() {
    if (!playSessionActive) {
      urlQueue.clear()
      wordSessionGeneration++
      cancelSoundPoolEndSchedule()
      stopActiveWordStream()
      releaseStreamPlayerHard()
      return
    }
    if (urlQueue.isEmpty()) {
      disposeMediaPlayerOnIo(detachStreamPlayer())
      onPlaybackQueueFinished()
      return
    }
    val u = urlQueue.removeFirst()
    val seg = sessionSegmentIndex
    sessionSegmentIndex++
    val tail = if (u.length > 48) "…" + u.takeLast(48) else u
    val cached = AudioDiskCache.getCachedFile(reactContext, u)
    Log.i(
      TAG,
      "prepare seg=$seg tail=$tail cacheHit=${cached != null} " +
        "cachePath=${cached?.absolutePath ?: "-"} poolEligible=${sessionTotalSegments == 1 && !playIsLongAudio}"
    )
    if (cached != null && tryPlaySingleCachedUrlWithSoundPool(u, cached, seg)) {
      return
    }
    playNextQueuedUrlWithMediaPlayer(u, cached, seg)
  }

  @ReactMethod
  fun playUrls(urls: ReadableArray, isLongAudio: Boolean, playbackRate: Double, endDelayMs: Double) {
    // Everything from the previous session is cancelled and the generation bumped first, so its
    // callbacks become no-ops. A NaN rate passes coerceIn unchanged and is mapped to 1.0 by the
    // isFinite check; a NaN delay becomes 0 through toLong, and 45000 is cut to 30000.
    main.post {
      wordSessionGeneration++
      cancelSoundPoolEndSchedule()
      cancelStreamCompletionTailSchedule()
      cancelEndEmitSchedule()
      stopActiveWordStream()
      playSessionActive = false
      playIsLongAudio = isLongAudio
      sessionEndDelayMs = endDelayMs.coerceIn(0.0, 30_000.0).toLong().coerceAtLeast(0L)
      val r = playbackRate.toFloat().coerceIn(0.5f, 3.0f)
      sessionPlaybackRate = if (r.isFinite()) r else 1f
      releaseStreamPlayerHard()
      urlQueue.clear()
      sessionSegmentIndex = 0
      sessionTotalSegments = 0
      // Non-string and blank entries are skipped and the others trimmed; an empty result leaves
      // the session inactive and emits nothing.
      for (i in 0 until urls.size()) {
        if (urls.getType(i) == ReadableType.String) {
          val s = urls.getString(i)?.trim()
          if (!s.isNullOrEmpty()) {
            urlQueue.addLast(s)
          }
        }
      }
      sessionTotalSegments = urlQueue.size
      Log.i(
        TAG,
        "playUrls queueSize=$sessionTotalSegments isLongAudio=$isLongAudio rate=$sessionPlaybackRate"
      )
      if (urlQueue.isEmpty()) {
        return@post
      }
      playSessionActive = true
      playNextQueuedUrl()
    }
  }

  @ReactMethod
  fun pause() {
    main.post { pausePlaybackLocked() }
  }

  @ReactMethod
  fun resume() {
    main.post { resumePlaybackLocked() }
  }

  @ReactMethod
  fun stop() {
    // Posting to main keeps stop ordered after any earlier playUrls.
    main.post { clearQueueAndStopSilently() }
  }

  @ReactMethod
  fun destroy() {
    // Also releases the SoundPool; a later playUrls recreates it lazily.
    main.post {
      clearQueueAndStopSilently()
      releaseWordSoundPool()
    }
  }

  /** Teardown of the module: the session ends as in destroy, then the pool's threads finish. */
  override fun invalidate() {
    destroy()
    main.post { ioExecutor.shutdown() }
  }

  @ReactMethod
  fun preloadUrls(urls: ReadableArray) {
    // Runs on the calling thread, not main. Only the first 96 entries are examined, so non-strings
    // among them reduce the number fetched. Each URL is its own pool task, and failures are logged
    // and skipped.
    val cap = 96
    val safeUrls = urls.size().coerceAtMost(cap)
    val toFetch = ArrayList<String>(safeUrls)
    for (i in 0 until safeUrls) {
      if (urls.getType(i) == ReadableType.String) {
        urls.getString(i)?.trim()?.let { s ->
          if (s.isNotEmpty()) {
            toFetch.add(s)
          }
        }
      }
    }
    for (url in toFetch) {
      ioExecutor.execute {
        try {
          AudioDiskCache.prefetch(reactContext, url)
        } catch (e: Exception) {
          Log.d(TAG, "preload skip $url", e)
        }
      }
    }
  }

  @ReactMethod
  fun playEffect(name: String) {
    // Only "success" and "error" (after trimming) are played, from raw resources looked up by
    // name. The previous effect is released first, and effects use sonification attributes without
    // touching the word queue.
    main.post {
      val clean = name.trim()
      if (clean != "success" && clean != "error") {
        return@post
      }
      val resName = if (clean == "success") "audio_success" else "audio_error"
      val resId = reactContext.resources.getIdentifier(resName, "raw", reactContext.packageName)
      if (resId == 0) {
        Log.w(TAG, "effect raw missing: $resName")
        return@post
      }
      releaseEffectPlayer()
      try {
        val mp = MediaPlayer.create(reactContext, resId) ?: return@post
        mp.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        mp.setOnCompletionListener {
          releaseEffectPlayer()
        }
        mp.setOnErrorListener { _, _, _ ->
          releaseEffectPlayer()
          true
        }
        effectPlayer = mp
        mp.start()
      } catch (e: Exception) {
        Log.d(TAG, "playEffect failed", e)
        releaseEffectPlayer()
      }
    }
  }

  @ReactMethod
  fun stopEffect() {
    // Posted to main so it orders with a pending playEffect.
    main.post { releaseEffectPlayer() }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required companion method for NativeEventEmitter.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required companion method for NativeEventEmitter.
  }
}
