/*
 * Connects a React Native caller to a SingEngine speech-scoring engine. startRecording validates
 * its options, then on a single background executor builds and configures a fresh engine. The
 * engine's onReady callback starts evaluation, and onBegin resolves the start promise.
 * stopAndAssess either stops at once or, if onBegin has not fired yet, parks its promise so that
 * onBegin runs the stop later. The score arrives through onResult and failures arrive through
 * onEnd. All flags, pending promises and the engine reference are changed under one lock, promises
 * are settled on the UI queue thread, and volume events are reset to 0 whenever a session ends.
 */
package com.lorsafen.words.pronunciation

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.constraint.AudioTypeEnum
import com.constraint.CoreProvideTypeEnum
import com.constraint.ResultBody
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.xs.SingEngine
import com.xs.impl.ResultListener
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Android: SingEngine 流式录音 + 评测。
 * RN 侧通过 NativeModules.PronunciationAssessment 调用：
 *   startRecording(options) -> stopAndAssess() -> 评分结果
 */
class PronunciationAssessmentModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "PronunciationAssessment"

  /** Teardown of the module: the session is cancelled and the engine disposed, then the thread ends. */
  override fun invalidate() {
    cancelRecording()
    sdkExecutor.shutdown()
  }

  // SDK 调用统一在单线程 executor 上执行；stop 的结果通过 onResult 或 onEnd 回调返回。
  private val sdkExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Every decision that reads one flag and then changes another happens inside this lock, even
   * though the fields are also volatile.
   */
  private val lock = Any()

  @Volatile
  private var singEngine: SingEngine? = null

  @Volatile
  private var initializing = false

  @Volatile
  private var recordingActive = false

  /** onBegin 回调之前 recordingActive 仍为 false */
  @Volatile
  private var pendingStartPromise: Promise? = null

  /**
   * Set when stop arrives before onBegin; onBegin consumes and clears it to run the deferred stop.
   */
  @Volatile
  private var stopRequestedBeforeBegin = false

  /**
   * This field and the next two are per-session values written under the lock when a start is
   * accepted and read by onReady to build the start config.
   */
  private var refText = ""
  private var coreType = CORE_EN_WORD
  private var evaluateUserId = "guest"

  @Volatile
  private var awaitingResult = false

  @Volatile
  private var pendingStopPromise: Promise? = null

  @Volatile
  private var recordedSinceMs = 0L

  private fun hasMicPermission(): Boolean =
    ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED

  @ReactMethod
  fun startRecording(options: ReadableMap, promise: Promise) {
    if (!hasMicPermission()) {
      promise.reject("E_NO_PERMISSION", "RECORD_AUDIO not granted")
      return
    }

    val text = options.getString("referenceText")?.trim()
    if (text == null) {
      promise.reject("E_BAD_OPTIONS", "referenceText required")
      return
    }
    if (text.isEmpty()) {
      promise.reject("E_BAD_OPTIONS", "referenceText is empty")
      return
    }

    // A missing or null language falls back to DEFAULT_LANGUAGE, and resolveCoreType later maps it
    // to a core type.
    val lang = if (options.hasKey("language") && !options.isNull("language")) {
      options.getString("language")?.trim() ?: DEFAULT_LANGUAGE
    } else DEFAULT_LANGUAGE

    val warrantId = if (options.hasKey("aliyunSsecpWarrantId") && !options.isNull("aliyunSsecpWarrantId")) {
      options.getString("aliyunSsecpWarrantId")?.trim()?.takeIf { it.isNotEmpty() }
    } else null

    // The expiry comes from JS as a double and is truncated to a Long, with zero or negative
    // values treated as missing; for example 1.7e12 becomes 1700000000000.
    val warrantExpireAt = if (options.hasKey("aliyunSsecpWarrantExpireAt") && !options.isNull("aliyunSsecpWarrantExpireAt")) {
      options.getDouble("aliyunSsecpWarrantExpireAt").toLong().takeIf { it > 0 }
    } else null

    if (warrantId.isNullOrEmpty() || warrantExpireAt == null) {
      promise.reject("E_BAD_OPTIONS", "aliyunSsecpWarrantId and aliyunSsecpWarrantExpireAt required")
      return
    }

    val evalUser = if (options.hasKey("aliyunSsecpUserId") && !options.isNull("aliyunSsecpUserId")) {
      options.getString("aliyunSsecpUserId")?.trim() ?: ""
    } else ""
    val usrIdForEval = evalUser.ifEmpty { "guest" }

    val appId = if (options.hasKey("aliyunSsecpAppId") && !options.isNull("aliyunSsecpAppId")) {
      options.getString("aliyunSsecpAppId")?.trim().orEmpty()
    } else ""
    val modelDir = ""

    if (appId.isEmpty()) {
      promise.reject("E_BAD_OPTIONS", "aliyunSsecpAppId required")
      return
    }

    val appIdFinal = appId
    val modelDirFinal = modelDir
    val warrantIdFinal = warrantId
    val warrantExpireAtFinal = warrantExpireAt

    sdkExecutor.execute {
      synchronized(lock) {
        // If any session phase is in flight, the new call is rejected and the existing session is
        // left running.
        if (initializing || recordingActive || awaitingResult) {
          runOnUi {
            promise.reject("E_ALREADY_RECORDING", "Recording already in progress")
          }
          return@execute
        }
        if (pendingStartPromise != null) {
          runOnUi {
            promise.reject("E_ALREADY_RECORDING", "Start already pending")
          }
          return@execute
        }
        stopRequestedBeforeBegin = false
        // Any leftover engine is disposed before the session fields are overwritten for the new
        // start.
        disposeEngineLocked()
        refText = text
        coreType = resolveCoreType(lang)
        evaluateUserId = usrIdForEval
        pendingStartPromise = promise
        initializing = true
      }

      try {
        // The engine is built outside the lock so slow initialisation doesn't hold up callbacks.
        // Its reference is published under the lock so cancel or a failure can dispose it. The
        // listener is attached before createEngine because onReady, which starts evaluation, is
        // delivered through it.
        val engine = SingEngine.newInstance(reactContext)
        synchronized(lock) {
          singEngine = engine
        }
        engine.setListener(resultListener)
        engine.setAudioType(AudioTypeEnum.WAV)
        engine.setServerType(CoreProvideTypeEnum.CLOUD)
        engine.setOpenVad(false, null)
        engine.setLogLevel(3)
        engine.setNewCfg(engine.buildInitJson(appIdFinal, modelDirFinal))
        engine.setAuthInfo(warrantIdFinal, warrantExpireAtFinal)
        engine.createEngine()
      } catch (e: Exception) {
        // On an init failure the start state is cleared, the partly configured engine is disposed
        // and the volume meter is reset before rejecting.
        Log.e(TAG, "createEngine", e)
        synchronized(lock) {
          pendingStartPromise = null
          initializing = false
          disposeEngineLocked()
        }
        runOnUi {
          emitVolumeEvent(0)
          promise.reject("E_ENGINE_INIT", e.message ?: "init failed", e)
        }
      }
    }
  }

  @ReactMethod
  fun stopAndAssess(promise: Promise) {
    sdkExecutor.execute {
      synchronized(lock) {
        if (pendingStopPromise != null) {
          runOnUi {
            promise.reject("E_ALREADY_STOPPING", "Already stopping")
          }
          return@execute
        }
      }

      // The first lock block only rejects a duplicate stop; this second block picks a path. If
      // recording has not begun but a start is in progress, the promise is parked for onBegin. If
      // nothing is running, the call is rejected. Otherwise the stop runs now.
      var shouldExecuteStop = false
      synchronized(lock) {
        when {
          !recordingActive -> {
            if (initializing || pendingStartPromise != null) {
              stopRequestedBeforeBegin = true
              pendingStopPromise = promise
            } else {
              runOnUi {
                promise.reject("E_NOT_RECORDING", "No active recording")
              }
              // This return only leaves the synchronized block; shouldExecuteStop stays false, so
              // the following check exits the task.
              return@synchronized
            }
          }
          else -> shouldExecuteStop = true
        }
      }

      if (!shouldExecuteStop) return@execute
      executeStopAssess(promise)
    }
  }

  /** 必须在 [sdkExecutor] 线程调用 */
  private fun executeStopAssess(stopPromise: Promise) {
    val engine: SingEngine
    synchronized(lock) {
      if (!recordingActive) {
        pendingStopPromise = null
        runOnUi {
          stopPromise.reject("E_NOT_RECORDING", "No active recording")
        }
        return
      }
      if (awaitingResult) {
        runOnUi {
          stopPromise.reject("E_ALREADY_STOPPING", "Already stopping")
        }
        return
      }
      // A session that began less than MIN_RECORDING_MS ago is thrown away instead of scored: a
      // begin at t=1000 and a stop at t=1300 gives 300 < 350, so the result is E_TOO_SHORT. A
      // recordedSinceMs of 0 skips the check.
      if (System.currentTimeMillis() - recordedSinceMs < MIN_RECORDING_MS &&
        recordedSinceMs > 0
      ) {
        recordingActive = false
        pendingStopPromise = null
        disposeEngineLocked()
        emitVolumeEvent(0)
        runOnUi {
          stopPromise.reject("E_TOO_SHORT", "Recording too short")
        }
        return
      }
      // These flags are set before engine.stop() so that a repeat stop or a new start is rejected
      // while the result is pending.
      awaitingResult = true
      pendingStopPromise = stopPromise
      recordingActive = false
      emitVolumeEvent(0)
      engine = singEngine ?: run {
        awaitingResult = false
        pendingStopPromise = null
        emitVolumeEvent(0)
        runOnUi {
          stopPromise.reject("E_NOT_RECORDING", "Engine lost")
        }
        return
      }
    }

    // stop() is called outside the lock. The score arrives later through onResult, so the promise
    // is not resolved here.
    try {
      engine.stop()
    } catch (e: Exception) {
      Log.e(TAG, "stop", e)
      synchronized(lock) {
        awaitingResult = false
        pendingStopPromise = null
        disposeEngineLocked()
      }
      emitVolumeEvent(0)
      runOnUi {
        stopPromise.reject("E_STOP", e.message ?: "stop failed", e)
      }
    }
  }

  @ReactMethod
  fun cancelRecording() {
    sdkExecutor.execute {
      synchronized(lock) {
        stopRequestedBeforeBegin = false
        val startP = pendingStartPromise
        pendingStartPromise = null
        val stopP = pendingStopPromise
        pendingStopPromise = null
        initializing = false
        recordingActive = false
        awaitingResult = false
        try {
          singEngine?.cancelQuiet()
        } catch (_: Exception) {
        }
        disposeEngineLocked()
        runOnUi {
          emitVolumeEvent(0)
          startP?.reject("E_CANCELLED", "Recording canceled")
          stopP?.reject("E_CANCELLED", "Recording canceled")
        }
      }
    }
  }

  // ---------- 引擎回调 ----------

  private val resultListener = object : ResultListener {
    // Marks recording as active, stamps the begin time and hands over the start promise. If a stop
    // was requested earlier, the parked stop promise is still held in pendingStopPromise, and it
    // is passed to executeStopAssess on the executor.
    override fun onBegin() {
      val shouldStop: Boolean
      val pendingStop: Promise?
      val start: Promise?
      synchronized(lock) {
        recordingActive = true
        recordedSinceMs = System.currentTimeMillis()
        shouldStop = stopRequestedBeforeBegin
        stopRequestedBeforeBegin = false
        start = pendingStartPromise
        pendingStartPromise = null
        pendingStop = pendingStopPromise
      }
      runOnUi {
        start?.resolve(null)
      }
      if (shouldStop && pendingStop != null) {
        sdkExecutor.execute { executeStopAssess(pendingStop) }
      }
    }

    override fun onUpdateVolume(volume: Int) {
      emitVolumeEvent(volume)
    }

    // The scores are parsed before taking the lock. Engine disposal is posted to the executor
    // instead of being done inside the callback.
    override fun onResult(result: JSONObject) {
      val scores = parseScores(result)
      val stopP: Promise?
      synchronized(lock) {
        awaitingResult = false
        recordingActive = false
        stopP = pendingStopPromise
        pendingStopPromise = null
      }
      runOnUi {
        emitVolumeEvent(0)
        stopP?.resolve(scores)
      }
      sdkExecutor.execute {
        synchronized(lock) {
          disposeEngineLocked()
        }
      }
    }

    override fun onEnd(resultBody: ResultBody) {
      val code = resultBody.code
      // A code of 0 is ignored because success arrives through onResult. Any other code fails all
      // pending promises with "E_ENGINE_" plus the code, so 42 becomes E_ENGINE_42.
      if (code == 0) return
      val msg = resultBody.message ?: "code=$code"
      sdkExecutor.execute {
        failPending(msg, "E_ENGINE_$code")
      }
    }

    override fun onFrontVadTimeOut() {}
    override fun onRecordingBuffer(data: ByteArray, size: Int) {}
    override fun onBackVadTimeOut() {}
    override fun onRecordStop() {}
    override fun onPlayCompeleted() {}
    override fun onRecordLengthOut() {}

    // 引擎就绪后开始评测
    override fun onReady() {
      // Does nothing if a cancel or failure has already cleared the engine or the start promise.
      // Otherwise it ends the initializing phase and starts evaluation with the session's core
      // type and reference text; if that throws, the start promise and a stop parked before onBegin
      // are rejected and the engine is disposed.
      sdkExecutor.execute {
        synchronized(lock) {
          val engine = singEngine
          val start = pendingStartPromise
          if (engine == null || start == null) return@execute
          initializing = false
          try {
            val cfg = JSONObject()
            cfg.put("coreType", coreType)
            cfg.put("refText", refText)
            cfg.put("rank", 100)
            engine.setStartCfg(engine.buildStartJson(evaluateUserId, cfg))
            engine.start()
          } catch (e: Exception) {
            Log.e(TAG, "start eval after onReady", e)
            pendingStartPromise = null
            val stop = pendingStopPromise
            pendingStopPromise = null
            stopRequestedBeforeBegin = false
            disposeEngineLocked()
            runOnUi {
              start.reject("E_START", e.message ?: "start failed", e)
              stop?.reject("E_START", e.message ?: "start failed", e)
            }
          }
        }
      }
    }
  }

  /**
   * Shared terminal error path: it clears all session state and the engine, then rejects both
   * pending promises with the same code and message.
   */
  private fun failPending(message: String, code: String) {
    val startP: Promise?
    val stopP: Promise?
    synchronized(lock) {
      startP = pendingStartPromise
      pendingStartPromise = null
      stopP = pendingStopPromise
      pendingStopPromise = null
      stopRequestedBeforeBegin = false
      initializing = false
      recordingActive = false
      awaitingResult = false
      disposeEngineLocked()
    }
    runOnUi {
      emitVolumeEvent(0)
      startP?.reject(code, message)
      stopP?.reject(code, message)
    }
  }

  /**
   * Posts to the UI queue thread and swallows any exception while emitting. Every terminal path
   * calls it with 0 to reset the meter shown in JS.
   */
  private fun emitVolumeEvent(volume: Int) {
    reactContext.runOnUiQueueThread {
      try {
        val map = Arguments.createMap()
        map.putInt("volume", volume)
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(EVENT_VOLUME, map)
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Callers hold the lock. The field is nulled before deletion so no later caller can reach a
   * half-deleted engine, and if deleteSafe throws, delete is tried as a fallback.
   */
  private fun disposeEngineLocked() {
    val engine = singEngine
    singEngine = null
    if (engine != null) {
      try {
        engine.deleteSafe()
      } catch (e: Throwable) {
        Log.w(TAG, "deleteSafe", e)
        try {
          engine.delete()
        } catch (e2: Throwable) {
          Log.w(TAG, "delete", e2)
        }
      }
    }
  }

  private fun resolveCoreType(language: String): String {
    // Underscores become hyphens and case is lowered, so "ZH_cn" becomes "zh-cn" and selects the
    // Chinese core; anything else selects the English core.
    val n = language.lowercase().replace('_', '-')
    if (n.startsWith("zh")) return CORE_CN_WORD
    return CORE_EN_WORD
  }

  /**
   * Reads from the nested "result" object when there is one. Missing scores fall back to other
   * values; for example, with overall absent, pron 80 and no accuracy or fluency, all four outputs
   * become 80. The accuracyScore key gets accuracy when that is present.
   */
  private fun parseScores(json: JSONObject): WritableMap {
    val obj = if (json.has("result")) json.optJSONObject("result") ?: json else json

    var overall = pickNumber(obj, "overall", "total_score", "totalScore", "score")
    var pronunciation = pickNumber(obj, "pron", "pronunciation")
    val accuracy = pickNumber(obj, "accuracy")
    val fluency = pickNumber(obj, "fluency")
    val completeness = pickNumber(obj, "integrity", "completeness")

    if (!(overall > 0.0) && pronunciation > 0.0) {
      overall = pronunciation
    }
    if (accuracy > 0.0) {
      pronunciation = accuracy
    } else if (!(pronunciation > 0.0)) {
      pronunciation = overall
    }
    val fluencyFinal = if (fluency > 0.0) fluency else overall
    val completenessFinal = if (completeness > 0.0) completeness else overall

    // The recognized text is taken from the first non-empty value, in order: top-level "rec",
    // nested "rec", nested "recognized", then top-level "recognizedText".
    val recognized = (
      json.optString("rec", "").ifEmpty {
        obj.optString("rec", "")
      }.ifEmpty {
        obj.optString("recognized", "")
      }.ifEmpty {
        json.optString("recognizedText", "")
      }
    )

    val map = Arguments.createMap()
    map.putDouble("pronunciationScore", overall)
    map.putDouble("accuracyScore", pronunciation)
    map.putDouble("fluencyScore", fluencyFinal)
    map.putDouble("completenessScore", completenessFinal)
    map.putString("recognizedText", recognized)
    return map
  }

  /**
   * The first key holding a number or a numeric string wins, and a string that can't be parsed
   * moves on to the next key. If no key matches, the result is 0.0, which parseScores treats as
   * absent.
   */
  private fun pickNumber(obj: JSONObject, vararg keys: String): Double {
    for (k in keys) {
      if (obj.has(k) && !obj.isNull(k)) {
        val v = obj.opt(k)
        when (v) {
          is Number -> return v.toDouble()
          is String -> v.toDoubleOrNull()?.let { return it }
        }
      }
    }
    return 0.0
  }

  private fun runOnUi(block: () -> Unit) {
    reactContext.runOnUiQueueThread(block)
  }

  companion object {
    private const val TAG = "PronunciationAssessment"
    /**
     * Public because it is the event name that JS listeners subscribe to for volume updates.
     */
    const val EVENT_VOLUME = "PronunciationAssessmentVolume"
    private const val DEFAULT_LANGUAGE = "en-US"
    private const val MIN_RECORDING_MS = 350L
    private const val CORE_EN_WORD = "en.word.score"
    private const val CORE_CN_WORD = "cn.word.score"
  }
}
