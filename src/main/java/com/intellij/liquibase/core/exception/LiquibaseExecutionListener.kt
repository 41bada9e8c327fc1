/*
 * Watches run processes that execute Liquibase, collects start errors from their output, and
 * updates the stored Liquibase history for matching data sources. processStarted works out which
 * Liquibase configs apply to a run and attaches a MyProcessListener only when at least one does.
 * That listener first clears earlier exceptions stored for each config URL. It then rebuilds whole
 * output lines and hands them to the LiquibaseStartExceptionInfo parsers. A recognised error is
 * stored in LiquibaseStartExceptionsHolder under the config URL with its parameters removed, and
 * finish then refreshes or clears history per data source.
 */
package com.intellij.liquibase.core.exception

import com.intellij.database.dataSource.localDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.execution.ExecutionListener
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigs
import com.intellij.liquibase.core.configs.LiquibaseProjectConfigsUtils
import com.intellij.liquibase.core.extension.LiquibaseRunInfoProvider
import com.intellij.liquibase.core.history.LiquibaseHistoryStateService
import com.intellij.liquibase.core.isLiquibaseSupported
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.AppExecutorUtil

/**
 * One instance is bound to a project; each started process is handled separately and gets its own
 * MyProcessListener.
 */
class LiquibaseExecutionListener(val project: Project) : ExecutionListener {
  companion object {
    /**
     * Runs with this executor id skip the LiquibaseRunInfoProvider extensions and are treated as
     * non drop-all runs.
     */
    const val TEST_EXECUTOR_ID: String = "TestLiquibaseExecutor"
    /**
     * Key used in the exceptions holder and for data source matching when a config has no URL.
     */
    private const val IMPLICIT_CONNECTION_URL = "implicit"
  }

  override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
    // For the test executor the configs are computed right away from every module of the project.
    if (executorId == TEST_EXECUTOR_ID) {
      val runConfigurationInfo = LiquibaseRunInfoProvider.LiquibaseRunInfo(
        project, ProjectUtil.getModules(project).toList(), emptyList())
      val liquibaseConfigs = getLiquibaseConfigs(runConfigurationInfo)
      if (liquibaseConfigs.isEmpty()) {
        return
      }
      handler.addProcessListener(MyProcessListener(project, liquibaseConfigs, false))
    } else {
      // Otherwise the provider lookup and config filtering run in a non-blocking read action,
      // which is dropped when the project is disposed. If no provider returns info, the pair
      // carries an empty list, and handleProcessStarted then attaches nothing.
      val promise = ReadAction.nonBlocking<Pair<Boolean, List<LiquibaseProjectConfigs>>> {
        val runConfigurationInfo = LiquibaseRunInfoProvider.EP_NAME.computeSafeIfAny { provider ->
          provider.getInfo(env)
        } ?: return@nonBlocking Pair(false, emptyList())
        Pair(runConfigurationInfo.isDropAll, getLiquibaseConfigs(runConfigurationInfo))
      }.expireWith(project).submit(AppExecutorUtil.getAppExecutorService())
      promise.onSuccess { pair -> handleProcessStarted(handler, pair) }
    }
  }

  /**
   * Keeps configs that are enabled, or all of them when isForceEnabled is set, and whose profile
   * fits the run. With no active profiles only configs whose profile is null pass; with active
   * profiles ["dev"] only configs whose profile is "dev" pass. distinctBy keeps the first config
   * per full URL, so the same data source linked from several modules is handled once.
   */
  private fun getLiquibaseConfigs(runConfigurationInfo: LiquibaseRunInfoProvider.LiquibaseRunInfo): List<LiquibaseProjectConfigs> {
    if (!runConfigurationInfo.project.isLiquibaseSupported()) {
      return emptyList()
    }
    return runConfigurationInfo.modules
      .flatMap { LiquibaseProjectConfigsUtils.getAssociatedDataSourceIds(it) }
      .map { it.second }
      .filter {
        if (!it.isEnabled && !runConfigurationInfo.isForceEnabled) {
          return@filter false
        }
        return@filter if (runConfigurationInfo.activeProfiles.isEmpty()) it.profile == null
        else runConfigurationInfo.activeProfiles.contains(it.profile)
      }
      .distinctBy { it.url }
  }

  private fun handleProcessStarted(handler: ProcessHandler, pair: Pair<Boolean, List<LiquibaseProjectConfigs>>) {
    val (isDropAll, liquibaseConfigs) = pair
    if (liquibaseConfigs.isEmpty()) {
      return
    }
    handler.addProcessListener(MyProcessListener(project, liquibaseConfigs, isDropAll))
  }

  private class MyProcessListener(
    val project: Project,
    val liquibaseConfigs: List<LiquibaseProjectConfigs>,
    val isDropAll: Boolean,
  ) : ProcessListener {
    /**
     * Counts lines seen since an exception that still needs more log lines; it is reset whenever
     * such an exception is found.
     */
    private var lineAfterExceptionCounter = 0
    private var exceptionInfo: LiquibaseStartExceptionInfo? = null
    /**
     * Holds output received since the last newline, so a line split across events is parsed as one
     * piece.
     */
    private var incompleteString: String? = null
    /**
     * Once set, onTextAvailable ignores all further output.
     */
    private var isFinished = false

    init {
      liquibaseConfigs.forEach {
        LiquibaseStartExceptionsHolder.getInstance(project).clearException(it.url?.withoutParameters() ?: IMPLICIT_CONNECTION_URL)
      }
    }

    override fun processTerminated(event: ProcessEvent) {
      // Drop-all runs are never parsed; their history is handled only here, when the process ends.
      if (isDropAll) {
        finish()
      }
    }

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      if (isFinished || isDropAll) {
        return
      }
      val eventText = event.text
      val text = if (incompleteString != null) incompleteString.plus(eventText) else eventText
      // Output may arrive in chunks; buffer until a full line is available
      if (!text.endsWith("\n")) {
        incompleteString = if (incompleteString == null) eventText else incompleteString.plus(eventText)
        return
      }
      incompleteString = null
      val exceptionInfo = this.exceptionInfo
      // The success message ends tracking and refreshes history, even while an exception is still
      // waiting for more lines.
      if (text.contains("Liquibase: Update has been successful.")) {
        finish()
      } else if (exceptionInfo != null) {
        exceptionInfo.addLogMessage(text)
        if (!exceptionInfo.needMoreLogs()) {
          // The counter is tested before it is incremented, so an incomplete exception is dropped
          // on the 12th following line that still leaves it incomplete.
          notifyAboutException(exceptionInfo)
        } else if (lineAfterExceptionCounter++ > 10) {
          // Give up on an exception whose details did not show up in the following lines
          this.exceptionInfo = null
          lineAfterExceptionCounter = 0
        }
      } else {
        // Only a line with no exception pending can start a new one; a null result leaves the
        // state unchanged.
        val newExceptionInfo = LiquibaseStartExceptionInfo.getExceptionInfo(text)
        this.exceptionInfo = newExceptionInfo
        if (newExceptionInfo != null) {
          lineAfterExceptionCounter = 0
          if (!newExceptionInfo.needMoreLogs()) {
            notifyAboutException(newExceptionInfo)
          }
        }
      }
    }

    /**
     * The same exception is recorded for every config URL of the run, because the output does not
     * tell which connection failed.
     */
    private fun notifyAboutException(info: LiquibaseStartExceptionInfo) {
      liquibaseConfigs.forEach {
        LiquibaseStartExceptionsHolder.getInstance(project)
          .addException(it.url?.withoutParameters() ?: IMPLICIT_CONNECTION_URL, info)
      }
      exceptionInfo = null
      finish()
    }

    /**
     * Each config is matched to the first project data source whose URL, without parameters, is
     * the same. Drop-all runs clear that data source's history and stored exception; other runs
     * refresh its history from the config.
     */
    private fun finish() {
      isFinished = true
      for (liquibaseConfig in liquibaseConfigs) {
        val connectionUrl = (liquibaseConfig.url ?: IMPLICIT_CONNECTION_URL).withoutParameters()
        val dataSourceId = DbPsiFacade.getInstance(project).dataSources.firstOrNull {
          it.localDataSource?.url?.withoutParameters() == connectionUrl
        }?.uniqueId
        if (dataSourceId != null) {
          if (isDropAll) {
            LiquibaseHistoryStateService.getInstance(project).clear(dataSourceId)
            LiquibaseStartExceptionsHolder.getInstance(project).clearException(connectionUrl)
          } else {
            LiquibaseHistoryStateService.getInstance(project).refresh(dataSourceId, liquibaseConfig)
          }
        }
      }
    }

    /**
     * For example, "jdbc:h2:mem:db;MODE=X?x=1" becomes "jdbc:h2:mem:db;MODE=X" after the '?' cut
     * and "jdbc:h2:mem:db" after the ';' cut.
     */
    private fun String.withoutParameters(): String = substringBefore('?').substringBefore(';')
  }
}
