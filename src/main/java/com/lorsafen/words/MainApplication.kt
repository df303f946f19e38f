/*
 * Starts crash reporting and then loads React Native. It lazily builds one ReactHost whose package
 * list joins the autolinked packages with the app's own native modules for Bluetooth, printing, QR
 * scanning, audio playback and pronunciation assessment.
 */
package com.lorsafen.words

import android.app.Application
import com.lorsafen.words.app.AppModulePackage
import com.lorsafen.words.audio.AudioPlaybackPackage
import com.lorsafen.words.bluetooth.SystemBluetoothPackage
import com.lorsafen.words.printer.BluetoothEscPrinterPackage
import com.lorsafen.words.pronunciation.PronunciationAssessmentPackage
import com.lorsafen.words.qr.QrImageScanPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost
import com.tencent.bugly.crashreport.CrashReport

class MainApplication : Application(), ReactApplication {

  override fun onCreate() {
    super.onCreate()
    val buglyAppId = "YOUR_BUGLY_APP_ID"
    // Crash reporting starts only for a non-empty app id and before loadReactNative, so it is
    // active while React Native loads; reports carry the public channel tag.
    if (buglyAppId.isNotEmpty()) {
      val strategy =
          CrashReport.UserStrategy(applicationContext).apply {
            setAppChannel("public")
          }
      CrashReport.initCrashReport(applicationContext, buglyAppId, false, strategy)
    }
    loadReactNative(this)
  }

  /**
   * Autolinked packages plus the app's own native packages.
   */
  override val reactHost: ReactHost by lazy {
    // Built on first access and then reused; the app packages go after the autolinked ones, in the
    // order shown.
    val packages =
        PackageList(this)
            .packages
            .toMutableList()
            .apply {
              add(SystemBluetoothPackage())
              add(BluetoothEscPrinterPackage())
              add(AppModulePackage())
              add(QrImageScanPackage())
              add(AudioPlaybackPackage())
              add(PronunciationAssessmentPackage())
            }
    DefaultReactHost.getDefaultReactHost(
        context = applicationContext, packageList = packages)
  }
}
