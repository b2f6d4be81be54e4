/*
 * Mirrors lookup activity to the completion backend through RpcCompletionService. Listener
 * callbacks and activeLookupChanged turn lookup changes into RPC events, and emitEvent coalesces
 * them into a single pending slot. One coroutine in scope drains that slot and sends the events
 * one at a time. Sending a Cancel cancels the scope, which ends the sending loop, so nothing is
 * sent afterwards.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent
import com.intellij.platform.completion.common.split.RpcCompletionService
import com.intellij.platform.project.projectId
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class FrontendCompletionLookupMirror(private val scope: CoroutineScope) : LookupListener {
  private val nextEvent = AtomicReference<RpcLookupElementEvent?>(null)
  /**
   * Created with its only permit already taken, so the sender loop blocks until emitEvent releases
   * it; at most one wake-up is pending at a time.
   */
  private val semaphore = Semaphore(1, 1)

  init {
    scope.launch {
      while (true) {
        semaphore.acquire()
        // getAndSet clears the slot, so an event stored after this take triggers its own wake-up
        // and send.
        nextEvent.getAndSet(null)?.let { event -> sendEvent(event) }
      }
    }
  }

  private suspend fun sendEvent(event: RpcLookupElementEvent) {
    try {
      RpcCompletionService.getInstance().onLookupEvent(event)
      if (event is RpcLookupElementEvent.Cancel) {
        scope.cancel("completion cancelled by client")
      }
    }
    catch (e: Throwable) {
      // Cancellation, including the one from the scope's own cancel after a Cancel event, is
      // expected and not logged.
      if (e !is CancellationException) {
        fcLogger.error(e)
      }
    }
  }

  fun activeLookupChanged(newLookup: Lookup) {
    emitEvent(RpcLookupElementEvent.Show(newLookup.project.projectId(), newLookup.editor.editorId()))
  }

  override fun currentItemChanged(event: LookupEvent) {
    event.completionLookup ?: return
    val item = event.item as? FrontendLookupElement ?: return
    emitEvent(RpcLookupElementEvent.SelectedItem(item.request.id, item.rpcId))
  }

  override fun lookupCanceled(event: LookupEvent) {
    val lookup = event.completionLookup ?: return
    emitEvent(RpcLookupElementEvent.Cancel(lookup.project.projectId()))
  }

  override fun itemSelected(event: LookupEvent) {
    val lookup = event.completionLookup ?: return
    emitEvent(RpcLookupElementEvent.Cancel(lookup.project.projectId()))
  }

  // Keeps only the pending event with the highest priority and wakes the sender if it was stored
  // and no wake-up is already pending.
  private fun emitEvent(event: RpcLookupElementEvent) {
    // An event of equal priority replaces the pending one, and a lower one is dropped: with a
    // SelectedItem pending, a new SelectedItem replaces it, but a Show is discarded.
    val newEvent = nextEvent.updateAndGet { e -> if (e <= event) event else e }
    if (event === newEvent && semaphore.availablePermits == 0) {
      semaphore.release()
    }
  }

  private operator fun RpcLookupElementEvent?.compareTo(other: RpcLookupElementEvent): Int {
    return priority.compareTo(other.priority)
  }

  private val RpcLookupElementEvent?.priority: Int
    get() = when (this) {
      null -> 0
      is RpcLookupElementEvent.Show -> 1
      is RpcLookupElementEvent.SelectedItem -> 2
      is RpcLookupElementEvent.Cancel -> 3
    }
}
