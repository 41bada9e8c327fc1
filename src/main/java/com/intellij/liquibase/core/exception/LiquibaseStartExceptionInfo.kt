/*
 * Defines what an exception parsed from Liquibase output exposes, so that editors can match it to
 * a file, line or changeset.
 */
package com.intellij.liquibase.core.exception

import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiFile

interface LiquibaseStartExceptionInfo {
  companion object {
    /**
     * The parsers are tried in this fixed order, and the first non-null result wins.
     */
    fun getExceptionInfo(logText: String): LiquibaseStartExceptionInfo? {
      return LiquibaseChangeStartExceptionInfo.instanceOf(logText)
             ?: LiquibaseFileValidationStartExceptionInfo.instanceOf(logText)
             ?: LiquibaseParseStartExceptionInfo.instanceOf(logText)
    }
  }

  fun isForFile(file: PsiFile): Boolean

  /**
   * These defaults fit errors that are complete after one line and carry no changeset id or line
   * number.
   */
  fun needMoreLogs(): Boolean = false
  fun addLogMessage(message: String) {}
  fun getChangeSetId(): String? = null
  fun getLine(): Int? = null
  fun getExceptionText(): @NlsSafe String
}
