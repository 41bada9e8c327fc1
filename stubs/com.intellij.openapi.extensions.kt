// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getExtensionList(): List<T> = ApplicationManager.getApplication().getExtensions(name) as List<T>

  /** The first answer that is not null; an extension that fails is reported and skipped. */
  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? =
    getExtensionList().firstNotNullOfOrNull { runCatching { processor(it) }.onFailure(Throwable::printStackTrace).getOrNull() }

  fun findFirstSafe(predicate: (T) -> Boolean): T? =
    getExtensionList().firstOrNull { runCatching { predicate(it) }.onFailure(Throwable::printStackTrace).getOrDefault(false) }

  companion object {
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
