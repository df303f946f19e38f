/*
 * Replacement for the ESC/POS library (not served by any registry here): an RFCOMM link to the
 * printer's serial-port service. Failures to connect or write become EscPosConnectionException.
 */
package com.dantsu.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dantsu.escposprinter.connection.DeviceConnection
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import java.io.IOException
import java.util.UUID

class BluetoothConnection(private val device: BluetoothDevice) : DeviceConnection() {
  private var socket: BluetoothSocket? = null

  override fun connect() {
    if (socket != null) return
    try {
      socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID).also { it.connect() }
    } catch (e: IOException) {
      disconnect()
      throw EscPosConnectionException(e.message)
    }
  }

  /**
   * Writes and flushes each call at once. In the ESC/POS library, DeviceConnection.write only
   * buffers bytes until send is called.
   */
  override fun write(bytes: ByteArray) {
    val s = socket ?: throw EscPosConnectionException("Unable to write: not connected")
    try {
      s.outputStream.write(bytes)
      s.outputStream.flush()
    } catch (e: IOException) {
      throw EscPosConnectionException(e.message)
    }
  }

  override fun disconnect() {
    try {
      socket?.close()
    } catch (_: IOException) {
    }
    socket = null
  }

  private companion object {
    val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
