/*
 * Turns Liquibase console errors into clickable links. Each line is matched first against a
 * 'path::changeSetId::' reference, then against an XML parse error. The match's offsets are
 * shifted to console-wide positions and paired with a hyperlink. The link resolves only when used:
 * it finds the file in project scope and opens it at the change set's offset, or at its start.
 */
package com.intellij.liquibase.core.filter

import com.intellij.execution.filters.FileHyperlinkInfo
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.liquibase.core.SearchHelper
import com.intellij.liquibase.core.extension.LiquibaseSearcher
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import java.io.File
import java.util.regex.Matcher
import java.util.regex.Pattern

class LiquibaseChangeSetFilter(val project: Project) : Filter {
  /**
   * Group 1 is a path ending in .xml, .yaml or .yml, and group 2 is the lazily matched id up to
   * the next '::'; 'db/main.xml::add-users::' gives 'db/main.xml' and 'add-users'.
   */
  private val exceptionPattern = Pattern.compile("((?:[\\S]+?)\\.(?:xml|yaml|yml))::(.+?)::",
                                                 Pattern.MULTILINE)

  private val parsePattern = Pattern.compile(
    "Error parsing line \\d+ column \\d+ of (?<path>[^:\\r\\n]+): cvc-dat",
    Pattern.MULTILINE
  )

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    // A cheap substring test skips both regexes on lines that cannot match.
    if (!line.contains("::") && !line.contains("Error parsing line")) {
      return null
    }
    var matcher: Matcher
    var filePath: String
    var changeSetId: String?
    try {
      // The bombed sequence throws ProcessCanceledException if matching runs past its limit; the
      // exception is logged and rethrown.
      matcher = exceptionPattern.matcher(StringUtil.newBombedCharSequence(line, 100))
      if (matcher.find()) {
        filePath = matcher.group(1) ?: return null
        changeSetId = matcher.group(2) ?: return null
      }
      else {
        matcher = parsePattern.matcher(StringUtil.newBombedCharSequence(line, 100))
        if (matcher.find()) {
          filePath = matcher.group("path") ?: return null
          changeSetId = null
        }
        else return null
      }
    }
    catch (e: ProcessCanceledException) {
      Logger.getInstance(LiquibaseChangeSetFilter::class.java).debug("Too long matching '$line' by '$exceptionPattern' in ${javaClass.name}")
      throw e
    }
    // entireLength ends at this line's end, so a total of 500 with a 40-character line puts the
    // line start at 460.
    val startLineIdx = entireLength - line.length
    val highlightStartOffset = startLineIdx + matcher.start(1)
    // Parse errors have no id group, so their link covers only the path.
    val highlightEndOffset = startLineIdx + if (changeSetId != null) matcher.end(2) else matcher.end(1)
    filePath = filePath.replace(File.separatorChar, '/')

    val info = createOpenFileHyperlink(filePath, changeSetId)
    return Filter.Result(highlightStartOffset, highlightEndOffset, info)
  }

  private fun createOpenFileHyperlink(filePath: String, changeSetId: String?): HyperlinkInfo {
    return object : FileHyperlinkInfo {
      override fun navigate(project: Project) {
        val descriptor = getDescriptor() ?: return
        descriptor.navigate(true)
      }

      override fun getDescriptor(): OpenFileDescriptor? {
        val searchHelper = SearchHelper.getInstance(project)
        val file = searchHelper.findFile(filePath, PsiFile::class.java, GlobalSearchScope.projectScope(project)) ?: return null
        // Without a searcher that accepts the file as a changelog there is no target.
        val searcher = LiquibaseSearcher.EP_NAME.findFirstSafe { it.isLiquibaseChangeLog(file)  } ?: return null
        return if (changeSetId == null)
          OpenFileDescriptor(project, file.virtualFile) 
        else
          OpenFileDescriptor(project, file.virtualFile, searcher.getChangeSetOffset(file, changeSetId))
      }
    }
  }
}
