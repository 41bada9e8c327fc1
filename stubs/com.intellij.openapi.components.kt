// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.components

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

/** Creates each service once, on its first request. */
open class ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { newInstance(serviceClass.name) })

  /** A plug-in class, given this container when its constructor takes one (a project's services, its listeners). */
  fun newInstance(className: String): Any {
    val constructor = Class.forName(className).constructors.single()
    return if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
  }
}
