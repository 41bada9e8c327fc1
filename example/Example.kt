// The start: plays the IDE around the plug-in, reaching it only through the stand-in host.
// Usage: PROJECT_DIR [ID=JDBC_URL ...] COMMAND
package com.intellij.liquibase.example

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.ModuleRunProfile
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.liquibase.core.codeInsight.LiquibasePropertiesService
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigs
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigsUtils
import com.intellij.liquibase.core.exception.LiquibaseStartExceptionsHolder
import com.intellij.liquibase.core.history.LiquibaseHistoryStateService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import java.io.File
import java.util.Properties

/**
 * Split at the first '=', so "db=jdbc:h2:/x/db;USER=sa" gives id "db" and URL
 * "jdbc:h2:/x/db;USER=sa"; an argument with no '=' serves as both id and URL.
 */
fun main(args: Array<String>) {
  val dir = File(args.first()).absoluteFile
  val project = Project(dir.path)
  // Every jar anywhere under the directory becomes a module library; the project counts as using
  // Liquibase only when one of them holds liquibase/Liquibase.class.
  val module = Module(project, dir, dir.walk().filter { it.extension == "jar" }.toList())
  val dataSources = DbPsiFacade.getInstance(project).dataSources
  args.drop(1).dropLast(1).forEach { dataSources += DbDataSource(LocalDataSource(it.substringBefore('='), it.substringAfter('='))) }

  val catalogue = ApplicationManager.getApplication().getService(LiquibasePropertiesService::class.java)
  for (file in FilenameIndex.getVirtualFilesByName("liquibase.properties", GlobalSearchScope.projectScope(project))) {
    println("Keys of ${file.path}:")
    Properties().apply { file.file.reader().use(::load) }.stringPropertyNames().sorted()
      .forEach { println("  $it: ${if (catalogue.hasProperty(it)) "known" else "unknown"}") }
  }
  // Only the configs are kept; the paired id can be null for configs read from
  // liquibase.properties.
  val configs = LiquibaseProjectConfigsUtils.getAssociatedDataSourceIds(module).map { it.second }
  println("Module configs:\n" + configs.joinToString("") { "  ${show(it)}\n" } + "Configs of data sources:")
  dataSources.forEach { println("  ${it.uniqueId}: ${show(LiquibaseProjectConfigsUtils.getConfigsForDataSource(project, it.uniqueId))}") }

  val handler = ProcessHandler()
  val env = ExecutionEnvironment(project, object : ModuleRunProfile { override val modules = arrayOf(module) })
  // Announced before any output: the handler passes text only to listeners already added, so a
  // listener attached on this event would otherwise miss lines.
  project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC).processStarted("Run", env, handler)
  val filters = ConsoleFilterProvider.FILTER_PROVIDERS.getExtensionList().flatMap { it.getDefaultFilters(project).toList() }
  // Standard error is merged so that errors printed there also reach the handler and the filters.
  val process = ProcessBuilder("sh", "-c", args.last()).directory(dir).redirectErrorStream(true).start()
  var consoleLength = 0
  println("Run:")
  // forEachLine strips the newline; it is put back because console text and its offsets include
  // it.
  process.inputStream.bufferedReader().forEachLine { text ->
    val line = "$text\n"
    consoleLength += line.length
    print("  | $line")
    handler.notifyTextAvailable(line, Key<Any>("stdout"))
    // consoleLength is the console's end offset, the entireLength a filter expects; after a
    // 10-character line, a 6-character one ends at 16 and starts at 10, so link offsets 12..15
    // become substring 2..5.
    val lineStart = consoleLength - line.length
    for (link in filters.mapNotNull { it.applyFilter(line, consoleLength) }) {
      println("    link: ${line.substring(link.highlightStartOffset - lineStart, link.highlightEndOffset - lineStart)}")
      link.hyperlinkInfo?.navigate(project)
    }
  }
  process.waitFor()
  // Termination is announced only after the process has exited and all its output was passed on.
  handler.notifyProcessTerminated()

  println("Start exceptions:")
  // Exceptions are looked up by the URL cut before '?' and then ';': "jdbc:h2:/x/db;USER=sa"
  // becomes "jdbc:h2:/x/db"; configs without a URL are skipped and duplicates printed once.
  for (url in configs.mapNotNull { it.url?.substringBefore('?')?.substringBefore(';') }.distinct()) {
    val info = LiquibaseStartExceptionsHolder.getInstance(project).getException(url)
    println("  $url: ${info?.run { "${getExceptionText()} (change set ${getChangeSetId()}, line ${getLine()})" }}")
  }
  println("History:")
  // A data source never refreshed shows an empty list.
  dataSources.forEach { println("  ${it.uniqueId}: ${LiquibaseHistoryStateService.getInstance(project).getHistory(it.uniqueId)}") }
}

private fun show(configs: LiquibaseProjectConfigs?): String? = configs?.run {
  "url=$url changelog=$rootChangelogPath table=$table enabled=$isEnabled schemas=$defaultSchema,$liquibaseSchema"
}
