/*
 * Tests the brand parts of AppModule: syncBrandInfo downloading a splash image and a boot
 * animation, and MainActivity showing a stored splash as its window background until
 * clearBrandLaunchWindowBackground resets it. Downloads come from a loopback server whose request
 * count shows when a fingerprint match skipped the download.
 */
package com.lorsafen.words.app

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.lorsafen.words.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowSystemProperties
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class BrandSyncTest {
  /**
   * Where the test expects the downloaded splash, and where it places an image for MainActivity to
   * show at launch.
   */
  private val splash = File(getApplication().filesDir, "brand_splash.png")

  @Test
  fun splashImageSync() {
    val ctx = startedHost()
    val m = ctx.module<AppModule>("AppModule")
    LoopbackServer(mapOf("/s.png" to ByteArray(300) { 7 })).use { s ->
      fun sync(url: String, fp: String) = (TestPromise().also {
        // Only the splash arguments change; the boot animation URL and model list are empty, so
        // bootAnimationSynced is expected false throughout.
        m.syncBrandInfo("", "", true, url, fp, JavaOnlyArray.of(), "", it)
      }.await() as JavaOnlyMap).let { it.getBoolean("bootAnimationSynced") to it.getBoolean("splashImageSynced") }
      assertEquals(false to true, sync(s.url("/s.png"), "f1"))
      assertEquals(300L, splash.length())
      // An unchanged URL and fingerprint reports synced without a second download; a new
      // fingerprint downloads again.
      assertEquals(false to true, sync(s.url("/s.png"), "f1"))
      assertEquals(1, s.requests.get())
      assertEquals(false to true, sync(s.url("/s.png"), "f2"))
      assertEquals(2, s.requests.get())
      // An empty URL and fingerprint remove the stored splash yet still report it synced.
      assertEquals(false to true, sync("", ""))
      assertFalse(splash.exists())
    }
  }

  @Test
  fun bootAnimationOnlyForAllowedModel() {
    val ctx = startedHost()
    val m = ctx.module<AppModule>("AppModule")
    ShadowSystemProperties.override("ro.words.model", "W1")
    val target = File(BootAnimationSystemSync.SYSTEM_TARGET_PATH)
    // Missing ancestors are listed deepest first, so the finally block deletes each empty
    // directory before its parent.
    val made = generateSequence(target.parentFile) { it.parentFile }.filter { !it.exists() }.toList()
    val zip = ByteArray(2000) { it.toByte() }
    try {
      LoopbackServer(mapOf("/b.zip" to zip)).use { s ->
        fun sync(vararg models: String) = (TestPromise().also {
          m.syncBrandInfo(s.url("/b.zip"), "b1", false, "", "", JavaOnlyArray.of(*models), "ro.words.model", it)
        }.await() as JavaOnlyMap).getBoolean("bootAnimationSynced")
        // Only a list holding the value of ro.words.model, W1 here, lets the zip be written to the
        // system path.
        assertFalse(sync("W2"))
        assertFalse(target.exists())
        assertTrue(sync("W2", "W1"))
        assertArrayEquals(zip, target.readBytes())
      }
    } finally {
      target.delete()
      made.forEach { it.delete() }
    }
  }

  @Test
  fun brandSplashAsWindowBackground() {
    // An 8x4 image written before launch; the width check confirms the background came from this
    // file.
    ImageIO.write(BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", splash.apply { parentFile!!.mkdirs() })
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    idleUntil { activity.window.decorView.background is BitmapDrawable }
    assertEquals(8, (activity.window.decorView.background as BitmapDrawable).bitmap.width)
    val ctx = (activity.application as MainApplication).reactHost.currentReactContext!!
    val m = ctx.module<AppModule>("AppModule")
    assertEquals(true, TestPromise().also { m.clearBrandLaunchWindowBackground(it) }.await())
    assertEquals(0xFFFFFFFF.toInt(), (activity.window.decorView.background as ColorDrawable).color)
    controller.pause().stop().destroy()
    // Once the activity is destroyed, the call is expected to resolve false.
    assertEquals(false, TestPromise().also { m.clearBrandLaunchWindowBackground(it) }.await())
  }
}
