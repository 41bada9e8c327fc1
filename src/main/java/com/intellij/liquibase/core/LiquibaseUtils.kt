package com.intellij.liquibase.core

import com.intellij.openapi.project.Project
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope

private const val MAX_LINE_LENGTH = 80

/**
 * True when the class liquibase.Liquibase is among the project's libraries.
 */
fun Project.isLiquibaseSupported(): Boolean =
  FilenameIndex.getVirtualFilesByName("Liquibase.class", GlobalSearchScope.allScope(this))
    .any { it.path.endsWith("/liquibase/Liquibase.class") }

/**
 * Wraps a long message at spaces onto lines of at most MAX_LINE_LENGTH characters where the words
 * allow; a message that fits comes back unchanged.
 */
fun splitMessageToLines(message: String): String {
  val lines = mutableListOf<String>()
  for (word in message.split(' ')) {
    if (lines.isNotEmpty() && lines.last().length + 1 + word.length <= MAX_LINE_LENGTH) {
      lines[lines.lastIndex] += " $word"
    } else {
      lines += word
    }
  }
  return lines.joinToString("\n")
}
