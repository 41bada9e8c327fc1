package com.intellij.liquibase.core.configs

class LiquibaseProjectConfigs(
    val profile: String?,
    val isEnabled: Boolean,
    val isActive: Boolean,
    /**
     * used to match a data source by its URL when the data source id does not match
     */
    val url: String?,
    val rootChangelogPath: String,
    val table: String,
    val defaultSchema: String?,
    val liquibaseSchema: String?,
) {

    companion object {
        /**
         * Defaults used when liquibase.properties leaves changeLogFile or
         * databaseChangeLogTableName absent or blank.
         */
        const val DEFAULT_CHANGELOG: String = "classpath:db/changelog/db.changelog-master.xml"
        const val DEFAULT_TABLE: String = "DATABASECHANGELOG"
    }
}
