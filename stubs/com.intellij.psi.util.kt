// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.psi.util

import com.intellij.openapi.project.Project

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?

  class Result<T>(val value: T) {
    companion object {
      fun <T> create(value: T, vararg dependencies: Any): Result<T> = Result(value)
    }
  }
}

/** Computes the value on every request: the stand-in keeps no cache. */
class CachedValuesManager {
  fun <T> getCachedValue(dataHolder: Any, provider: CachedValueProvider<T>): T = provider.compute()!!.value

  companion object {
    fun getManager(project: Project): CachedValuesManager = project.getService(CachedValuesManager::class.java)
  }
}
