/*
 * Builds a validation failure report from several Liquibase log lines. instanceOf recognises only
 * the header line and returns an empty instance. After that, each addLogMessage call fills in the
 * reason, the file path and the changeset id. needMoreLogs stays true until all three are set, and
 * the getters throw if they are read earlier.
 */
package com.intellij.liquibase.core.exception

import com.intellij.liquibase.core.splitMessageToLines
import com.intellij.psi.PsiFile
import java.util.regex.Pattern

class LiquibaseFileValidationStartExceptionInfo private constructor() : LiquibaseStartExceptionInfo {
  companion object {
    /**
     * For example, "Bad value, db/changelog.xml::42::admin" yields reason "Bad value", path
     * "db/changelog.xml" and changeset id "42".
     */
    private val patternWithReason = Pattern.compile("(?<reason>[^,\\r\\n]+),\\s*(?<path>[^:\\r\\n]+)::(?<changeSetId>[^:\\r\\n]+)::[^,\\r\\n]+")
    private val patternWithoutReason = Pattern.compile("(?<path>[^:\\r\\n]+)::(?<changeSetId>[^:\\r\\n]+)::[^:\\r\\n]+")

    fun instanceOf(text: String): LiquibaseFileValidationStartExceptionInfo? {
      // The listener passes whole lines ending in "\n", so the header must close its line.
      return if (text.contains(" Validation Failed:\n")) LiquibaseFileValidationStartExceptionInfo() else null
    }
  }

  private var filePath: String? = null
  private var changeSetIdValue: String? = null
  private var reason: String? = null

  override fun needMoreLogs(): Boolean = filePath == null || changeSetIdValue == null || reason == null

  override fun addLogMessage(message: String) {
    // The first line after the header is always taken as the reason, in its reworded form. A later
    // line that matches patternWithReason replaces it.
    if (reason == null) {
      reason = splitMessageToLines(message
        .trim()
        .replace(" changesets check sum", " changesets have changed since they were ran against the database"))
      return
    }
    var matcher = patternWithReason.matcher(message)
    if (matcher.find()) {
      reason = matcher.group("reason").trim()
      filePath = matcher.group("path").trim()
      changeSetIdValue = matcher.group("changeSetId").trim()
      return
    }
    matcher = patternWithoutReason.matcher(message)
    if (matcher.find()) {
      filePath = matcher.group("path").trim()
      changeSetIdValue = matcher.group("changeSetId").trim()
    }
  }

  /**
   * Matches on a path suffix, because the logged path is relative to the changelog root.
   */
  override fun isForFile(file: PsiFile): Boolean = filePath != null && file.virtualFile.path.endsWith(filePath!!)

  override fun getChangeSetId(): String = changeSetIdValue!!

  override fun getExceptionText(): String = reason!!
}
