/*
 * Stand-in for the SingEngine speech-scoring SDK (proprietary, served by no registry here): where
 * scoring runs.
 */
package com.constraint

enum class CoreProvideTypeEnum {
  CLOUD,
}
