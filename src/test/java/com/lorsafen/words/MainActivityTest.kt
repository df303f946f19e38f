/*
 * Starts MainActivity through setup, then checks that the host's current React context points at
 * that activity and resolves every name in MODULE_NAMES to a module reporting that same name.
 */
package com.lorsafen.words

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startRegistersTheSixModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val context = (activity.application as MainApplication).reactHost.currentReactContext!!
    assertEquals(activity, context.currentActivity)
    for (name in MODULE_NAMES) {
      assertEquals(name, context.getNativeModule(name)!!.getName())
    }
  }
}
