// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** Writes through java.util.logging. */
class Logger(private val logger: java.util.logging.Logger) {
  fun debug(message: String) = logger.fine(message)

  fun warn(message: String, e: Throwable) = logger.log(Level.WARNING, message, e)

  companion object {
    fun getInstance(clazz: Class<*>) = Logger(java.util.logging.Logger.getLogger(clazz.name))
  }
}
