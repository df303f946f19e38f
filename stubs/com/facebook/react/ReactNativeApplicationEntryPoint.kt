/*
 * Stand-in for React Native's host program: loadReactNative has no native libraries to load here;
 * it only marks the new architecture entry point as loaded.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
