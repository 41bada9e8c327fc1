// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.database.dataSource

import com.intellij.database.model.DasDataSource
import com.intellij.database.psi.DbDataSource

/** A data source as the user sets it up: its id and JDBC URL, which may carry the user and password. */
class LocalDataSource(override val uniqueId: String, val url: String?) : DasDataSource

object DataSourceFun {
  fun getLocalDataSource(dataSource: DasDataSource): LocalDataSource? =
    ((dataSource as? DbDataSource)?.delegate ?: dataSource) as? LocalDataSource
}

val DbDataSource.localDataSource: LocalDataSource? get() = DataSourceFun.getLocalDataSource(this)
