/*
 * Bridges JavaScript calls from React Native to Android features: reading system properties,
 * opening another app's activity, checking installed packages and the default home role, ending or
 * relaunching the process, syncing brand assets, and downloading, installing and unzipping files.
 * Quick checks answer the Promise straight away on the calling thread. Network and file work is
 * queued on one shared single-thread executor, and its results are posted back through
 * runOnUiQueueThread. APK download progress goes to JavaScript as EVENT_DOWNLOAD_APK_PROGRESS
 * device events, and the cached-download state lives in a private SharedPreferences file.
 */
package com.lorsafen.words.app

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

class AppModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * One worker thread runs every queued task in call order, so a long APK download delays any
   * later syncBrandInfo, downloadHttpFile or unzipFile call until it finishes.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  override fun getName(): String = "AppModule"

  /**
   * 始终返回 public 渠道。
   */
  @ReactMethod
  fun getAppChannel(promise: Promise) {
    promise.resolve("public")
  }

  @ReactMethod
  fun getSystemProperty(key: String, defaultValue: String, promise: Promise) {
    // Only a blank key rejects; any exception from SystemPropertiesReflect is logged and resolves
    // defaultValue instead, so JavaScript gets a value in every other case.
    val k = key.trim()
    if (k.isEmpty()) {
      promise.reject("E_SYS_PROP_KEY", "empty key")
      return
    }
    try {
      promise.resolve(SystemPropertiesReflect.get(k, defaultValue))
    } catch (e: Exception) {
      Log.d(TAG, "getSystemProperty failed: $k", e)
      promise.resolve(defaultValue)
    }
  }

  @ReactMethod
  fun startExternalActivity(packageName: String, activityClassName: String, promise: Promise) {
    val pkg = packageName.trim()
    val cls = activityClassName.trim()
    if (pkg.isEmpty() || cls.isEmpty()) {
      promise.reject("E_EXTERNAL_ACTIVITY", "empty_package_or_class")
      return
    }
    val pkgPattern = Regex("^[a-zA-Z0-9_.]+$")
    val clsPattern = Regex("^[a-zA-Z][a-zA-Z0-9_]*$")
    // `&&` binds tighter than `||`, so a dotted name must match the package pattern (e.g.
    // "com.example.MainActivity"), while an undotted name must start with a letter and hold only
    // letters, digits and underscores (e.g. "Main").
    val clsValid =
      cls.contains('.') && pkgPattern.matches(cls) || clsPattern.matches(cls)
    // Any slash, double dot or disallowed character in either part rejects the call before an
    // Intent is built.
    if (
      cls.contains('/') ||
      pkg.contains('/') ||
      pkg.contains("..") ||
      cls.contains("..") ||
      !pkgPattern.matches(pkg) ||
      !clsValid
    ) {
      promise.reject("E_EXTERNAL_ACTIVITY", "invalid_package_or_class")
      return
    }
    try {
      // The module holds an application context, not an Activity, so FLAG_ACTIVITY_NEW_TASK is
      // required for startActivity to accept the explicit component.
      val intent = Intent().apply {
        setClassName(pkg, cls)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "startExternalActivity $pkg / $cls failed", e)
      promise.reject("E_EXTERNAL_ACTIVITY", e.message ?: "start_failed", e)
    }
  }

  // 判断应用是否为设备默认Launcher（首页应用）
  @ReactMethod
  fun isDefaultHomeApp(promise: Promise) {
    try {
      promise.resolve(resolveIsDefaultHomeApp())
    } catch (e: Exception) {
      promise.reject("E_HOME_CHECK", e.message, e)
    }
  }

  // 查询指定包名的应用是否已安装
  @ReactMethod
  fun isInstalled(packageName: String, promise: Promise) {
    val pkg = packageName.trim()
    if (pkg.isEmpty()) {
      promise.reject("E_INVALID_PKG", "empty package name")
      return
    }
    try {
      // Android 13 and later take the PackageInfoFlags overload; older versions use the int-flag
      // form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactContext.packageManager.getPackageInfo(
          pkg,
          PackageManager.PackageInfoFlags.of(0L),
        )
      } else {
        @Suppress("DEPRECATION")
        reactContext.packageManager.getPackageInfo(pkg, 0)
      }
      promise.resolve(true)
    } catch (_: PackageManager.NameNotFoundException) {
      promise.resolve(false)
    } catch (e: Exception) {
      promise.reject("E_PKG", e.message, e)
    }
  }

  /**
   * On Android 10+ a usable RoleManager answers directly from whether this app holds ROLE_HOME; if
   * the role is unavailable or the call throws, the check falls back to resolving the HOME intent
   * and comparing its package with ours.
   */
  private fun resolveIsDefaultHomeApp(): Boolean {
    val myPkg = reactContext.packageName
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        val roleManager = reactContext.getSystemService(RoleManager::class.java)
        if (roleManager != null &&
          roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
        ) {
          return roleManager.isRoleHeld(RoleManager.ROLE_HOME)
        }
      } catch (e: Exception) {
        Log.d(TAG, "RoleManager home check failed, fallback to intent", e)
      }
    }
    val defaultHome = resolveDefaultHomePackageByIntent()
    return defaultHome != null && defaultHome == myPkg
  }

  private fun resolveDefaultHomePackageByIntent(): String? {
    val pm = reactContext.packageManager
    val homeIntent =
      Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
    // With MATCH_DEFAULT_ONLY and no default chosen, Android can resolve to its chooser activity,
    // whose package differs from ours, so the check then yields false.
    val resolveInfo = resolveHomeActivity(pm, homeIntent) ?: return null
    val activityInfo: ActivityInfo = resolveInfo.activityInfo ?: return null
    // A blank activity package name falls through to the owning application's package name; if
    // both are blank or the lookup throws, the result is null.
    activityInfo.packageName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    return try {
      activityInfo.applicationInfo?.packageName?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
      null
    }
  }

  private fun resolveHomeActivity(pm: PackageManager, homeIntent: Intent): ResolveInfo? =
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.resolveActivity(
          homeIntent,
          PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
        )
      } else {
        @Suppress("DEPRECATION")
        pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
      }
    } catch (e: Exception) {
      Log.d(TAG, "resolveHomeActivity failed", e)
      null
    }

  @ReactMethod
  fun killApp() {
    // Captured before posting so the queued task finishes the activity that was current when
    // JavaScript made the call; finishAffinity closes its task before the process is killed.
    val currentActivity = reactContext.currentActivity
    reactContext.runOnUiQueueThread {
      currentActivity?.finishAffinity()
      android.os.Process.killProcess(android.os.Process.myPid())
    }
  }

  @ReactMethod
  fun restartApp() {
    // The process is killed even when no launch intent exists, in which case the app simply exits
    // without relaunching.
    val applicationContext = reactContext.applicationContext
    val packageName = applicationContext.packageName
    reactContext.runOnUiQueueThread {
      // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task, which the system
      // keeps after this process dies.
      val intent = applicationContext.packageManager.getLaunchIntentForPackage(packageName)
      if (intent != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        applicationContext.startActivity(intent)
      }
      android.os.Process.killProcess(android.os.Process.myPid())
    }
  }

  /**
   * 在后台线程执行品牌信息同步，完成后在 UI 线程通过 Promise 返回同步结果。
   */
  @ReactMethod
  fun syncBrandInfo(
    bootAnimationUrl: String,
    bootAnimationFingerprint: String,
    shouldUpdateSplash: Boolean,
    splashImageUrl: String,
    splashImageFingerprint: String,
    allowedProductModels: ReadableArray,
    productModelSystemPropertyKey: String,
    promise: Promise,
  ) {
    // Blank fingerprints become null and non-string model entries are dropped before the
    // coordinator runs; any exception resolves both flags as false, so this Promise never rejects.
    executor.execute {
      try {
        val url = bootAnimationUrl.trim()
        val bootFp = bootAnimationFingerprint.trim().takeIf { it.isNotEmpty() }
        val splashUrl = splashImageUrl.trim()
        val splashFp = splashImageFingerprint.trim().takeIf { it.isNotEmpty() }
        val models = parseAllowedProductModels(allowedProductModels)
        val propKey = productModelSystemPropertyKey.trim()
        val result =
          BrandInfoSyncCoordinator.sync(
            reactContext,
            url,
            bootFp,
            shouldUpdateSplash,
            splashUrl,
            splashFp,
            models,
            propKey,
          )
        resolveBrandInfoOnUi(promise, result.bootAnimationSynced, result.splashImageSynced)
      } catch (e: Exception) {
        Log.e(TAG, "syncBrandInfo failed", e)
        resolveBrandInfoOnUi(promise, false, false)
      }
    }
  }

  /** 清除当前 Activity 的启动窗口背景；没有当前 Activity 时返回 false */
  @ReactMethod
  fun clearBrandLaunchWindowBackground(promise: Promise) {
    // Runs on the UI queue because it touches the activity's window; with no current activity it
    // resolves false.
    reactContext.runOnUiQueueThread {
      try {
        val activity = reactContext.currentActivity
        if (activity != null) {
          BrandSplash.clearLaunchWindowBackground(activity)
          promise.resolve(true)
        } else {
          promise.resolve(false)
        }
      } catch (e: Exception) {
        Log.e(TAG, "clearBrandLaunchWindowBackground failed", e)
        promise.reject("E_CLEAR_BRAND_SPLASH", e.message, e)
      }
    }
  }

  /**
   * Resolves a map with the keys bootAnimationSynced and splashImageSynced.
   */
  private fun resolveBrandInfoOnUi(
    promise: Promise,
    bootAnimationSynced: Boolean,
    splashImageSynced: Boolean,
  ) {
    reactContext.runOnUiQueueThread {
      val map = Arguments.createMap().apply {
        putBoolean("bootAnimationSynced", bootAnimationSynced)
        putBoolean("splashImageSynced", splashImageSynced)
      }
      promise.resolve(map)
    }
  }

  private fun resolveBoolOnUi(promise: Promise, value: Boolean) {
    reactContext.runOnUiQueueThread { promise.resolve(value) }
  }

  /**
   * Keeps string entries only, trimmed and non-empty, in their original order with duplicates
   * kept; e.g. ["A ", 3, "", "B"] gives ["A", "B"].
   */
  private fun parseAllowedProductModels(arr: ReadableArray): List<String> {
    val out = mutableListOf<String>()
    for (i in 0 until arr.size()) {
      if (arr.getType(i) == ReadableType.String) {
        arr.getString(i)?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
      }
    }
    return out
  }

  // 下载并安装APK
  @ReactMethod
  fun downloadAndInstallApk(downloadUrl: String, cacheFileName: String, promise: Promise) {
    val url = downloadUrl.trim()
    if (url.isEmpty()) {
      promise.reject("INVALID_URL", "invalid_url")
      return
    }
    // A null name rejects before any network work is queued.
    val cacheName = sanitizeCacheApkFileName(cacheFileName)
    if (cacheName == null) {
      promise.reject("INVALID_FILE_NAME", "invalid_file_name")
      return
    }
    executor.execute {
      val apkFile = File(reactContext.cacheDir, cacheName)
      var conn: HttpURLConnection? = null
      try {
        // Removes any earlier file of the same name so a failed run cannot leave old bytes behind.
        if (apkFile.exists()) {
          apkFile.delete()
        }
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
          // Timeouts are in milliseconds: 30 s to connect and 500 s for each read.
          connectTimeout = 30_000
          readTimeout = 500_000
          instanceFollowRedirects = true
        }
        conn.connect()
        val code = conn.responseCode
        // Any status other than 200 rejects with the numeric code as its message, and no file is
        // written.
        if (code != HttpURLConnection.HTTP_OK) {
          conn.disconnect()
          reactContext.runOnUiQueueThread {
            promise.reject("HTTP_ERROR", code.toString())
          }
          return@execute
        }
        // An unknown length (-1) becomes 0, which suppresses per-chunk progress; only the final
        // 100 event is sent.
        val total = conn.contentLengthLong.coerceAtLeast(0L)
        conn.inputStream.use { input ->
          FileOutputStream(apkFile).use { fos ->
            val buffer = ByteArray(8192)
            var downloaded = 0L
            while (true) {
              val read = input.read(buffer)
              if (read <= 0) break
              fos.write(buffer, 0, read)
              downloaded += read
              if (total > 0) {
                // Capped at 99 so 100 appears only after the stream ends; e.g. 524,288 of
                // 1,000,000 bytes gives 52. One event is posted per buffer read.
                val progress = (downloaded * 100 / total).toInt().coerceIn(0, 99)
                sendDownloadProgress(progress)
              }
            }
          }
        }
        conn.disconnect()
        // Cleared so the catch block does not disconnect the same connection a second time.
        conn = null
        sendDownloadProgress(100)

        reactContext.runOnUiQueueThread {
          try {
            // Resolving true means the installer screen was launched, not that installation
            // finished; a FileProvider or startActivity failure rejects INSTALL_FAILED.
            installApk(apkFile)
            promise.resolve(true)
          } catch (e: Exception) {
            Log.e(TAG, "installApk failed", e)
            promise.reject("INSTALL_FAILED", "install_failed")
          }
        }
      } catch (e: Exception) {
        // A partial file is deleted on any failure, and delete errors are ignored so the rejection
        // still happens.
        try {
          if (apkFile.exists()) {
            apkFile.delete()
          }
        } catch (_: Exception) {
        }
        conn?.disconnect()
        Log.e(TAG, "downloadAndInstallApk failed", e)
        reactContext.runOnUiQueueThread {
          promise.reject("DOWNLOAD_FAILED", "download_failed")
        }
      }
    }
  }

  private fun sendDownloadProgress(p: Int) {
    // The map is built on the worker thread, and the emit is posted to the UI queue.
    val map = Arguments.createMap().apply { putInt("progress", p) }
    reactContext.runOnUiQueueThread {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_DOWNLOAD_APK_PROGRESS, map)
    }
  }

  /**
   * Returns the trimmed name, or null when it is blank, contains a slash, backslash or "..", or
   * lacks an .apk suffix (any letter case); e.g. "update.APK" passes, while "../a.apk" and "a.zip"
   * fail.
   */
  private fun sanitizeCacheApkFileName(raw: String): String? {
    val t = raw.trim()
    if (t.isEmpty()) return null
    if (t.contains('/') || t.contains('\\') || t.contains("..")) return null
    if (!t.endsWith(".apk", ignoreCase = true)) return null
    return t
  }

  private fun installApk(file: File) {
    // The authority "<package>.fileprovider" must match a manifest-declared FileProvider whose
    // paths cover cacheDir; otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(
      reactContext,
      "${reactContext.packageName}.fileprovider",
      file
    )
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Lets the installer read the content URI without this app exposing a file path.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    reactContext.startActivity(intent)
  }

  @ReactMethod
  fun downloadHttpFile(url: String, destPath: String, promise: Promise) {
    val u = url.trim()
    val dest = destPath.trim().removePrefix("file://")
    if (u.isEmpty() || dest.isEmpty()) {
      promise.reject("E_INVALID_ARGS", "invalid_args")
      return
    }
    executor.execute {
      try {
        val destFile = File(dest)
        val prefs = reactContext.getSharedPreferences(PREFS_HTTP_FILE_DOWNLOAD, Context.MODE_PRIVATE)
        // The cache entry is keyed by the destination path string, so repeat downloads to the same
        // path share one entry.
        val prefsKey = "dl_${dest.hashCode()}"
        val outcome = CachedHttpFileDownloader.downloadOrReuse(u, destFile, prefs, prefsKey, null)
        reactContext.runOnUiQueueThread {
          // Success needs a non-null outcome and a non-empty file; bytesWritten is the file's
          // current length, reported as a Double for JavaScript numbers, and applies to cache
          // reuse too.
          if (outcome != null && destFile.isFile && destFile.length() > 0) {
            val map = Arguments.createMap().apply {
              putBoolean("fromCache", outcome.fromCache)
              putDouble("bytesWritten", destFile.length().toDouble())
            }
            promise.resolve(map)
          } else {
            promise.reject("E_DOWNLOAD_FAILED", "download_failed")
          }
        }
      } catch (e: Exception) {
        Log.e(TAG, "downloadHttpFile failed", e)
        reactContext.runOnUiQueueThread {
          promise.reject("E_DOWNLOAD_FAILED", e.message ?: "download_failed", e)
        }
      }
    }
  }

  @ReactMethod
  fun unzipFile(sourcePath: String, destDir: String, promise: Promise) {
    val src = sourcePath.trim()
    val dest = destDir.trim()
    if (src.isEmpty() || dest.isEmpty()) {
      promise.reject("INVALID_PATH", "invalid_path")
      return
    }
    executor.execute {
      try {
        val srcFile = File(src)
        if (!srcFile.isFile) {
          reactContext.runOnUiQueueThread {
            promise.reject("INVALID_SOURCE", "zip_file_not_found")
          }
          return@execute
        }
        val destDirFile = File(dest)
        // The destination folder is created if needed before its canonical path is taken, so the
        // containment check compares real paths.
        if (!destDirFile.exists()) {
          destDirFile.mkdirs()
        }
        val destCanonical = destDirFile.canonicalFile
        ZipInputStream(BufferedInputStream(FileInputStream(srcFile))).use { zis ->
          var entry = zis.nextEntry
          while (entry != null) {
            val outFile = File(destDirFile, entry.name)
            val outCanonical = outFile.canonicalFile
            // Adding the separator stops a sibling such as "/data/out2" from passing as inside
            // "/data/out".
            val prefix = destCanonical.path + File.separator
            if (
              outCanonical.path != destCanonical.path &&
              !outCanonical.path.startsWith(prefix)
            ) {
              // An entry like "../evil" resolves outside the target and aborts the whole
              // extraction; files written before it stay on disk, and the Promise rejects with
              // "zip_slip".
              throw SecurityException("zip_slip")
            }
            if (entry.isDirectory) {
              outFile.mkdirs()
            } else {
              outFile.parentFile?.mkdirs()
              FileOutputStream(outFile).use { fos ->
                val buffer = ByteArray(8192)
                while (true) {
                  val read = zis.read(buffer)
                  if (read <= 0) break
                  fos.write(buffer, 0, read)
                }
              }
            }
            // Closes the current entry so the next getNextEntry call starts at the following entry
            // header.
            zis.closeEntry()
            entry = zis.nextEntry
          }
        }
        reactContext.runOnUiQueueThread {
          promise.resolve(true)
        }
      } catch (e: Exception) {
        Log.e(TAG, "unzipFile failed", e)
        reactContext.runOnUiQueueThread {
          promise.reject("UNZIP_FAILED", e.message ?: "unzip_failed")
        }
      }
    }
  }

  /**
   * No-op. JavaScript event emitters may call this and removeListeners when subscribing or
   * unsubscribing; events are emitted whether or not anyone listens.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  companion object {
    private const val TAG = "AppModule"
    /**
     * Public so the event name JavaScript subscribes to is defined in one place.
     */
    const val EVENT_DOWNLOAD_APK_PROGRESS = "AppModuleDownloadApkProgress"
    private const val PREFS_HTTP_FILE_DOWNLOAD = "app_http_file_download"
  }
}
