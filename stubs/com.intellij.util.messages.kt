// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.util.messages

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.lang.reflect.Proxy

class Topic<L>(val listenerClass: Class<L>)

/** Hands what is published on a topic to the project listeners that the descriptors register on it. */
class MessageBus(private val project: Project) {
  private val listeners = HashMap<Class<*>, List<Any>>()

  @Synchronized
  fun <L> syncPublisher(topic: Topic<L>): L {
    val subscribers = listeners.getOrPut(topic.listenerClass) {
      ApplicationManager.getApplication().projectListeners[topic.listenerClass.name].orEmpty().map(project::newInstance)
    }
    return topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers.forEach { method.invoke(it, *args.orEmpty()) }
    })
  }
}
