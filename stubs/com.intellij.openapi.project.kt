// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.module.Module
import com.intellij.util.messages.MessageBus

/** A project: a folder and the modules opened in it. */
class Project(val basePath: String) : ComponentManager(), Disposable {
  val moduleList = mutableListOf<Module>()
  val messageBus = MessageBus(this)
  var isDisposed = false

  override fun dispose() {
    isDisposed = true
  }
}

val Project.modules: Array<Module> get() = moduleList.toTypedArray()

object ProjectUtil {
  fun getModules(project: Project): Array<Module> = project.modules
}
