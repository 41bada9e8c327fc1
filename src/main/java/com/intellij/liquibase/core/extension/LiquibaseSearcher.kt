package com.intellij.liquibase.core.extension

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

interface LiquibaseSearcher {
  fun isLiquibaseChangeLog(file: PsiFile): Boolean

  /**
   * Where the change set with that id begins, or -1 when the file has none.
   */
  fun getChangeSetOffset(file: PsiFile, changeSetId: String): Int

  companion object {
    val EP_NAME: ExtensionPointName<LiquibaseSearcher> =
      ExtensionPointName.create("com.intellij.liquibase.liquibaseSearcher")
  }
}
