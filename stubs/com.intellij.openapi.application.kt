// Stand-in of the IntelliJ Platform API for this project.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import org.w3c.dom.Element
import java.util.concurrent.Executor
import javax.xml.parsers.DocumentBuilderFactory

/** The IDE: loads each META-INF/plugin.xml on the class path, as the host loads its plug-ins. */
class Application : ComponentManager() {
  private val plugins = javaClass.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
    url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
  }
  private val extensionPoints = plugins.flatMap { plugin ->
    plugin.elements("extensionPoint").map { "${plugin.elements("id").single().textContent.trim()}.${it.getAttribute("name")}" }
  } + "com.intellij.consoleFilterProvider"
  private val extensions = plugins.flatMap { it.elements("extensions") }.flatMap { group ->
    group.elements("*").map { "${group.getAttribute("defaultExtensionNs")}.${it.tagName}" to it.getAttribute("implementation") }
  }
  private val instances = HashMap<String, List<Any>>()
  /** Listener interface name to the project listener classes registered on it. */
  val projectListeners = plugins.flatMap { it.elements("listener") }.groupBy({ it.getAttribute("topic") }, { it.getAttribute("class") })

  /** The extensions of a declared point, created once. */
  @Synchronized
  fun getExtensions(extensionPointName: String): List<Any> = instances.getOrPut(extensionPointName) {
    require(extensionPointName in extensionPoints) { "Missing extension point $extensionPointName" }
    extensions.filter { it.first == extensionPointName }.map { newInstance(it.second) }
  }

  private fun Element.elements(tag: String): List<Element> =
    getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
}

object ApplicationManager {
  private val instance by lazy { Application() }

  fun getApplication(): Application = instance
}

object ReadAction {
  fun <T> nonBlocking(task: () -> T): NonBlockingReadAction<T> = NonBlockingReadAction(task, null)
}

/** Runs on submit, on the given executor, and not at all once its parent is disposed. */
class NonBlockingReadAction<T>(private val task: () -> T, private val parent: Disposable?) {
  fun expireWith(parent: Disposable): NonBlockingReadAction<T> = NonBlockingReadAction(task, parent)

  fun submit(executor: Executor): Promise<T> = Promise<T>().also { promise ->
    executor.execute { if ((parent as? Project)?.isDisposed != true) promise.result = runCatching(task) }
  }

  class Promise<T> {
    var result: Result<T>? = null

    fun onSuccess(handler: (T) -> Unit): Promise<T> = apply { result?.onSuccess(handler) }
  }
}
