/*
 * Keeps a downloaded brand splash image in the app's files directory and shows it as the window
 * background at launch. syncOrClear, called by the sync coordinator, downloads, reuses or deletes
 * the file. applyLaunchWindowBackground, called from the activity's onCreate, decodes the image in
 * the background and sets it on the main thread. clearLaunchWindowBackground swaps it back to the
 * plain splash colour.
 */
package com.lorsafen.words.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.lorsafen.words.R
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/** 应用内私有目录缓存品牌闪屏 PNG，并在启动 Activity 时设为冷启动 window 背景。 */
object BrandSplash {
  private const val TAG = "BrandSplash"
  const val PREFS_META_SPLASH = "splashimg"
  const val SPLASH_FILE_NAME = "brand_splash.png"

  fun splashImageFile(context: Context): File = File(context.filesDir, SPLASH_FILE_NAME)

  /**
   * splashUrl 为空时删除缓存；否则下载或复用 [CachedHttpFileDownloader] 的缓存。
   */
  fun syncOrClear(context: Context, prefs: SharedPreferences, splashUrl: String, contentSignature: String?): Boolean {
    // An empty URL counts as success once the stored image and its metadata are removed.
    if (splashUrl.isEmpty()) {
      clearStored(context, prefs)
      Log.d(TAG, "cleared (empty url)")
      return true
    }
    val dst = splashImageFile(context)
    val r = CachedHttpFileDownloader.downloadOrReuse(splashUrl, dst, prefs, PREFS_META_SPLASH, contentSignature)
    if (r == null) {
      Log.w(TAG, "download failed")
    }
    return r != null
  }

  fun clearStored(context: Context, prefs: SharedPreferences) {
    // Removes the URL and signature entries kept under the splash prefix, then the file itself;
    // errors while deleting are ignored.
    prefs.edit().remove("${PREFS_META_SPLASH}_norm_url").remove("${PREFS_META_SPLASH}_content_sig").apply()
    try {
      val f = splashImageFile(context)
      if (f.exists()) {
        f.delete()
      }
    } catch (_: Exception) {}
  }

  /**
   * One thread shared by every caller, so decodes run one at a time and never on the main thread.
   */
  private val decodeExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * 在子线程解码闪屏图片，再在主线程设为 window 背景。
   */
  fun applyLaunchWindowBackground(activity: Activity) {
    val app = activity.applicationContext
    val file = splashImageFile(app)
    if (!file.exists() || file.length() <= 0L) {
      return
    }
    val path = file.absolutePath
    // Display metrics are read here on the calling thread and handed to the background decode.
    val dm = activity.resources.displayMetrics
    decodeExecutor.execute {
      val drawable: BitmapDrawable? =
          try {
            decodeSplashBitmapDrawable(activity, path, dm)
          } catch (e: Exception) {
            Log.w(TAG, "applyLaunchWindowBackground decode failed", e)
            null
          }
      if (drawable == null) {
        return@execute
      }
      activity.runOnUiThread {
        // The decode may finish after the activity has closed, so a finishing or destroyed
        // activity is left untouched.
        if (activity.isFinishing || activity.isDestroyed) {
          return@runOnUiThread
        }
        try {
          activity.window.setBackgroundDrawable(drawable)
        } catch (e: Exception) {
          Log.w(TAG, "applyLaunchWindowBackground set failed", e)
        }
      }
    }
  }

  private fun decodeSplashBitmapDrawable(activity: Activity, path: String, dm: DisplayMetrics): BitmapDrawable? {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, o)
    // The first pass reads only the dimensions; a size that is not positive means the file could
    // not be read as an image.
    if (o.outWidth <= 0 || o.outHeight <= 0) {
      return null
    }
    // Doubles the sample size until both sides fit within twice the longer screen side; on a
    // 1080x2400 screen the limit is 4800, so a 6000x3000 image decodes with inSampleSize 2 as
    // 3000x1500.
    val max = max(dm.widthPixels, dm.heightPixels) * 2
    var sample = 1
    while (o.outWidth / sample > max || o.outHeight / sample > max) {
      sample *= 2
    }
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val bmp = BitmapFactory.decodeFile(path, opts) ?: return null
    val bd = BitmapDrawable(activity.resources, bmp)
    bd.setGravity(Gravity.FILL)
    return bd
  }

  fun clearLaunchWindowBackground(activity: Activity) {
    try {
      // Replaces the splash bitmap with the solid splash_background colour resource.
      val c = ContextCompat.getColor(activity, R.color.splash_background)
      activity.window.setBackgroundDrawable(ColorDrawable(c))
    } catch (e: Exception) {
      Log.w(TAG, "clearLaunchWindowBackground failed", e)
    }
  }
}
