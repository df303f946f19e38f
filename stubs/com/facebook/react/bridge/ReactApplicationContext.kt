/*
 * Stand-in for React Native's host program: the context that native modules receive. It keeps the
 * host's modules by name, the current activity and the lifecycle listeners, runs the UI queue on
 * the main looper, and hands device events (name, payload) to the listeners registered with
 * addDeviceEventListener, which stand where the JavaScript side would listen.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext ?: base) {
  private val nativeModules = ConcurrentHashMap<String, NativeModule>()
  private val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private val deviceEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

  var currentActivity: Activity? = null
    private set

  private val deviceEventEmitter =
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = emitDeviceEvent(eventName, data)
      }

  fun registerNativeModule(module: NativeModule) {
    nativeModules[module.getName()] = module
  }

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.add(listener)
  }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleEventListeners.forEach { it.onHostPause() }

  fun onHostDestroy() {
    lifecycleEventListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }

  fun runOnUiQueueThread(runnable: Runnable) = UiThreadUtil.runOnUiThread(runnable)

  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

  fun emitDeviceEvent(eventName: String, params: Any?) {
    deviceEventListeners.forEach { it(eventName, params) }
  }

  fun addDeviceEventListener(listener: (String, Any?) -> Unit) {
    deviceEventListeners.add(listener)
  }
}
