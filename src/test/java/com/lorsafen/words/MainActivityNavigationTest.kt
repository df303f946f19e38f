/*
 * Checks MainActivity's navigation bar handling under Robolectric. By default the bar is hidden
 * after creation, the window is laid out edge to edge with bars shown transiently by swipe, and
 * the bar stays hidden after an explicit show or a focus change. When the resources report
 * navigation mode 2, gesture mode, the bar stays visible and the window keeps fitting system
 * windows.
 */
package com.lorsafen.words

import android.content.res.Resources
import android.view.WindowInsets.Type.navigationBars
import android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPhoneWindow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityNavigationTest {
  private val c = Robolectric.buildActivity(MainActivity::class.java)
  /**
   * The activity is fetched before create, so a test can replace its resources before any
   * lifecycle step runs.
   */
  private val a = c.get()
  private fun barShown(): Boolean {
    // Draining the main looper first lets posted inset changes land before visibility is read.
    idleUntil { true }
    return a.window.decorView.rootWindowInsets.isVisible(navigationBars())
  }
  @Test
  fun hidesBarOnCreateAndWheneverItShowsAgain() {
    c.create().start().postCreate(null).visible()
    assertFalse(barShown())
    assertFalse((shadowOf(a.window) as ShadowPhoneWindow).decorFitsSystemWindows)
    assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, a.window.insetsController!!.systemBarsBehavior)
    a.window.insetsController!!.show(navigationBars())
    assertFalse(barShown())
    c.resume().windowFocusChanged(false).windowFocusChanged(true)
    assertFalse(barShown())
  }

  @Test
  fun leavesBarInGestureMode() {
    val r = a.resources
    val id = r.getIdentifier("config_navBarInteractionMode", "integer", "android")
    @Suppress("DEPRECATION")
    ReflectionHelpers.setField(a, "mResources", object : Resources(r.assets, r.displayMetrics, r.configuration) {
      override fun getInteger(i: Int) = if (i == id) 2 else super.getInteger(i)
    })
    c.setup()
    assertTrue(barShown())
    assertTrue((shadowOf(a.window) as ShadowPhoneWindow).decorFitsSystemWindows)
  }
}
