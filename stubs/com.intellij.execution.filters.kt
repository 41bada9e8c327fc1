// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.execution.filters

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project

interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?

  class Result(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)
}

interface HyperlinkInfo {
  fun navigate(project: Project)
}

interface FileHyperlinkInfo : HyperlinkInfo {
  fun getDescriptor(): OpenFileDescriptor?
}

interface ConsoleFilterProvider {
  fun getDefaultFilters(project: Project): Array<Filter>

  companion object {
    val FILTER_PROVIDERS = ExtensionPointName.create<ConsoleFilterProvider>("com.intellij.consoleFilterProvider")
  }
}
