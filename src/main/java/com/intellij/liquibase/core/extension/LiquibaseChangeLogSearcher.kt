package com.intellij.liquibase.core.extension

import com.intellij.psi.PsiFile

/**
 * Reads XML and YAML changelogs from their text: a changelog is a file whose root is databaseChangeLog.
 */
class LiquibaseChangeLogSearcher : LiquibaseSearcher {
  private val xmlPrologue = Regex("<!--.*?-->|<[?!][^>]*>", RegexOption.DOT_MATCHES_ALL)
  private val xmlElement = Regex("<(?:\\w+:)?(\\w+)")
  private val yamlChangeSet = Regex("^[ \\t]*-?[ \\t]*changeSet:", RegexOption.MULTILINE)

  override fun isLiquibaseChangeLog(file: PsiFile): Boolean {
    if (isXml(file)) {
      return xmlElement.find(xmlPrologue.replace(file.text, ""))?.groupValues?.get(1) == "databaseChangeLog"
    }
    // The first YAML line that is neither blank, a comment nor a document marker holds the root key.
    return file.text.lines().map { it.substringBefore('#').trimEnd() }
      .firstOrNull { it.isNotEmpty() && it != "---" } == "databaseChangeLog:"
  }

  override fun getChangeSetOffset(file: PsiFile, changeSetId: String): Int {
    val id = Regex.escape(changeSetId)
    val text = file.text
    if (isXml(file)) {
      return Regex("<(?:\\w+:)?changeSet\\b[^>]*\\sid\\s*=\\s*([\"'])$id\\1").find(text)?.range?.first ?: -1
    }
    // A YAML change set runs from its "changeSet:" key to the next one; its id is one of its keys.
    val idKey = Regex("^\\s*id:\\s*([\"']?)$id\\1\\s*$", RegexOption.MULTILINE)
    val starts = yamlChangeSet.findAll(text).map { it.range.first }.toList()
    return starts.withIndex().firstOrNull { (index, start) ->
      idKey.containsMatchIn(text.substring(start, starts.getOrElse(index + 1) { text.length }))
    }?.value ?: -1
  }

  private fun isXml(file: PsiFile): Boolean = file.virtualFile.name.endsWith(".xml")
}
