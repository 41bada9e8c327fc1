// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.execution.configurations

import com.intellij.openapi.module.Module

interface RunProfile

interface ModuleRunProfile : RunProfile {
  val modules: Array<Module>
}
