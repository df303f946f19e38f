/*
 * Exercises AppModule's promise methods on a host from startedHost, with Robolectric shadows for
 * system properties, roles, installed packages and process kills, and LoopbackServer for
 * downloads. Every call goes through call, which hands the method a TestPromise, runs the main
 * looper until it settles and returns the resolved value or the rejection code, so one
 * assertEquals covers success and failure alike.
 */
package com.lorsafen.words.app

import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageInfo
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.lorsafen.words.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppModuleTest {
  private val ctx = startedHost()
  private val m = ctx.module<AppModule>("AppModule")
  private fun call(f: AppModule.(TestPromise) -> Unit) = TestPromise().also { m.f(it) }.await()
  /**
   * Each read removes the intent it returns, so a later read sees only activities started since;
   * null means none.
   */
  private val started get() = shadowOf(getApplication()).nextStartedActivity

  @Test
  fun channelAndSystemProperty() {
    ShadowSystemProperties.override("ro.words.model", "W1")
    assertEquals("public", call { getAppChannel(it) })
    // The test expects the key to be trimmed; an unknown key yields the default, and a blank key
    // is rejected.
    assertEquals("W1", call { getSystemProperty(" ro.words.model ", "d", it) })
    assertEquals("d", call { getSystemProperty("ro.words.none", "d", it) })
    assertEquals("E_SYS_PROP_KEY", call { getSystemProperty(" ", "d", it) })
  }

  @Test
  fun startExternalActivity() {
    assertEquals(true, call { startExternalActivity("com.other", "com.other.Main", it) })
    val i = started
    // The short form drops the package from a class name that starts with it, so com.other.Main
    // reads as .Main.
    assertEquals("com.other/.Main", i.component!!.flattenToShortString())
    assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // Empty package, slash, double dot, slash in the class and a class starting with a digit are
    // each expected to be rejected.
    for ((p, c) in listOf("" to "A", "com/x" to "A", "com..x" to "A", "com.x" to "a/b", "com.x" to "1A"))
      assertEquals("E_EXTERNAL_ACTIVITY", call { startExternalActivity(p, c, it) })
    assertNull(started)
  }

  @Test
  fun homeRoleAndInstalled() {
    val rm = shadowOf(ctx.getSystemService(RoleManager::class.java))
    rm.addAvailableRole(RoleManager.ROLE_HOME)
    assertEquals(false, call { isDefaultHomeApp(it) })
    rm.addHeldRole(RoleManager.ROLE_HOME)
    assertEquals(true, call { isDefaultHomeApp(it) })
    shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.other" })
    assertEquals(true, call { isInstalled("com.other", it) })
    assertEquals(false, call { isInstalled("com.absent", it) })
    assertEquals("E_INVALID_PKG", call { isInstalled(" ", it) })
  }

  @Test
  fun killAndRestart() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // killApp is expected to finish the activity and kill this process; clearing the record
    // afterwards lets the next wait see restartApp's own kill.
    m.killApp()
    idleUntil { activity.isFinishing }
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    ShadowProcess.clearKilledProcesses()
    m.restartApp()
    idleUntil { ShadowProcess.wasKilled(android.os.Process.myPid()) }
    val i = started
    assertEquals(MainActivity::class.java.name, i.component!!.className)
    // Masking compares only these three flags and ignores any others on the intent.
    val f = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
    assertEquals(f, i.flags and f)
  }

  @Test
  fun downloadAndInstallApk() {
    // Listening starts before the download, so every progress event is captured.
    val events = ctx.events()
    LoopbackServer(mapOf("/u.apk" to ByteArray(100_000) { it.toByte() })).use { s ->
      assertEquals(true, call { downloadAndInstallApk(s.url("/u.apk"), "update.apk", it) })
      val p = events.filter { it.first == AppModule.EVENT_DOWNLOAD_APK_PROGRESS }
        .map { (it.second as JavaOnlyMap).getInt("progress") }
      // Progress must never go down and must end at 100.
      assertEquals(p.sorted(), p)
      assertEquals(100, p.last())
      val i = started
      assertEquals(Intent.ACTION_VIEW, i.action)
      assertEquals("application/vnd.android.package-archive", i.type)
      // The APK is saved in cacheDir under the given name and handed to the installer through the
      // file provider's cache path.
      assertEquals("content://com.lorsafen.words.fileprovider/cache/update.apk", i.data.toString())
      assertEquals(100_000L, File(ctx.cacheDir, "update.apk").length())
      // A name without .apk is refused, and a 404 from the server gives HTTP_ERROR.
      assertEquals("INVALID_FILE_NAME", call { downloadAndInstallApk(s.url("/u.apk"), "update.zip", it) })
      assertEquals("HTTP_ERROR", call { downloadAndInstallApk(s.url("/none.apk"), "update.apk", it) })
    }
  }

  @Test
  fun downloadHttpFileReusesCache() {
    val dest = File(ctx.filesDir, "d/f.bin").path
    LoopbackServer(mapOf("/f" to ByteArray(5000))).use { s ->
      val a = call { downloadHttpFile(s.url("/f?x=1"), dest, it) } as JavaOnlyMap
      assertEquals(false, a.getBoolean("fromCache"))
      assertEquals(5000.0, a.getDouble("bytesWritten"), 0.0)
      val b = call { downloadHttpFile(s.url("/f?x=2"), "file://$dest", it) } as JavaOnlyMap
      assertEquals(true, b.getBoolean("fromCache"))
      assertEquals(1, s.requests.get())
      assertEquals("E_INVALID_ARGS", call { downloadHttpFile(" ", dest, it) })
      assertEquals("E_INVALID_ARGS", call { downloadHttpFile(s.url("/f"), "", it) })
    }
  }

  /**
   * Entries ending in a slash are written as directories; each file entry holds its own name as
   * content, so extracted text can be matched to its path.
   */
  private fun zip(name: String, vararg entries: String) = File(ctx.cacheDir, name).also { f ->
    ZipOutputStream(f.outputStream()).use { z ->
      for (e in entries) { z.putNextEntry(ZipEntry(e)); if (!e.endsWith("/")) z.write(e.toByteArray()); z.closeEntry() }
    }
  }

  @Test
  fun unzipFile() {
    val out = File(ctx.filesDir, "out")
    val src = zip("a.zip", "d/", "d/e/", "d/e/x.txt", "y.txt").path
    assertEquals(true, call { unzipFile(src, out.path, it) })
    assertEquals("d/e/x.txt", File(out, "d/e/x.txt").readText())
    assertEquals("y.txt", File(out, "y.txt").readText())
    // An entry reaching outside the target with ../ fails the whole unzip, and nothing appears in
    // out's parent.
    assertEquals("UNZIP_FAILED", call { unzipFile(zip("b.zip", "../evil.txt").path, out.path, it) })
    assertFalse(File(ctx.filesDir, "evil.txt").exists())
    assertEquals("INVALID_SOURCE", call { unzipFile(File(ctx.cacheDir, "no.zip").path, out.path, it) })
  }
}
