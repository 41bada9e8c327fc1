/*
 * Declares an extension point where plugins map an execution environment to Liquibase run details;
 * the force and drop-all flags default to false.
 */
package com.intellij.liquibase.core.extension

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

interface LiquibaseRunInfoProvider {
  data class LiquibaseRunInfo(
    val project: Project,
    val modules: List<Module>,
    val activeProfiles: List<String>,
    val isForceEnabled: Boolean = false,
    val isDropAll: Boolean = false
  )

  /**
   * May return null, meaning no run details for that environment.
   */
  fun getInfo(env: ExecutionEnvironment): LiquibaseRunInfo?

  companion object {
    internal val EP_NAME: ExtensionPointName<LiquibaseRunInfoProvider> =
      ExtensionPointName.create("com.intellij.liquibase.liquibaseRunInfoProvider")

  }
}
