// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.io.File

/** A module of the project: one content root and the library jars it depends on. */
class Module(val project: Project, val contentRoot: File, val libraries: List<File>) {
  init {
    project.moduleList += this
  }
}
