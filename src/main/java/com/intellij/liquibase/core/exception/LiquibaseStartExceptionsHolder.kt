/*
 * Keeps one start exception per connection URL in a concurrent map: adding under a URL replaces
 * the earlier entry, clearing removes it, and a URL never added reads as null.
 */
package com.intellij.liquibase.core.exception

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * The last start exception of each connection URL.
 */
@Service(Service.Level.PROJECT)
class LiquibaseStartExceptionsHolder {
  companion object {
    fun getInstance(project: Project): LiquibaseStartExceptionsHolder =
      project.getService(LiquibaseStartExceptionsHolder::class.java)
  }

  /**
   * Keys are compared as whole strings, so "jdbc:h2:/x/db;USER=sa" and "jdbc:h2:/x/db" are
   * separate entries.
   */
  private val exceptions = ConcurrentHashMap<String, LiquibaseStartExceptionInfo>()

  fun addException(url: String, info: LiquibaseStartExceptionInfo) {
    exceptions[url] = info
  }

  fun clearException(url: String) {
    exceptions.remove(url)
  }

  fun getException(url: String): LiquibaseStartExceptionInfo? = exceptions[url]
}
