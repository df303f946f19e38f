/*
 * Hosts the React Native root component and keeps the system navigation bar hidden when the device
 * uses button navigation, leaving it alone in gesture mode. onCreate first sets the cached brand
 * splash as the window background. It then registers a single listener that re-hides the bar
 * whenever it reappears, and posts the first hide. Every hide path checks usesGestureNavigation
 * again first.
 */
package com.lorsafen.words

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.lorsafen.words.app.BrandSplash
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /**
   * Set once the visibility listener is registered, so repeated calls never add a second listener
   * to the same window.
   */
  private var navigationBarKeepHiddenInstalled = false

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "WordsApp"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  /**
   * 是否为手势导航（gesture mode）：底部为 Home 触控条；传统 3-button（后退/主页/最近任务）与两键 HOMEKEYS 不算。
   */
  private fun usesGestureNavigation(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return false
    }
    // Looks up the framework's navigation mode resource; a result of 0 means it is absent, and the
    // secure setting is read instead.
    val modeId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
    if (modeId > 0) {
      try {
        return resources.getInteger(modeId) == NAV_BAR_MODE_GESTURAL
      } catch (_: Exception) {
        // 读取失败时改查系统设置
      }
    }
    return try {
      // A missing setting reads as 0, which differs from NAV_BAR_MODE_GESTURAL, so an unknown mode
      // counts as button navigation.
      Settings.Secure.getInt(contentResolver, "navigation_mode", 0) == NAV_BAR_MODE_GESTURAL
    } catch (_: Exception) {
      false
    }
  }

  /** 在非手势导航下隐藏系统底部导航；gesture 模式不遮挡触控条。 */
  private fun hideSystemNavigationBar() {
    if (usesGestureNavigation()) {
      return
    }
    val decorView = window.decorView
    // Below Android 11 the deprecated flags are used, and IMMERSIVE_STICKY makes a swipe show the
    // bar only transiently.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      @Suppress("DEPRECATION")
      decorView.systemUiVisibility = (
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        )
      return
    }
    // Content is laid out under the bar area, so hiding the bar leaves no empty inset.
    window.setDecorFitsSystemWindows(false)
    window.insetsController?.apply {
      hide(WindowInsets.Type.navigationBars())
      systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
  }

  /** 仅传统 3-button 等需保持隐藏时安装监听；gesture 模式不装，避免误隐藏触控条。 */
  private fun installNavigationBarKeepHidden() {
    if (navigationBarKeepHiddenInstalled) {
      return
    }
    if (usesGestureNavigation()) {
      return
    }
    navigationBarKeepHiddenInstalled = true
    val decorView = window.decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Fires whenever the window's insets change; a re-hide is posted only if the navigation bar
      // is visible again.
      decorView.setOnApplyWindowInsetsListener { v, insets ->
        if (insets.isVisible(WindowInsets.Type.navigationBars())) {
          decorView.post { hideSystemNavigationBar() }
        }
        v.onApplyWindowInsets(insets)
      }
    } else {
      @Suppress("DEPRECATION")
      decorView.setOnSystemUiVisibilityChangeListener { visibility ->
        if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
          // A cleared hide flag means the bar is showing again, so it is hidden once the current
          // visibility change has finished.
          decorView.post { hideSystemNavigationBar() }
        }
      }
    }
  }

  /** post 到 decorView，待视图就绪后再隐藏导航栏。 */
  private fun scheduleHideNavigationBar() {
    window.decorView.post { hideSystemNavigationBar() }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // 传 null，不恢复旧 Bundle
    super.onCreate(null)
    // Runs before the navigation setup; the image is decoded off the main thread and only applied
    // later.
    BrandSplash.applyLaunchWindowBackground(this)
    installNavigationBarKeepHidden()
    scheduleHideNavigationBar()
  }

  override fun onResume() {
    super.onResume()
    // Hiding is repeated on every resume and every focus gain instead of being relied on from
    // onCreate alone.
    scheduleHideNavigationBar()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      scheduleHideNavigationBar()
    }
  }

  companion object {
    private const val NAV_BAR_MODE_GESTURAL = 2
  }
}
