// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.lang.properties

import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.psi.PsiFile

object PropertiesImplUtil {
  fun getPropertiesFile(file: PsiFile): PropertiesFile? = if (file.virtualFile.name.endsWith(".properties")) PropertiesFile(file) else null
}

object PropertiesLanguage {
  val INSTANCE = this
}
