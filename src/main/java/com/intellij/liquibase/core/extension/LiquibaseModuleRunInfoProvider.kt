package com.intellij.liquibase.core.extension

import com.intellij.execution.configurations.ModuleRunProfile
import com.intellij.execution.runners.ExecutionEnvironment

/**
 * A run of a profile that names its modules runs them with no active profiles.
 */
class LiquibaseModuleRunInfoProvider : LiquibaseRunInfoProvider {
  override fun getInfo(env: ExecutionEnvironment): LiquibaseRunInfoProvider.LiquibaseRunInfo? {
    val profile = env.runProfile as? ModuleRunProfile ?: return null
    return LiquibaseRunInfoProvider.LiquibaseRunInfo(env.project, profile.modules.toList(), emptyList())
  }
}
