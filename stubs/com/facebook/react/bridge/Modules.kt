/*
 * Stand-in for React Native's host program: the native module types, the method annotation, the
 * lifecycle listener and the promise through which a module answers its caller.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  /** Called by the host when it tears the module down. */
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
