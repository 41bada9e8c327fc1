// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.util.concurrency

import java.util.concurrent.Executor

object AppExecutorUtil {
  /** Runs each task at once, in the caller's thread, so that runs are deterministic. */
  fun getAppExecutorService(): Executor = Executor(Runnable::run)
}
