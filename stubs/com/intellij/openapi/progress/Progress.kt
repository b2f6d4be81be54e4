// Stand-in for the IDE platform.
package com.intellij.openapi.progress

import kotlinx.coroutines.*

class ProgressIndicator {
  @Volatile
  var isCanceled = false
}

object ProgressManager {
  private val current = ThreadLocal<ProgressIndicator>()

  fun getGlobalProgressIndicator(): ProgressIndicator? = current.get()

  fun <T> runProcess(indicator: ProgressIndicator, action: () -> T): T = try {
    current.set(indicator)
    action()
  } finally {
    // Clears the slot, unlike the platform, which restores any outer indicator on exit.
    current.remove()
  }
}

// Ends with cancellation once this thread's indicator is cancelled.
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking {
  val indicator = ProgressManager.getGlobalProgressIndicator()
  val watcher = launch {
    while (indicator?.isCanceled != true) delay(10)
    this@runBlocking.cancel()
  }
  action().also { watcher.cancel() }
}
