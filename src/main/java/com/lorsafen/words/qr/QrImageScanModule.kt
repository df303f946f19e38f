/*
 * Reads the QR code in an image file for React Native callers. scanImagePath decodes the file on
 * one background thread, looks for a QR code with ZXing and settles the promise on the UI thread
 * with the code's text, or with E_INVALID_PATH, E_IMAGE or E_NO_QR_CODE.
 */
package com.lorsafen.words.qr

import android.graphics.BitmapFactory
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QrImageScanModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  override fun getName(): String = "QrImageScan"

  /** Teardown of the module: queued scans still run, then the executor's thread finishes. */
  override fun invalidate() {
    ioExecutor.shutdown()
  }

  @ReactMethod
  fun scanImagePath(imagePath: String, promise: Promise) {
    val path = imagePath.trim().removePrefix("file://")
    if (path.isEmpty()) {
      promise.reject("E_INVALID_PATH", "empty image path")
      return
    }
    ioExecutor.execute {
      val bitmap = BitmapFactory.decodeFile(path)
      if (bitmap == null) {
        UiThreadUtil.runOnUiThread { promise.reject("E_IMAGE", "cannot decode image file") }
        return@execute
      }
      val pixels = IntArray(bitmap.width * bitmap.height)
      bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
      val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
      bitmap.recycle()
      try {
        val result = QRCodeReader().decode(
          BinaryBitmap(HybridBinarizer(source)),
          mapOf(DecodeHintType.TRY_HARDER to true),
        )
        UiThreadUtil.runOnUiThread { promise.resolve(result.text) }
      } catch (e: ReaderException) {
        Log.d(TAG, "no QR code in $path", e)
        UiThreadUtil.runOnUiThread { promise.reject("E_NO_QR_CODE", "no QR code found") }
      }
    }
  }

  companion object {
    private const val TAG = "QrImageScan"
  }
}
