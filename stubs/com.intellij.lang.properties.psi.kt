// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.lang.properties.psi

import com.intellij.psi.PsiFile
import java.util.Properties

/** A properties file, parsed with java.util.Properties. */
class PropertiesFile(private val file: PsiFile) {
  fun findPropertyByKey(key: String): Property? =
    Properties().apply { load(file.text.reader()) }.getProperty(key)?.let(::Property)
}

class Property(val value: String?)
