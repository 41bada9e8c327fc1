// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project

class ExecutionEnvironment(val project: Project, val runProfile: RunProfile)
