// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.database.model

interface DasDataSource {
  val uniqueId: String
}
