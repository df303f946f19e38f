/*
 * Makes PronunciationAssessmentModule available to React Native by returning one fresh module,
 * built on the given context, from createNativeModules; no view managers are registered.
 */
package com.lorsafen.words.pronunciation

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PronunciationAssessmentPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(PronunciationAssessmentModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
