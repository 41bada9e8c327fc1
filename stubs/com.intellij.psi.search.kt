// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.zip.ZipFile

/** The folders and library jars that a search covers. */
class GlobalSearchScope(val roots: List<File>, val libraries: List<File>) {
  companion object {
    fun moduleWithDependenciesScope(module: Module) = GlobalSearchScope(listOf(module.contentRoot), module.libraries)

    fun projectScope(project: Project) = GlobalSearchScope(project.modules.map { it.contentRoot }, emptyList())

    fun allScope(project: Project) =
      GlobalSearchScope(project.modules.map { it.contentRoot }, project.modules.flatMap { it.libraries })
  }
}

object FilenameIndex {
  /** Files of that name under the scope's folders and inside its jars. */
  fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): Collection<VirtualFile> =
    (scope.roots.flatMap { root -> root.walk().filter { it.isFile && it.name == name }.toList() } +
     scope.libraries.flatMap { jar ->
       ZipFile(jar).use { zip -> zip.entries().toList().filter { it.name.substringAfterLast('/') == name }.map { File("$jar!/${it.name}") } }
     }).distinct().map(::VirtualFile)
}
