/*
 * Stand-in for React Native's host program: posts work to the main looper.
 */
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
  private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    uiHandler.post(runnable)
  }
}
