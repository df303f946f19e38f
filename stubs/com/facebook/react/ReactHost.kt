/*
 * Stand-in for React Native's host program: the host that owns the one ReactApplicationContext and
 * forwards the activity's lifecycle to it.
 */
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactApplicationContext

interface ReactHost {
  val currentReactContext: ReactApplicationContext?

  fun start()

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)
}
