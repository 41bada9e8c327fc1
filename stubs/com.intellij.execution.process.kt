// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val processHandler: ProcessHandler, val text: String = "")

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>)
  fun processTerminated(event: ProcessEvent)
}

/** Hands a process's output, and then its end, to its listeners. */
class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }

  fun notifyProcessTerminated() = listeners.forEach { it.processTerminated(ProcessEvent(this)) }
}
