// Stand-in for the IDE platform.
package com.intellij.openapi.project

import kotlinx.coroutines.*

class Project(val name: String) {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = HashMap<Class<*>, Any>()

  // Builds any class on request; the platform serves only declared services.
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    serviceClass.constructors.single().run { if (parameterCount == 0) newInstance() else newInstance(scope) }
  })
}
