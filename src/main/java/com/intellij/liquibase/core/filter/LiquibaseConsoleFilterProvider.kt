/*
 * Supplies each project's console with a single LiquibaseChangeSetFilter for that project, built
 * anew on every call.
 */
package com.intellij.liquibase.core.filter

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project

class LiquibaseConsoleFilterProvider : ConsoleFilterProvider {
  override fun getDefaultFilters(project: Project): Array<Filter> = arrayOf(LiquibaseChangeSetFilter(project))
}
