/*
 * Stand-in for the SingEngine speech-scoring SDK (proprietary, served by no registry here; its
 * scoring cloud can't be reached). It keeps the SDK's flow: createEngine checks the warrant and
 * reports onReady from its own thread (an expired warrant ends with a non-zero code and no onReady);
 * start records 16 kHz mono PCM from the microphone through AudioRecord (throwing without
 * RECORD_AUDIO, as no microphone opens then), reports onBegin and then the volume of every 100 ms
 * frame; stop ends the recording and reports onResult with scores worked
 * out from what was recorded: the share of voiced frames (completeness), the longest voiced run
 * against all voiced frames (fluency) and the mean level of voiced frames (accuracy). No speech is
 * recognised: the recognised text is the reference text's first words, as many as the voiced share.
 */
package com.xs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.constraint.AudioTypeEnum
import com.constraint.CoreProvideTypeEnum
import com.constraint.ResultBody
import com.xs.impl.ResultListener
import org.json.JSONObject
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt

class SingEngine private constructor(private val context: Context) {
  private var listener: ResultListener? = null
  private var warrantExpireAt = 0L
  private var startCfg = JSONObject()
  @Volatile private var recorder: Thread? = null
  @Volatile private var keepRecording = false
  @Volatile private var deliverResult = false
  private val frameLevels = mutableListOf<Int>()

  fun setListener(listener: ResultListener) {
    this.listener = listener
  }

  fun setAudioType(type: AudioTypeEnum) {}

  fun setServerType(type: CoreProvideTypeEnum) {}

  fun setOpenVad(open: Boolean, resDir: String?) {}

  fun setLogLevel(level: Int) {}

  fun buildInitJson(appId: String, modelDir: String): JSONObject =
      JSONObject().put("appId", appId).put("modelDir", modelDir)

  fun setNewCfg(cfg: JSONObject) {}

  fun setAuthInfo(warrantId: String, expireAt: Long) {
    warrantExpireAt = expireAt
  }

  fun createEngine() {
    Thread {
      if (warrantExpireAt <= System.currentTimeMillis()) {
        listener?.onEnd(ResultBody(CODE_WARRANT_EXPIRED, "warrant expired"))
      } else {
        listener?.onReady()
      }
    }.start()
  }

  fun buildStartJson(userId: String, request: JSONObject): JSONObject =
      JSONObject().put("app", JSONObject().put("userId", userId)).put("request", request)

  fun setStartCfg(cfg: JSONObject) {
    startCfg = cfg
  }

  fun start() {
    // A device opens no microphone for an app without RECORD_AUDIO, and recording can't start.
    check(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      "microphone unavailable"
    }
    val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, FRAME_SAMPLES * 2))
    record.startRecording()
    synchronized(frameLevels) { frameLevels.clear() }
    keepRecording = true
    deliverResult = false
    listener?.onBegin()
    recorder = Thread { record(record) }.also { it.start() }
  }

  private fun record(record: AudioRecord) {
    val frame = ShortArray(FRAME_SAMPLES)
    val startedAt = System.nanoTime() / 1_000_000
    var frames = 0L
    try {
      while (keepRecording) {
        // A device blocks in read until a frame is there; frames are never taken faster than real time.
        val due = startedAt + frames * FRAME_MS - System.nanoTime() / 1_000_000
        if (due > 0) Thread.sleep(due)
        val read = record.read(frame, 0, frame.size)
        if (read <= 0 || !keepRecording) break
        frames++
        val level = levelOf(frame, read)
        synchronized(frameLevels) { frameLevels.add(level) }
        listener?.onUpdateVolume(level)
      }
    } catch (_: InterruptedException) {
    } finally {
      record.stop()
      record.release()
    }
    if (deliverResult) listener?.onResult(score())
  }

  /** 0 for silence up to 100 at full scale: the frame's RMS over the 60 dB below full scale. */
  private fun levelOf(frame: ShortArray, count: Int): Int {
    var sum = 0.0
    for (i in 0 until count) sum += frame[i].toDouble() * frame[i]
    val rms = sqrt(sum / count)
    if (rms < 1.0) return 0
    return ((20 * log10(rms / 32768.0) + 60) / 60 * 100).roundToInt().coerceIn(0, 100)
  }

  private fun score(): JSONObject {
    val levels = synchronized(frameLevels) { frameLevels.toList() }
    val voiced = levels.filter { it >= VOICED_LEVEL }
    var longestRun = 0
    var run = 0
    for (level in levels) {
      run = if (level >= VOICED_LEVEL) run + 1 else 0
      longestRun = maxOf(longestRun, run)
    }
    val integrity = if (levels.isEmpty()) 0 else 100 * voiced.size / levels.size
    val fluency = if (voiced.isEmpty()) 0 else 100 * longestRun / voiced.size
    val accuracy = if (voiced.isEmpty()) 0 else voiced.average().roundToInt()
    val overall = (integrity + fluency + accuracy) / 3
    val words = startCfg.optJSONObject("request")?.optString("refText", "").orEmpty()
        .split(' ').filter { it.isNotEmpty() }
    val rec = words.take((words.size * integrity + 50) / 100).joinToString(" ")
    return JSONObject().put("result", JSONObject().put("overall", overall).put("accuracy", accuracy)
        .put("fluency", fluency).put("integrity", integrity).put("rec", rec))
  }

  fun stop() = endRecording(true)

  fun cancelQuiet() = endRecording(false)

  private fun endRecording(withResult: Boolean) {
    deliverResult = withResult
    keepRecording = false
    recorder?.interrupt()
    recorder = null
  }

  fun deleteSafe() = endRecording(false)

  fun delete() = endRecording(false)

  companion object {
    private const val SAMPLE_RATE = 16_000
    private const val FRAME_MS = 100L
    private const val FRAME_SAMPLES = SAMPLE_RATE / 10
    private const val VOICED_LEVEL = 30
    private const val CODE_WARRANT_EXPIRED = 60_010

    @JvmStatic fun newInstance(context: Context): SingEngine = SingEngine(context)
  }
}
