/*
 * Stand-in for React Native's host program: starts the application's ReactHost when the activity
 * is created and hands it resume, pause and destroy. The root component is JavaScript, which is not
 * part of this project, so the root view stays empty.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(
    protected val activity: Activity,
    val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
    activity.setContentView(FrameLayout(activity))
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)
}
