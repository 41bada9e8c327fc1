// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex(private val project: Project) {
  /** The module with the innermost content root that holds the file; none for a file in a library jar. */
  fun getModuleForFile(file: VirtualFile): Module? = project.modules
    .filter { file.isInLocalFileSystem && file.file.absoluteFile.startsWith(it.contentRoot.absoluteFile) }
    .maxByOrNull { it.contentRoot.absolutePath.length }

  companion object {
    fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
