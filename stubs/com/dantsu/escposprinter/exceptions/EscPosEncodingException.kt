/*
 * Replacement for the ESC/POS library (not served by any registry here): raised when content
 * cannot be encoded for the printer.
 */
package com.dantsu.escposprinter.exceptions

class EscPosEncodingException(message: String?) : Exception(message)
