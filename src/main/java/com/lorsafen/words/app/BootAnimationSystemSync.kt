/*
 * Copies a downloaded boot animation zip over a fixed system path, but only when a named system
 * property matches an allowed model. syncIfAllowed returns false at the first check that fails:
 * the model list, then the property key, then the model. Only after those checks does it download
 * the zip or reuse the cached copy, and write it to the target.
 */
package com.lorsafen.words.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 当 [productModelPropKey] 对应的 system property 在 `allowedProductModels`
 * 列表中时，将下载好的开机动画 zip 内容覆盖写到 [SYSTEM_TARGET_PATH]。
 *
 * 要求：具备该路径写权限（无法写入则返回 false）。
 */
object BootAnimationSystemSync {
  const val SYSTEM_TARGET_PATH = "/data/media/bootanimation.zip"
  const val PREFS_META = "bootanim"

  private const val TAG = "BootAnimationSystemSync"
  private const val CACHE_FILE_NAME = "bootanimation_sync.zip"

  /**
   * @param url 开机动画 zip 的 URL
   * @param allowedProductModels 允许的机型白名单
   * @param productModelPropKey 与白名单比对的属性键
   * @return true 表示已成功写入系统路径（未写入可能：空字段、非白名单、写权限失败、下载失败等）
   */
  fun syncIfAllowed(
    context: Context,
    prefs: SharedPreferences,
    url: String,
    contentSignature: String?,
    allowedProductModels: List<String>,
    productModelPropKey: String
  ): Boolean {
    if (allowedProductModels.isEmpty()) {
      Log.d(TAG, "empty allowed product models")
      return false
    }
    val key = productModelPropKey.trim()
    // The key must be non-blank and contain only letters, digits, dots and underscores before the
    // property is read; an empty value read back counts as not allowed.
    if (key.isEmpty() || !key.matches(Regex("^[a-zA-Z0-9._]+$"))) {
      Log.d(TAG, "invalid property key")
      return false
    }
    val model = SystemPropertiesReflect.get(key, "").trim()
    if (model.isEmpty() || !allowedProductModels.contains(model)) {
      Log.d(TAG, "skip model=$model key=$key list=$allowedProductModels")
      return false
    }

    val cachedFile = File(context.cacheDir, CACHE_FILE_NAME)
    // Cache metadata goes into prefs under the PREFS_META prefix, separate from the splash image
    // entries in the same prefs file.
    val result =
        CachedHttpFileDownloader.downloadOrReuse(url, cachedFile, prefs, PREFS_META, contentSignature)
    if (result == null) {
      Log.w(TAG, "download failed")
      return false
    }

    val target = File(SYSTEM_TARGET_PATH)
    return try {
      target.parentFile?.let { parent ->
        if (!parent.exists()) {
          parent.mkdirs()
        }
      }
      FileInputStream(result.file).use { input ->
        FileOutputStream(target).use { output -> input.copyTo(output) }
      }
      // Leaves the file readable by everyone, writable only by its owner and not executable; the
      // second setWritable call gives the owner back the write access the first one removed for
      // all.
      target.setReadable(true, false)
      target.setWritable(false, false)
      target.setWritable(true, true)
      target.setExecutable(false, false)
      Log.i(TAG, "success fromCache=${result.fromCache}")
      true
    } catch (e: Exception) {
      Log.e(TAG, "copy to system path failed", e)
      false
    }
  }
}
