// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.database.psi

import com.intellij.database.model.DasDataSource
import com.intellij.openapi.project.Project

class DbDataSource(val delegate: DasDataSource) : DasDataSource by delegate

/** The project's data sources: those that the IDE, here the example, adds. */
class DbPsiFacade {
  val dataSources = mutableListOf<DbDataSource>()

  fun findDataSource(dataSourceId: String?): DbDataSource? = dataSources.find { it.uniqueId == dataSourceId }

  companion object {
    fun getInstance(project: Project): DbPsiFacade = project.getService(DbPsiFacade::class.java)
  }
}
