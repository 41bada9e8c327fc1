// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Opens a file, at an offset when one is given: prints the file and line, as the editor would show them. */
class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int = -1) {
  fun navigate(requestFocus: Boolean) {
    println("    opens ${file.path}:${file.file.readText().take(maxOf(offset, 0)).count { it == '\n' } + 1}")
  }
}
