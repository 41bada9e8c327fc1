/*
 * Drives the plug-in end to end through the host's services: each test writes liquibase.properties
 * and a jar into a fresh temporary directory, adds an H2 data source "db", and plays a run by
 * publishing processStarted, feeding console text to the handler and then announcing termination.
 * Assertions read the exceptions holder, the history service, the configs utilities and the
 * console filter. DropAllRunInfoProvider answers with drop-all run info for its own profile type
 * only.
 */
package com.intellij.liquibase.core

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.ModuleRunProfile
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.FileHyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.liquibase.core.codeInsight.LiquibasePropertiesService
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigs
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigsProviderEP
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigsUtils
import com.intellij.liquibase.core.exception.LiquibaseExecutionListener
import com.intellij.liquibase.core.exception.LiquibaseStartExceptionsHolder
import com.intellij.liquibase.core.extension.LiquibaseRunInfoProvider
import com.intellij.liquibase.core.history.LiquibaseHistoryStateService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.util.Key
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.sql.DriverManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Answers drop-all for its own profile; the test plug-in descriptor registers it. */
class DropAllRunInfoProvider : LiquibaseRunInfoProvider {
  /**
   * Not a ModuleRunProfile, so LiquibaseModuleRunInfoProvider returns null for it and only
   * DropAllRunInfoProvider answers.
   */
  class Profile(val modules: List<Module>) : RunProfile

  override fun getInfo(env: ExecutionEnvironment) = (env.runProfile as? Profile)
    ?.let { LiquibaseRunInfoProvider.LiquibaseRunInfo(env.project, it.modules, emptyList(), isDropAll = true) }
}

class LiquibaseJobsTest {
  @TempDir
  lateinit var dir: File
  private val url get() = "jdbc:h2:${dir.path}/db"
  /**
   * Lazy because JUnit injects dir only after the instance is built; reading it at construction
   * would touch an uninitialised lateinit.
   */
  private val project by lazy { Project(dir.path) }

  /**
   * The data source URL carries ";USER=sa" while the default config URL does not; exceptions are
   * read back under the bare URL.
   */
  private fun open(properties: String = "url=$url", liquibase: Boolean = true): Module {
    dir.resolve("liquibase.properties").writeText(properties)
    val jar = dir.resolve("lib.jar")
    // An empty entry is enough, as only its path is checked; with liquibase false the jar has no
    // entries at all.
    ZipOutputStream(jar.outputStream()).use { if (liquibase) it.putNextEntry(ZipEntry("liquibase/Liquibase.class")) }
    DbPsiFacade.getInstance(project).dataSources += DbDataSource(LocalDataSource("db", "$url;USER=sa"))
    return Module(project, dir, listOf(jar))
  }

  /**
   * Each output piece is a separate text event, so messages split across pieces exercise the
   * listener's joining.
   */
  private fun run(vararg output: String, executor: String = "Run", profile: RunProfile? = null) {
    val handler = ProcessHandler()
    // By default a module profile naming all project modules, which LiquibaseModuleRunInfoProvider
    // answers.
    val env = ExecutionEnvironment(project, profile ?: object : ModuleRunProfile { override val modules = project.modules })
    project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC).processStarted(executor, env, handler)
    output.forEach { handler.notifyTextAvailable(it, Key<Any>("stdout")) }
    handler.notifyProcessTerminated()
  }

  /**
   * Absent parts print as "null": a change set failure has no line, giving "2 null ...".
   */
  private fun exception() = LiquibaseStartExceptionsHolder.getInstance(project).getException(url)
    ?.run { "${getChangeSetId()} ${getLine()} ${getExceptionText()}" }

  @Test
  fun `the catalogue knows the keys of liquibase properties`() {
    val catalogue = ApplicationManager.getApplication().getService(LiquibasePropertiesService::class.java)
    assertEquals(listOf(true, false), listOf("shouldRun", "madeUp").map(catalogue::hasProperty))
    assertEquals("url", catalogue.getProperty("url")?.key)
  }

  @Test
  fun `module configs come from liquibase properties, with defaults for absent, blank and non-strict values`() {
    // All keys set: the module config has no data source id, and shouldRun=false disables it.
    val module = open("url=$url\nchangeLogFile=a.xml\ndatabaseChangeLogTableName=LOG\ndefaultSchemaName=S\nliquibaseSchemaName=L\nshouldRun=false")
    val (id, configs) = LiquibaseProjectConfigsUtils.getAssociatedDataSourceIds(module).single()
    assertEquals(listOf(null, url, "a.xml", "LOG", "S", "L", false), configs.run { listOf(id, this.url, rootChangelogPath, table, defaultSchema, liquibaseSchema, isEnabled) })
    // Blank changeLogFile falls back to the default changelog, an absent table name to the default
    // table, and "FALSE", not exactly "false", leaves the config enabled.
    dir.resolve("liquibase.properties").writeText("changeLogFile=  \nshouldRun=FALSE")
    val defaults = LiquibaseProjectConfigsUtils.getAssociatedDataSourceIds(module).single().second
    assertEquals(listOf(null, LiquibaseProjectConfigs.DEFAULT_CHANGELOG, LiquibaseProjectConfigs.DEFAULT_TABLE, true), defaults.run { listOf(this.url, rootChangelogPath, table, isEnabled) })
  }

  @Test
  fun `a data source finds its configs by url, by id, or not at all`() {
    open("url=$url;USER=sa")
    assertEquals("$url;USER=sa", LiquibaseProjectConfigsUtils.getConfigsForDataSource(project, "db")?.url)
    assertNull(LiquibaseProjectConfigsUtils.getConfigsForDataSource(project, "other"))
    val configs = LiquibaseProjectConfigs(null, true, true, "jdbc:h2:mem:x", "a.xml", "LOG", null, null)
    // A provider that pairs configs with id "other" is found by id, with no URL match needed.
    val byId = object : LiquibaseProjectConfigsProviderEP {
      override fun getAssociatedDataSourceIds(module: Module) = listOf("other" to configs)
    }
    assertSame(configs, byId.getConfigsForDataSource(project, "other"))
  }

  @Test
  fun `a change set failure is recorded under the config url`() {
    open()
    // The reason arrives on a later, indented line and is trimmed before being stored.
    run("Migration failed for changeset db/main.xml::2::bob:\n", "     Reason: liquibase.exception.DatabaseException: boom\n")
    assertEquals("2 null liquibase.exception.DatabaseException: boom", exception())
  }

  @Test
  fun `each exception kind is recognised, also in pieces, and given up when its reason does not follow`() {
    open()
    // A bare RunProfile that neither provider shown answers still has its exceptions recorded
    // under the config URL.
    fun runTests(vararg output: String) = run(*output, executor = LiquibaseExecutionListener.TEST_EXECUTOR_ID, profile = object : RunProfile {})
    // A validation failure spread over three pieces: change set id 1 comes from the third, the
    // text is a fixed message.
    runTests("Liquibase: Validation Failed:\n", "     1 changesets check sum\n", "          db/main.xml::1::bob was: 9:a but is now: 9:b\n")
    assertEquals("1 null 1 changesets have changed since they were ran against the database", exception())
    runTests("Error parsing line 12 column 5 of db/main.xml: cvc-datatype-valid.1.2.1: 'x' is bad.\n")
    assertEquals("null 12 'x' is bad", exception())
    // The header and "Reason:" are cut mid-word, so pieces must be joined before matching.
    runTests("Migration failed for chan", "ge set db/main.xml::3::bob:\n", "     Rea", "son: late\n")
    assertEquals("3 null late", exception())
    // With twelve lines between header and reason the pending exception is dropped, and the
    // previous "3 null late" for the URL is gone too.
    runTests("Migration failed for change set db/main.xml::3::bob:\n", *Array(12) { "at liquibase\n" }, "     Reason: too late\n")
    assertNull(exception())
  }

  @Test
  fun `a successful update refreshes the history from the liquibase schema, and drop-all clears it`() {
    open("url=$url\ndatabaseChangeLogTableName=LOG\ndefaultSchemaName=PUBLIC\nliquibaseSchemaName=LB")
    DriverManager.getConnection("$url;USER=sa").createStatement().use {
      // LB.LOG holds ids 2 and 1 with ORDEREXECUTED 2 and 1, the public LOG only id 1.
      it.execute("CREATE SCHEMA LB; CREATE TABLE LB.LOG(ID INT, AUTHOR VARCHAR, FILENAME VARCHAR, ORDEREXECUTED INT) AS VALUES (2, 'b', 'a.xml', 2), (1, 'b', 'a.xml', 1); CREATE TABLE LOG AS SELECT * FROM LB.LOG WHERE ID = 1")
    }
    val history = LiquibaseHistoryStateService.getInstance(project)
    run("Liquibase: Update has been successful.\n")
    // "1", "2" proves that the LB schema was read and rows were sorted by ORDEREXECUTED.
    assertEquals(listOf("1", "2"), history.getHistory("db").map { it.id })
    // The same success message under the drop-all profile empties the history.
    run("Liquibase: Update has been successful.\n", profile = DropAllRunInfoProvider.Profile(project.modules.toList()))
    assertEquals(emptyList<Any>(), history.getHistory("db"))
  }

  @Test
  fun `a run without the liquibase library does nothing`() {
    open(liquibase = false)
    // Without Liquibase.class in the jar, even a recognisable parse error is not recorded.
    run("Error parsing line 12 column 5 of db/main.xml: cvc-datatype-valid.1.2.1: bad.\n")
    assertNull(exception())
  }

  @Test
  fun `console links open the changelog at the change set, or at the file for a parse error`() {
    open()
    val xml = dir.resolve("src/db/main.xml").apply { parentFile.mkdirs() }
    // The comment holding "<x>" sits before the root, checking that it is skipped when finding
    // databaseChangeLog.
    xml.writeText("<?xml version=\"1.0\"?>\n<!-- <x> -->\n<databaseChangeLog>\n  <changeSet id=\"1\" author=\"b\"/>\n  <changeSet author=\"b\" id=\"2\"/>\n</databaseChangeLog>")
    val yaml = dir.resolve("src/db/more.yml").apply { writeText("# more\ndatabaseChangeLog:\n  - changeSet:\n      id: 2\n\n  - changeSet:\n      id: 3\n") }
    // Its root is not databaseChangeLog, so links into it are refused.
    dir.resolve("src/db/other.xml").writeText("<project/>")
    val filter = ConsoleFilterProvider.FILTER_PROVIDERS.getExtensionList().single().getDefaultFilters(project).single()
    // entireLength of 100 plus the line's length places every line at console offset 100.
    fun open(line: String) = filter.applyFilter(line, 100 + line.length)?.let { (it.hyperlinkInfo as FileHyperlinkInfo).getDescriptor() }

    val result = filter.applyFilter("Running db/main.xml::2::b\n", 126)!!
    // The line is 26 characters, so it starts at 100; "db/main.xml::2" spans indexes 8 to 22,
    // giving 108 to 122, author excluded.
    assertEquals(108 to 122, result.highlightStartOffset to result.highlightEndOffset)
    val descriptor = (result.hyperlinkInfo as FileHyperlinkInfo).getDescriptor()!!
    // The change set is found even though id is its second attribute.
    assertEquals(xml.path to xml.readText().indexOf("<changeSet author=\"b\" id=\"2\""), descriptor.file.path to descriptor.offset)
    // The YAML offset is the start of the "  - changeSet:" line whose block holds id 3, leading
    // spaces included.
    assertEquals(yaml.readText().indexOf("  - changeSet:\n      id: 3"), open("db/more.yml::3::b\n")?.offset)
    // A parse error links to the file with offset -1, as it names no change set.
    assertEquals(xml.path to -1, open("Error parsing line 1 column 5 of db/main.xml: cvc-datatype-valid.1: bad.\n")?.run { file.path to offset })
    // other.xml is not a changelog and lib/main.xml matches no file, so neither line gets a link.
    assertEquals(listOf(null, null), listOf("db/other.xml::1::b\n", "lib/main.xml::1::b\n").map(::open))
  }
}
