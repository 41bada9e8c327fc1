/*
 * Caches, per data source id, the change sets its changelog table records, read over JDBC in
 * ORDEREXECUTED order. refresh replaces a source's list only after a full successful read; clear
 * sets it to empty; getHistory reads it, giving an empty list for an id never filled. The JDBC URL
 * is taken from the project's data source with that id.
 */
package com.intellij.liquibase.core.history

import com.intellij.database.dataSource.localDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigs
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.sql.DriverManager
import java.sql.SQLException
import java.util.concurrent.ConcurrentHashMap

/**
 * The change sets applied to each data source, as its changelog table lists them.
 */
@Service(Service.Level.PROJECT)
class LiquibaseHistoryStateService(private val project: Project) {
  companion object {
    fun getInstance(project: Project): LiquibaseHistoryStateService =
      project.getService(LiquibaseHistoryStateService::class.java)
  }

  data class AppliedChangeSet(val id: String, val author: String, val fileName: String)

  private val history = ConcurrentHashMap<String, List<AppliedChangeSet>>()

  /**
   * Reads configs.table, in the Liquibase schema or else the default schema when one is set, at the
   * data source's URL; on failure the earlier history stays.
   */
  fun refresh(dataSourceId: String, configs: LiquibaseProjectConfigs) {
    /**
     * An unknown id, or a data source with no URL, returns at once and leaves the history
     * untouched.
     */
    val url = DbPsiFacade.getInstance(project).findDataSource(dataSourceId)?.localDataSource?.url ?: return
    /**
     * The Liquibase schema wins over the default one: liquibaseSchema "LB", defaultSchema
     * "PUBLIC", table "LOG" gives "LB.LOG"; with neither schema it is just "LOG".
     */
    val table = (configs.liquibaseSchema ?: configs.defaultSchema)?.let { "$it.${configs.table}" } ?: configs.table
    try {
      DriverManager.getConnection(url).use { connection ->
        connection.createStatement().use { statement ->
          val resultSet = statement.executeQuery("SELECT ID, AUTHOR, FILENAME FROM $table ORDER BY ORDEREXECUTED")
          val changeSets = mutableListOf<AppliedChangeSet>()
          while (resultSet.next()) {
            changeSets += AppliedChangeSet(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3))
          }
          // Assigned only after every row was read, so a query that fails midway leaves the
          // earlier list in place.
          history[dataSourceId] = changeSets
        }
      }
    } catch (e: SQLException) {
      // Only SQLException is caught and logged; any other exception leaves refresh.
      Logger.getInstance(LiquibaseHistoryStateService::class.java).warn("Cannot read $table at $url", e)
    }
  }

  fun clear(dataSourceId: String) {
    // An empty list is stored rather than the entry removed; getHistory gives an empty list either
    // way.
    history[dataSourceId] = emptyList()
  }

  fun getHistory(dataSourceId: String): List<AppliedChangeSet> = history[dataSourceId].orEmpty()
}
