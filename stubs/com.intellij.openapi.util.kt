// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.util

class Key<T>(val name: String)

@Target(AnnotationTarget.TYPE)
annotation class NlsSafe
