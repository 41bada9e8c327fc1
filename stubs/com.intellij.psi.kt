// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The PSI of a file: here the file and its text. */
open class PsiFile(val virtualFile: VirtualFile) {
  val text: String get() = virtualFile.file.readText()
}

class PsiManager {
  val modificationTracker = PsiModificationTracker()

  fun findFile(file: VirtualFile): PsiFile? = if (file.file.isFile) PsiFile(file) else null

  companion object {
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}

class PsiModificationTracker {
  fun forLanguage(language: Any): PsiModificationTracker = this
}
