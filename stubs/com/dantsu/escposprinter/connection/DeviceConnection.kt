/*
 * Replacement for the ESC/POS library (not served by any registry here): a byte link to a printer.
 */
package com.dantsu.escposprinter.connection

abstract class DeviceConnection {
  abstract fun connect()

  abstract fun write(bytes: ByteArray)

  abstract fun disconnect()
}
