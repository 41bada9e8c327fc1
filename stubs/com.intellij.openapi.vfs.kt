// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.vfs

import java.io.File

/** A file on disk; an entry of a jar has the path "x.jar!/entry". */
data class VirtualFile(val file: File) {
  val path: String get() = file.absolutePath.replace(File.separatorChar, '/')
  val name: String get() = file.name
  val isInLocalFileSystem: Boolean get() = "!/" !in path
}
