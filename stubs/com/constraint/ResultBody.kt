/*
 * Stand-in for the SingEngine speech-scoring SDK (proprietary, served by no registry here): the
 * engine's end status; code 0 is success.
 */
package com.constraint

class ResultBody(val code: Int, val message: String?)
