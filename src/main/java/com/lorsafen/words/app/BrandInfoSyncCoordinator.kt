/*
 * Runs the splash image sync and the boot animation sync against one SharedPreferences file and
 * reports which of them succeeded. The two steps run one after the other and do not depend on each
 * other, so a failed splash step does not stop the boot animation step.
 */
package com.lorsafen.words.app

import android.content.Context
import android.util.Log

/** 协调开机动画与品牌闪屏两路各自的 HTTP 缓存文件与 SharedPreferences 元数据。 */
object BrandInfoSyncCoordinator {
  private const val TAG = "BrandInfoSync"
  const val PREFS_NAME = "WordsBootAnimation"

  data class Outcome(
      /** 是否在系统路径成功写入开机动画 */
      val bootAnimationSynced: Boolean,
      /** 是否成功拉取闪屏并落盘（含空 URL 视为已清理） */
      val splashImageSynced: Boolean
  )

  /**
   * 在工作线程中调用。
   *
   * @param shouldUpdateSplash false 时不修改闪屏缓存。
   */
  fun sync(
      context: Context,
      bootUrl: String,
      bootSig: String?,
      shouldUpdateSplash: Boolean,
      splashUrl: String,
      splashSig: String?,
      allowedProductModels: List<String>,
      productModelPropKey: String
  ): Outcome {
    /**
     * Returns early, without opening prefs, when there is no boot URL and the splash is to be left
     * unchanged.
     */
    if (bootUrl.isEmpty() && !shouldUpdateSplash) {
      Log.d(TAG, "nothing to do")
      return Outcome(false, false)
    }
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val splashSynced =
        if (shouldUpdateSplash) {
          BrandSplash.syncOrClear(context, prefs, splashUrl, splashSig)
        } else {
          false
        }
    /**
     * An empty boot URL skips this step and reports false, so bootAnimationSynced is true only
     * after a successful write.
     */
    val bootSynced =
        if (bootUrl.isNotEmpty()) {
          BootAnimationSystemSync.syncIfAllowed(
              context,
              prefs,
              bootUrl,
              bootSig,
              allowedProductModels,
              productModelPropKey)
        } else {
          false
        }
    return Outcome(bootSynced, splashSynced)
  }
}
