package com.intellij.liquibase.core.exception

import com.intellij.liquibase.core.splitMessageToLines
import com.intellij.psi.PsiFile
import java.util.regex.Pattern

/**
 * Assembled over several lines: "Migration failed for change set a.xml::1::b:" gives the path and
 * changeset id, a later "Reason: ..." line gives the text.
 */
class LiquibaseChangeStartExceptionInfo private constructor(
  private val filePath: String,
  private val changeSetId: String,
) : LiquibaseStartExceptionInfo {
  companion object {
    private val pattern = Pattern.compile(
      "Migration failed for change ?set (?<path>[^:\\r\\n]+)::(?<changeSetId>[^:\\r\\n]+)::[^:\\r\\n]+:",
      Pattern.CASE_INSENSITIVE
    )
    private val reasonPattern = Pattern.compile("Reason: (?<reason>.+)")

    fun instanceOf(text: String): LiquibaseChangeStartExceptionInfo? {
      val matcher = pattern.matcher(text)
      if (!matcher.find()) {
        return null
      }
      // The reason may come in the same piece of output.
      return LiquibaseChangeStartExceptionInfo(matcher.group("path").trim(), matcher.group("changeSetId"))
        .apply { addLogMessage(text.substring(matcher.end())) }
    }
  }

  private var reason: String? = null

  override fun needMoreLogs(): Boolean = reason == null

  override fun addLogMessage(message: String) {
    val matcher = reasonPattern.matcher(message)
    if (matcher.find()) {
      reason = splitMessageToLines(matcher.group("reason").trim())
    }
  }

  override fun isForFile(file: PsiFile): Boolean = file.virtualFile.path.endsWith(filePath)

  override fun getChangeSetId(): String = changeSetId

  /**
   * Valid only once needMoreLogs() is false.
   */
  override fun getExceptionText(): String = reason!!
}
