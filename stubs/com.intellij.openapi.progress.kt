// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
