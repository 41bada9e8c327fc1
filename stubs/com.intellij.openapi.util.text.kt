// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.util.text

object StringUtil {
  /** The text itself: the stand-in sets no time limit on matching. */
  fun newBombedCharSequence(sequence: CharSequence, delay: Long): CharSequence = sequence
}
