/*
 * Stand-in for the SingEngine speech-scoring SDK (proprietary, served by no registry here): the
 * engine's callbacks.
 */
package com.xs.impl

import com.constraint.ResultBody
import org.json.JSONObject

interface ResultListener {
  fun onBegin()

  fun onUpdateVolume(volume: Int)

  fun onResult(result: JSONObject)

  fun onEnd(resultBody: ResultBody)

  fun onFrontVadTimeOut()

  fun onRecordingBuffer(data: ByteArray, size: Int)

  fun onBackVadTimeOut()

  fun onRecordStop()

  fun onPlayCompeleted()

  fun onRecordLengthOut()

  fun onReady()
}
