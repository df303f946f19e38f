/*
 * Stand-in for the SingEngine speech-scoring SDK (proprietary, served by no registry here): the
 * audio format of a recording.
 */
package com.constraint

enum class AudioTypeEnum {
  WAV,
}
