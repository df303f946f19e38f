/*
 * Stand-in for React Native's host program: the JavaScript module through which native code emits
 * device events; the context forwards them to its device event listeners.
 */
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
