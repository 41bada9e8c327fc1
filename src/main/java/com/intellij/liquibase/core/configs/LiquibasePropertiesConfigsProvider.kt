/*
 * Supplies the Liquibase configs read from the liquibase.properties files owned by a module. Each
 * config is paired with a null data source id, so finding one for a data source depends on the url
 * fallback of the extension point. Results are cached per module and recomputed after
 * properties-language PSI changes.
 */
package com.intellij.liquibase.core.configs

import com.intellij.lang.properties.PropertiesImplUtil
import com.intellij.lang.properties.PropertiesLanguage
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

class LiquibasePropertiesConfigsProvider : LiquibaseProjectConfigsProviderEP {

    override fun getAssociatedDataSourceIds(module: Module): List<Pair<String?, LiquibaseProjectConfigs>> {
        // The cached list is dropped whenever the properties-language modification tracker
        // changes, so editing a properties file rebuilds it on the next call.
        return CachedValuesManager.getManager(module.project).getCachedValue(module) {
            val result = findLiquibasePropertiesFiles(module).map { null to LiquibaseProjectConfigsUtils.readLiquibaseProperties(it) }
            val modificationTracker =
                PsiManager.getInstance(module.project).modificationTracker.forLanguage(PropertiesLanguage.INSTANCE)
            CachedValueProvider.Result.create(result, modificationTracker)
        }
    }


    private fun findLiquibasePropertiesFiles(module: Module): List<PropertiesFile> {
        val project = module.project
        val fileIndex = ProjectFileIndex.getInstance(project)
        return FilenameIndex.getVirtualFilesByName(
            "liquibase.properties",
            GlobalSearchScope.moduleWithDependenciesScope(module)
        )
            .asSequence()
            .filter {
                // The search scope also covers dependencies, so this filter keeps only the files
                // whose owning module is this one.
                fileIndex.getModuleForFile(it) == module
            }
            .mapNotNull {
                // Files with no PSI, or that are not properties files, are skipped.
                PsiManager.getInstance(project).findFile(it)?.let(PropertiesImplUtil::getPropertiesFile)
            }
            .toList()
    }
}
