package com.intellij.liquibase.core.codeInsight

/**
 * One known liquibase.properties key, as listed in liquibase-properties.json.
 */
data class LiquibaseProperty(val key: String)
