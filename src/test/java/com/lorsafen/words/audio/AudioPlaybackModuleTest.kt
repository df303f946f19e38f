/*
 * Drives AudioPlaybackModule on a started host, using Robolectric's MediaPlayer,
 * MediaMetadataRetriever and SoundPool shadows and a LoopbackServer that serves the audio bytes.
 * Timing is checked by moving the main looper clock with idle and reading which sources started
 * and which AudioPlaybackTransport events went out. Cached audio is expected in
 * filesDir/audio_playback_cache, named by the hex SHA-256 of the URL without its query, plus .raw.
 */
package com.lorsafen.words.audio

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.SoundPool
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.lorsafen.words.LoopbackServer
import com.lorsafen.words.R
import com.lorsafen.words.events
import com.lorsafen.words.idleUntil
import com.lorsafen.words.module
import com.lorsafen.words.startedHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource.toDataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioPlaybackModuleTest {
  private val ctx = startedHost()
  private val m = ctx.module<AudioPlaybackModule>("AudioPlayback")
  private val ev = ctx.events()
  private val started = mutableListOf<String>()
  private val players = mutableListOf<ShadowMediaPlayer>()
  private val body = ByteArray(64) { it.toByte() }

  init {
    // Every MediaPlayer the module creates is recorded in creation order, so players[0] is the
    // first one.
    ShadowMediaPlayer.setCreateListener { _, p -> players += p }
  }

  // Records each start once: the shadow posts its offset events again after a prepare.
  private fun media(src: String, ms: Int) = ShadowMediaPlayer.addMediaInfo(
    toDataSource(src), MediaInfo(ms, 0).apply { scheduleEventAtOffset(1) { _, _ -> if (started.lastOrNull() != src) started += src } })

  /**
   * Moves the main looper clock forward by ms and runs what falls due; 0 runs only what is due
   * now.
   */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun urls(vararg u: String?) = JavaOnlyArray.of(*u)

  private fun sent() = ev.filter { it.first == "AudioPlaybackTransport" }.map { it.second.toString() }

  private fun name(s: String) =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } + ".raw"

  /**
   * The query is stripped before hashing, so URLs that differ only in query map to one file.
   */
  private fun cached(url: String) = File(ctx.filesDir, "audio_playback_cache/" + name(url.substringBefore('?')))

  private fun preload(url: String) {
    m.preloadUrls(urls(url))
    idleUntil { cached(url).isFile }
  }

  /**
   * Reads the module's private wordSoundPool field, which the pool test expects to be null once
   * destroy has run.
   */
  private fun pool() = ReflectionHelpers.getField<SoundPool?>(m, "wordSoundPool")

  @Test
  fun playUrlsPlaysInTurnEndsOnceAfterDelayAndWaitsMinWallAtRate() = LoopbackServer(
    (1..6).associate { "/$it" to body }
  ).use { s ->
    val u = (1..6).map { s.url("/$it").also { u -> media(u, 300) } }
    // Two 300 ms clips: the first has started within 299 ms, the second by 599 ms, and one ended
    // event arrives at 600 ms, none between clips.
    m.playUrls(urls(u[0], u[1]), false, 1.0, 0.0)
    idle(299)
    assertEquals(u.take(1), started)
    idle(300)
    assertEquals(u.take(2), started)
    assertEquals(listOf<String>(), sent())
    idle(1)
    assertEquals(listOf("{event=ended}"), sent())
    // With a 500 ms fourth argument the ended event moves to 1100 ms, the 600 ms of clips plus
    // 500.
    m.playUrls(urls(u[2], u[3]), false, 1.0, 500.0)
    idle(1099)
    assertEquals(1, sent().size)
    idle(1)
    assertEquals(2, sent().size)
    // At rate 1.5 the test expects the second clip to start at 381 ms and ended at 760 ms.
    m.playUrls(urls(u[4], u[5]), false, 1.5, 0.0)
    idle(380)
    assertEquals(u.take(5), started)
    idle(1)
    assertEquals(u, started)
    idle(378)
    assertEquals(2, sent().size)
    idle(1)
    assertEquals(3, sent().size)
    // Each URL played from the network ends up in the cache.
    idleUntil { u.all { cached(it).isFile } }
  }

  @Test
  fun singleCachedUrlPlaysThroughSoundPoolAndEndsAfterDurationPlus40() = LoopbackServer(mapOf("/w" to body)).use { s ->
    val u = s.url("/w")
    preload(u)
    val path = cached(u).absolutePath
    ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "900")
    m.playUrls(urls(u), false, 1.0, 0.0)
    idle()
    // The pool plays only after the shadow reports the path loaded; ended is expected 40 ms after
    // the 900 ms metadata duration, counted from here, with no MediaPlayer created.
    shadowOf(pool()).notifyPathLoaded(path, true)
    idle(939)
    assertTrue(shadowOf(pool()).wasPathPlayed(path))
    assertEquals(listOf<String>(), sent())
    idle(1)
    assertEquals(listOf("{event=ended}"), sent())
    assertEquals(0, players.size)
  }

  @Test
  fun failingUrlEmitsErrorEmptyListNothingBadCacheFallsBackToNetwork() = LoopbackServer(mapOf("/k" to body)).use { s ->
    ShadowMediaPlayer.addMediaInfo(toDataSource(s.url("/e")), MediaInfo(300, 0).apply { scheduleErrorAtOffset(1, 1, -1004) })
    ShadowMediaPlayer.addException(toDataSource(s.url("/x")), IOException("Prepare failed.: status=0x1"))
    // /e fails through onError 1 ms in, and /x throws while preparing.
    m.playUrls(urls(s.url("/e"), s.url("/x")), false, 1.0, 0.0)
    idle(1000)
    m.playUrls(urls(s.url("/x")), false, 1.0, 0.0)
    m.playUrls(urls(), false, 1.0, 0.0)
    m.playUrls(urls("", "  ", null), false, 1.0, 0.0)
    idle(1000)
    // Across the four calls only these two events are expected, in order; the empty list and the
    // blank or null entries add none.
    assertEquals(
      listOf("{event=error, message=stream onError}", "{event=error, message=Prepare failed.: status=0x1}"),
      sent()
    )
    val k = s.url("/k").also { preload(it); media(it, 300) }
    // The cached copy is cut to one byte and made to fail on open; playback is expected to fall
    // back to the network URL and the cache to be rewritten with the served bytes.
    cached(k).writeBytes(byteArrayOf(1))
    ShadowMediaPlayer.addException(toDataSource(cached(k).absolutePath), IOException("bad file"))
    m.playUrls(urls(k), true, 1.0, 0.0)
    idle(300)
    assertEquals(listOf(k), started)
    assertEquals("{event=ended}", sent().last())
    idleUntil { cached(k).run { isFile && readBytes().contentEquals(body) } }
  }

  @Test
  fun pauseResumeOnLongAudioOnlyStopSilentDestroyReleasesPool() = LoopbackServer(mapOf("/c" to body)).use { s ->
    val (a, b, c) = listOf("/a", "/b", "/c").map { s.url(it).also { u -> media(u, 1000) } }
    // With the second argument true, pause holds the player, resume restarts it and stop ends it.
    m.playUrls(urls(a), true, 1.0, 0.0)
    idle(10)
    m.pause()
    idle(500)
    assertEquals(State.PAUSED, players[0].state)
    m.resume()
    idle(900)
    assertEquals(State.STARTED, players[0].state)
    m.stop()
    idleUntil { players[0].state == State.END }
    m.playUrls(urls(b), false, 1.0, 0.0)
    idle(10)
    m.pause()
    idle()
    // With the second argument false, the same pause leaves the player running.
    assertEquals(State.STARTED, players[1].state)
    preload(c)
    m.playUrls(urls(c), false, 1.0, 0.0)
    idle()
    val p = pool()!!
    m.destroy()
    idle()
    // destroy clears the pool, a load notice arriving afterwards plays nothing, and neither stop
    // nor destroy sends a transport event.
    assertNull(pool())
    shadowOf(p).notifyPathLoaded(cached(c).absolutePath, true)
    idle(3000)
    assertFalse(shadowOf(p).wasPathPlayed(cached(c).absolutePath))
    assertEquals(listOf<String>(), sent())
  }

  @Test
  fun preloadFillsCacheAndNextPlayUsesIt() = LoopbackServer(mapOf("/p" to body)).use { s ->
    val u = s.url("/p") + "?t=1"
    preload(u)
    assertArrayEquals(body, cached(u).readBytes())
    media(cached(u).absolutePath, 300)
    m.playUrls(urls(u), true, 1.0, 0.0)
    idle(300)
    // The cached file, not the network URL, is the source played, and only the preload reached the
    // server.
    assertEquals(listOf(cached(u).absolutePath), started)
    assertEquals(listOf("{event=ended}"), sent())
    assertEquals(1, s.requests.get())
  }

  @Test
  fun oldCopiesMoveToNewNameAndPastCapOldestGoFirst() = LoopbackServer(mapOf("/n" to body)).use { s ->
    val moved = listOf(ctx.filesDir to "?v=1", ctx.cacheDir to "", ctx.cacheDir to "?v=2").mapIndexed { i, (dir, q) ->
      val u = s.url("/m$i") + q
      val old = File(dir, "audio_playback_cache/" + name(u)).apply { parentFile!!.mkdirs(); writeBytes(body) }
      m.preloadUrls(urls(u))
      idleUntil { !old.exists() }
      cached(u).also { assertArrayEquals(body, it.readBytes()) }
    }
    assertEquals(0, s.requests.get())
    val dir = cached(s.url("/n")).parentFile
    // A minute in the past, so the six fill files are older than every file written earlier in the
    // test.
    val t = System.currentTimeMillis() - 60_000
    val fill = (0..5).map { i ->
      File(dir, "f$i.raw").apply { RandomAccessFile(this, "rw").use { it.setLength(9L shl 20) }; setLastModified(t + i * 1000) }
    }
    preload(s.url("/n"))
    idleUntil { !fill[1].exists() }
    // The two oldest fill files are removed; the newer four, the moved copies and the new download
    // stay.
    assertEquals(listOf(false, false, true, true, true, true), fill.map { it.exists() })
    assertTrue((moved + cached(s.url("/n"))).all { it.isFile })
  }

  @Test
  fun effectsPlayRawSoundsOtherNamesNothingStopReleases() {
    for (id in listOf(R.raw.audio_success, R.raw.audio_error)) {
      ShadowMediaPlayer.addMediaInfo(toDataSource("android.resource://${ctx.packageName}/$id"), MediaInfo(500, 0))
    }
    m.playEffect("success")
    idle()
    // success plays the audio_success raw resource, and the player ends after its 500 ms.
    assertEquals(R.raw.audio_success, players[0].sourceResId)
    assertEquals(State.STARTED, players[0].state)
    idle(500)
    assertEquals(State.END, players[0].state)
    m.playEffect(" error ")
    // Padding around error is ignored and click starts no player, so only one more player appears.
    m.playEffect("click")
    idle()
    assertEquals(listOf(R.raw.audio_success, R.raw.audio_error), players.map { it.sourceResId })
    assertEquals(State.STARTED, players[1].state)
    m.stopEffect()
    idle()
    assertEquals(State.END, players[1].state)
  }
}
