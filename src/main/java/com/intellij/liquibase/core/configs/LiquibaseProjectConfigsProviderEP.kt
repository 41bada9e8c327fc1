/*
 * Defines an extension point through which plugins supply, for each module, Liquibase configs
 * paired with an optional data source id. The default lookup walks every module's pairs and
 * returns the first config whose id matches. Failing that, it returns the first config whose url
 * equals the url of the local data source resolved from the given id.
 */
package com.intellij.liquibase.core.configs

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules

interface LiquibaseProjectConfigsProviderEP {

    fun getAssociatedDataSourceIds(module: Module): List<Pair<String?, LiquibaseProjectConfigs>>

    fun getConfigsForDataSource(project: Project, dataSourceId: String): LiquibaseProjectConfigs? {
        for (module in project.modules) {
            for (configs in getAssociatedDataSourceIds(module)) {
                if (configs.first == dataSourceId) {
                    return configs.second
                }
                else if (configs.second.url != null) {
                    // The data source is looked up again for each pair that has a url. An unknown
                    // id gives a null data source, so this branch cannot match.
                    val dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceId)
                    val resolvedDs = dataSource?.let { DataSourceFun.getLocalDataSource(it) }
                    if (resolvedDs?.url == configs.second.url) {
                        return configs.second
                    }
                }

            }
        }
        return null
    }

    companion object {
        private val EP_NAME: ExtensionPointName<LiquibaseProjectConfigsProviderEP> =
            ExtensionPointName.create<LiquibaseProjectConfigsProviderEP>("com.intellij.liquibase.liquibaseProjectConfigsProvider")

        fun all(): List<LiquibaseProjectConfigsProviderEP> {
            return EP_NAME.getExtensionList()
        }
    }
}
