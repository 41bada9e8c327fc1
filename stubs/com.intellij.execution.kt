// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.util.messages.Topic

interface ExecutionListener {
  fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler)
}

object ExecutionManager {
  val EXECUTION_TOPIC = Topic(ExecutionListener::class.java)
}
