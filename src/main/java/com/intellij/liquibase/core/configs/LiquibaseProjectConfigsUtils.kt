/*
 * Gathers Liquibase configs from every registered provider and builds one from a properties file,
 * where absent or blank values fall back to defaults.
 */
package com.intellij.liquibase.core.configs

import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

object LiquibaseProjectConfigsUtils {

    fun getAssociatedDataSourceIds(module: Module): List<Pair<String?, LiquibaseProjectConfigs>> {
        return LiquibaseProjectConfigsProviderEP.all().flatMap { it.getAssociatedDataSourceIds(module) }
    }

    /**
     * Providers are asked in registration order, and the first non-null config wins.
     */
    fun getConfigsForDataSource(project: Project, dataSourceId: String): LiquibaseProjectConfigs? {
        return LiquibaseProjectConfigsProviderEP.all()
            .firstNotNullOfOrNull { it.getConfigsForDataSource(project, dataSourceId) }
    }

    fun readLiquibaseProperties(file: PropertiesFile): LiquibaseProjectConfigs {
        // Both isEnabled and isActive come from shouldRun, so a missing, blank or non-boolean
        // value such as "yes" gives true for both.
        val enabled = booleanValue(file, "shouldRun", true)
        return LiquibaseProjectConfigs(
            profile = null,
            enabled,
            enabled,

            stringValue(file, "url"),
            stringValue(file, "changeLogFile") ?: LiquibaseProjectConfigs.DEFAULT_CHANGELOG,
            stringValue(file, "databaseChangeLogTableName") ?: LiquibaseProjectConfigs.DEFAULT_TABLE,

            stringValue(file, "defaultSchemaName"),
            stringValue(file, "liquibaseSchemaName")
        )
    }

    private fun stringValue(file: PropertiesFile, key: String): String? {
        val property = file.findPropertyByKey(key)
        val value = property?.value ?: return null
        // Whitespace-only values count as absent, so "  " yields null and the caller's default
        // applies.
        return value.trim().takeIf { it.isNotEmpty() }
    }

    private fun booleanValue(file: PropertiesFile, key: String, defaultValue: Boolean): Boolean {
        // toBooleanStrictOrNull accepts only exactly "true" or "false", so "TRUE" falls back to
        // the default.
        return stringValue(file, key)?.toBooleanStrictOrNull()
            ?: defaultValue
    }
}
