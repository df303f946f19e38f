/*
 * Replacement for the ESC/POS library (not served by any registry here): raised when the printer
 * link cannot be opened or written, with the socket's message.
 */
package com.dantsu.escposprinter.exceptions

class EscPosConnectionException(message: String?) : Exception(message)
