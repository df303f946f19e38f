/*
 * Stand-in for React Native's host program. The host creates one ReactApplicationContext when it
 * starts, asks each package for its native modules and registers them on the context by name; it
 * hands the activity's resume, pause and destroy to the context. No JavaScript runs here.
 */
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
      DefaultHost(context.applicationContext, packageList)

  private class DefaultHost(
      private val context: Context,
      private val packages: List<ReactPackage>,
  ) : ReactHost {
    override var currentReactContext: ReactApplicationContext? = null
      private set

    override fun start() {
      if (currentReactContext != null) return
      val reactContext = ReactApplicationContext(context)
      packages.flatMap { it.createNativeModules(reactContext) }.forEach(reactContext::registerNativeModule)
      currentReactContext = reactContext
    }

    override fun onHostResume(activity: Activity?) {
      currentReactContext?.onHostResume(activity)
    }

    override fun onHostPause(activity: Activity?) {
      currentReactContext?.onHostPause()
    }

    override fun onHostDestroy(activity: Activity?) {
      currentReactContext?.onHostDestroy()
    }
  }
}
