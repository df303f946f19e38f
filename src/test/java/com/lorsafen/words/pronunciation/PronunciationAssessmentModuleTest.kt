/*
 * Runs the PronunciationAssessment module against a fake microphone installed through
 * ShadowAudioRecord. It feeds a square wave whose amplitude the test sets, and it can be made to
 * block mid-read. A test starts recording, lets samples build up for about 400 ms, then stops to
 * get a score map or an error code, and reads the volume events emitted on the way. amp, hold and
 * held are volatile because the recording thread reads or sets them while the test thread does the
 * same.
 */
package com.lorsafen.words.pronunciation

import android.Manifest.permission.RECORD_AUDIO
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.lorsafen.words.TestPromise
import com.lorsafen.words.events
import com.lorsafen.words.module
import com.lorsafen.words.startedHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class PronunciationAssessmentModuleTest {
  @Volatile private var amp = 0
  @Volatile private var hold = false
  @Volatile private var held = false
  private lateinit var ctx: ReactApplicationContext
  private lateinit var m: PronunciationAssessmentModule
  /**
   * Fetches the shadow of the current application on each use.
   */
  private val app get() = shadowOf(RuntimeEnvironment.getApplication())

  @Before
  fun setUp() {
    // The microphone: a square wave of amplitude amp; while hold is set, reads block (interrupts ignored).
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(d: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
          while (hold) {
            held = true
            try { Thread.sleep(5) } catch (_: InterruptedException) {}
          }
          // Samples alternate +amp and −amp, so each one has magnitude amp, and amp 0 is silence.
          // Every read fills all n requested samples.
          for (i in 0 until n) d[off + i] = (if (i % 2 == 0) amp else -amp).toShort()
          return n
        }
      }
    }
    app.grantPermissions(RECORD_AUDIO)
    ctx = startedHost()
    m = ctx.module("PronunciationAssessment")
  }

  @After
  fun tearDown() = ShadowAudioRecord.clearSource()

  /**
   * An override replaces the base value. A null override is neither a String nor a Double, so that
   * key is left out of the map entirely. The expiry is sent as a Double one minute ahead.
   */
  private fun opts(vararg kv: Pair<String, Any?>) = JavaOnlyMap().apply {
    val base = mapOf("referenceText" to "good morning teacher", "aliyunSsecpAppId" to "app",
      "aliyunSsecpWarrantId" to "warrant", "aliyunSsecpWarrantExpireAt" to System.currentTimeMillis() + 60_000.0)
    for ((k, v) in base + kv) if (v is String) putString(k, v) else if (v is Double) putDouble(k, v)
  }

  private fun start(o: JavaOnlyMap = opts()) = TestPromise().also { m.startRecording(o, it) }
  private fun stop() = TestPromise().also { m.stopAndAssess(it) }

  private fun volumes(events: List<Pair<String, Any?>>) =
    synchronized(events) { events.filter { it.first == "PronunciationAssessmentVolume" }.map { (it.second as ReadableMap).getInt("volume") } }

  @Test
  fun startThenStopScoresWhatWasRecorded() {
    for ((a, scores) in listOf(
      16_000 to "{pronunciationScore=96.0, accuracyScore=90.0, fluencyScore=100.0, completenessScore=100.0, recognizedText=good morning teacher}",
      1_000 to "{pronunciationScore=83.0, accuracyScore=49.0, fluencyScore=100.0, completenessScore=100.0, recognizedText=good morning teacher}",
      0 to "{pronunciationScore=0.0, accuracyScore=0.0, fluencyScore=0.0, completenessScore=0.0, recognizedText=}")) {
      amp = a
      val events = ctx.events()
      assertNull(start().await())
      // Gives the recording time to take samples. The too-short case in errors stops without this
      // wait.
      Thread.sleep(400)
      assertEquals(scores, stop().await().toString())
      val v = volumes(events)
      // The integer part of accuracyScore (90, 49, 0) must be one of the reported volumes.
      assertTrue(v.toString(), scores.substringAfter("accuracyScore=").substringBefore('.').toInt() in v)
      // The last volume event reports 0.
      assertEquals(0, v.last())
    }
  }

  @Test
  fun cancelRejectsThePendingStopAndANewSessionStarts() {
    assertNull(start().await())
    Thread.sleep(400)
    hold = true
    // Waiting for held makes sure the recording thread is blocked inside a read when stop and
    // cancel arrive.
    while (!held) Thread.sleep(5)
    val s = stop()
    m.cancelRecording()
    assertEquals("E_CANCELLED", s.await())
    // Releasing the read lets the cancelled session end before the next start.
    hold = false
    assertNull(start().await())
    Thread.sleep(400)
    // amp is 0 in this test, so the new session scores silence.
    assertEquals(0.0, (stop().await() as ReadableMap).getDouble("pronunciationScore"), 0.0)
  }

  @Test
  fun errors() {
    app.denyPermissions(RECORD_AUDIO)
    assertEquals("E_NO_PERMISSION", start().await())
    app.grantPermissions(RECORD_AUDIO)
    for (o in listOf("referenceText" to null, "referenceText" to " ", "aliyunSsecpWarrantId" to null, "aliyunSsecpAppId" to null)) {
      // The pair itself is the failure message, which names the missing or blank option.
      assertEquals(o.toString(), "E_BAD_OPTIONS", start(opts(o)).await())
    }
    // An expiry already in the past is rejected with this engine code.
    assertEquals("E_ENGINE_60010", start(opts("aliyunSsecpWarrantExpireAt" to System.currentTimeMillis() - 1.0)).await())
    // A stop with no session running rejects.
    assertEquals("E_NOT_RECORDING", stop().await())
    // The microphone is taken away before onReady: the start fails, and so does the stop parked for it.
    // Holding the module's lock keeps both calls queued ahead of onReady.
    val lock = m.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(m)
    val (denied, parked) = synchronized(lock) { (start() to stop()).also { app.denyPermissions(RECORD_AUDIO) } }
    assertEquals("E_START", denied.await())
    assertEquals("E_START", parked.await())
    app.grantPermissions(RECORD_AUDIO)
    val first = start()
    val second = start()
    // Start, start and stop are issued back to back. The second start finds the first session, and
    // the stop comes before any samples are recorded.
    val tooShort = stop()
    assertNull(first.await())
    assertEquals("E_ALREADY_RECORDING", second.await())
    assertEquals("E_TOO_SHORT", tooShort.await())
  }
}
