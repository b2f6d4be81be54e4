/*
 * Runs the frontend against an example host whose caret sits after "fo" at the end of its text,
 * and checks both what the lookup shows and what the backend receives. complete blocks until all
 * items have arrived. Later lookup actions reach the backend asynchronously, so those checks poll
 * with eventually.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.*
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.completion.common.protocol.*
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent.*
import com.intellij.platform.completion.common.split.RpcCompletionService
import com.intellij.platform.completion.example.HostExample
import com.intellij.platform.project.projectId
import java.util.concurrent.*
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel

class FrontendCompletionTest {
  // At "fo" the backend matches xfor, the most frequent word; the prefix matches the others.
  private val host = HostExample("fool food form xfor bar\nxfor fo", 31)
  private val lookup = host.lookup
  private val events = host.backend.lookupEvents
  private val projectId = host.project.projectId()
  private val process get() = host.project.service<FrontendCompletionService>().currentSession as FrontendCompletionProcess
  private val all = listOf("xfor", "fool", "food", "form")

  private fun items() = lookup.items.map { it.lookupString }

  /**
   * Retries every 10 ms up to 200 times, then runs once more so a lasting failure throws its own
   * assertion error.
   */
  private fun eventually(check: () -> Unit) {
    repeat(200) { if (runCatching(check).isSuccess) return else Thread.sleep(10) }
    check()
  }

  @Test
  fun completionAtCaret() {
    host.complete()
    assertEquals(RpcCompletionRequest(RpcCompletionRequestId(projectId, process.request.id.uid), host.editor.editorId(), -1, CompletionType.BASIC, 1), process.request)
    // xfor occurs twice, so it leads; the other three occur once and keep their text order.
    assertEquals(all, items())
  }

  @Test
  fun typingAndDeleting() {
    host.complete()
    host.play("show")
    runBlocking(Dispatchers.EDT) {
      // Local filtering happens at once: form fails the plain prefix "foo", but xfor stays until
      // the backend's next arrangement lists its matcher as unmatched.
      lookup.type('o')
      assertEquals(all.take(3), items())
    }
    eventually { assertEquals(listOf("fool", "food"), items()) }
    host.play("back")
    eventually { assertEquals(all, items()) }
    val id = process.request.id
    assertEquals(listOf(id to RpcPrefixUpdate.Append('o'), id to RpcPrefixUpdate.Truncate), host.backend.prefixUpdates)
  }

  @Test
  fun advertisementAndWatchedPrefix() {
    host.complete()
    assertEquals(listOf("4 words match"), lookup.advertisements)
    // The watched prefixes are "" and "f", the shorter prefixes of "fo", so backspacing to "f"
    // requests a restart.
    assertFalse(lookup.restartRequested)
    host.play("back")
    assertTrue(lookup.restartRequested)
  }

  @Test
  fun lookupMirror() {
    host.complete()
    host.play("show")
    eventually { assertEquals(listOf<Any>(Show(projectId, host.editor.editorId())), events) }
    host.play("down")
    // down moves from xfor to fool, whose item id is 0.
    eventually { assertEquals(SelectedItem(process.request.id, 0), events.last()) }
    host.play("select")
    eventually { assertEquals(Cancel(projectId), events.last()); assertTrue(process.scope.coroutineContext.job.isCancelled) }
    // Events before the sender runs: only the latest of the highest priority is sent.
    val (first, second) = lookup.items.map { LookupEvent(lookup, it) }
    // Tasks run only when send drains the queue, so events reported in between are pending
    // together.
    val tasks = ConcurrentLinkedQueue<Runnable>()
    val mirror = FrontendCompletionLookupMirror(CoroutineScope(Executor(tasks::add).asCoroutineDispatcher()))
    fun send() = generateSequence { tasks.poll() }.forEach { it.run() }
    mirror.activeLookupChanged(lookup)
    mirror.currentItemChanged(first)
    mirror.currentItemChanged(second)
    send()
    mirror.lookupCanceled(first)
    mirror.currentItemChanged(second)
    send()
    // drop(3) skips the Show, SelectedItem and Cancel from the live session; the first send
    // delivers fool (id 0), and the second delivers only Cancel.
    assertEquals(listOf<Any>(SelectedItem(process.request.id, 0), Cancel(projectId)), events.drop(3))
  }

  @Test
  fun cancellingTheIndicator() {
    // This is set after the host registered its own backend in the same global map. The response
    // never yields an event, so only the cancelled indicator ends complete.
    applicationServices[RpcCompletionService::class.java] = object : RpcCompletionService by host.backend {
      override suspend fun getResponse(request: RpcCompletionRequest) = RpcCompletionResponse(Channel())
    }
    host.indicator.isCanceled = true
    assertFailsWith<kotlinx.coroutines.CancellationException> { host.complete() }
    eventually { assertTrue(process.scope.coroutineContext.job.isCancelled) }
  }
}
