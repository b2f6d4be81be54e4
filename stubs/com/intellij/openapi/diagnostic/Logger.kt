// Stand-in for the IDE platform.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  /**
   * Fixed false here; the platform reads these from its logging configuration.
   */
  val isDebugEnabled = false
  val isTraceEnabled = false
  fun info(message: String) = System.err.println("$name: $message")
  fun trace(message: String) = info(message)
  fun error(t: Throwable) = t.printStackTrace()

  companion object {
    fun getInstance(name: String) = Logger(name)
  }
}
