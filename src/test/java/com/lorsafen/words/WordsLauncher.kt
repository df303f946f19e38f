package com.lorsafen.words

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric: MainApplication from the manifest, then MainActivity through
 * create, start and resume; prints the native modules that the host registered.
 * Run with: mvn -q test -Dtest=WordsLauncher
 */
@RunWith(RobolectricTestRunner::class)
class WordsLauncher {
  @Test
  fun launch() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val context = (activity.application as MainApplication).reactHost.currentReactContext!!
    println("Words started: ${activity.javaClass.simpleName} resumed, native modules:")
    for (name in MODULE_NAMES) {
      context.getNativeModule(name)?.let { println("  ${it.getName()} (${it.javaClass.name})") }
    }
  }
}
