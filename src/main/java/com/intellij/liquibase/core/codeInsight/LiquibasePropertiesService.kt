/*
 * Loads a bundled JSON list of Liquibase property descriptions once, when the application-level
 * service is created, and indexes it by key so that callers can list every property or look one
 * up.
 */
package com.intellij.liquibase.core.codeInsight

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.openapi.components.Service

@Service(Service.Level.APP)
class LiquibasePropertiesService {
    private val properties: Map<String, LiquibaseProperty>

    init {
        val resourceAsStream = LiquibasePropertiesService::class.java.classLoader.getResourceAsStream("com/intellij/liquibase/core/codeInsight/liquibase-properties.json")!!
        val propertiesList: List<LiquibaseProperty> = resourceAsStream.use { stream ->
            ObjectMapper().registerKotlinModule().readValue(stream, object : TypeReference<List<LiquibaseProperty>>() {
            })
        }
        // If two entries share a key, associateBy keeps the last one, and a null key passed to
        // hasProperty or getProperty finds nothing.
        properties = propertiesList.associateBy { it.key }
    }

    fun getProperties(): Collection<LiquibaseProperty> {
        return properties.values
    }

    fun hasProperty(key: String?): Boolean {
        return properties.containsKey(key)
    }

    fun getProperty(key: String?): LiquibaseProperty? {
        return properties[key]
    }
}
