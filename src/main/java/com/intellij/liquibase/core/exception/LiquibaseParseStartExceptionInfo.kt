/*
 * Turns a single Liquibase XML schema error line into a file path, a line number and a reason. The
 * default needMoreLogs is false, so the listener reports this error as soon as the line matches.
 */
package com.intellij.liquibase.core.exception

import com.intellij.liquibase.core.splitMessageToLines
import com.intellij.psi.PsiFile
import java.util.regex.Pattern

class LiquibaseParseStartExceptionInfo private constructor(
  private val filePath: String,
  private val line: Int,
  private val reason: String,
) : LiquibaseStartExceptionInfo {
  companion object {
    private val pattern = Pattern.compile(
      "Error parsing line (?<line>\\d+) column \\d+ of (?<path>[^:\\r\\n]+): cvc-datatype-valid\\.\\d+(?:\\.\\d+)*: (?<reason>.+?)\\."
    )

    fun instanceOf(text: String): LiquibaseParseStartExceptionInfo? {
      val matcher = pattern.matcher(text)
      if (!matcher.find()) {
        return null
      }
      return LiquibaseParseStartExceptionInfo(
        matcher.group("path"),
        matcher.group("line").toInt(),
        splitMessageToLines(matcher.group("reason"))
      )
    }
  }

  override fun isForFile(file: PsiFile): Boolean = file.virtualFile.path.endsWith(filePath)

  override fun getExceptionText(): String = reason

  override fun getLine(): Int? = line
}
