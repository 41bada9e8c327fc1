package com.intellij.liquibase.core

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope

@Service(Service.Level.PROJECT)
class SearchHelper(private val project: Project) {
  companion object {
    fun getInstance(project: Project): SearchHelper = project.getService(SearchHelper::class.java)
  }

  /**
   * The file in scope whose path ends with the path as Liquibase prints it, relative to a resources
   * folder or absolute: "db/main.xml" finds "src/main/resources/db/main.xml".
   */
  fun <T : Any> findFile(path: String, clazz: Class<T>, scope: GlobalSearchScope): T? {
    return FilenameIndex.getVirtualFilesByName(path.substringAfterLast('/'), scope)
      .filter { it.path.endsWith(path) }
      .firstNotNullOfOrNull { file -> PsiManager.getInstance(project).findFile(file)?.takeIf(clazz::isInstance)?.let(clazz::cast) }
  }
}
