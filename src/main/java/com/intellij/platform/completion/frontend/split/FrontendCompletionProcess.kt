/*
 * Runs one code-completion call by sending it to a backend RPC service and replaying the streamed
 * response events into the platform's completion result set. start() takes the current global
 * progress indicator, launches a watcher that cancels the shared coroutine scope once that
 * indicator is canceled, then launches the collection of the response flow, where every event goes
 * through processEvent. Items are wrapped with frontend lookup elements, prefix matchers and a
 * relevance sorter. The sorter and the backend-side matchers both read completionState, which
 * arrangement events keep updating. A semaphore that starts with its only permit taken lets
 * awaitAllItemsReceivedBlocking wait for the CompletionItemsFinished event.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionSorter
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.common.protocol.RpcCompletionItem
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcPrefixMatcher
import com.intellij.platform.completion.common.protocol.fromRpc
import com.intellij.platform.completion.common.split.RpcCompletionService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal class FrontendCompletionProcess(
  parameters: CompletionParameters,
  resultSet: CompletionResultSet,
) : FrontendCompletionSession {
  /**
   * Property initializers run in declaration order, so this state must exist before the sorter
   * below is built from it.
   */
  internal val completionState = FrontendCompletionState()

  private val sorter: CompletionSorter = frontendCompletionSorter(completionState)
  /**
   * Every result passed through this set is ranked by the state-backed sorter.
   */
  private val result: CompletionResultSet = resultSet.withRelevanceSorter(sorter)
  internal val rpcRequest: RpcCompletionRequest = prepareCompletionRequest(parameters)
  private val project: Project = parameters.position.project
  /**
   * One scope per process; cancelling it stops both the indicator watcher and the event
   * collection.
   */
  internal val scope: CoroutineScope = project.frontendCompletionScope("FrontendCompletionProcess $this")
  /**
   * No permit is free at first, so acquire suspends until onCompletionItemFinish releases one; if
   * the release comes first, a later acquire returns at once.
   */
  private val itemsReceivedSemaphore: Semaphore = Semaphore(permits = 1, acquiredPermits = 1)

  override val request: RpcCompletionRequest
    get() = rpcRequest

  fun start() {
    fcLogger.info("Starting frontend completion process for request: $rpcRequest")

    // start() must run where a global progress indicator exists, or the !! throws.
    val indicator = ProgressManager.getGlobalProgressIndicator()!!
    registerCancellationOn(indicator)
    scheduleBackendCompletion()
  }

  private fun scheduleBackendCompletion() {
    scope.launch {
      val rpcCompletionService = RpcCompletionService.getInstance()
      // Events are handled one by one in this single coroutine, in the order the flow emits them.
      val response = rpcCompletionService.getResponse(rpcRequest)
      response.toFlow().collect { event ->
        if (fcLogger.isDebugEnabled) {
          // The full event history is kept only while debug logging is on.
          completionState.allEvents.add(event)
        }
        processEvent(event)
      }
    }
  }

  override fun awaitAllItemsReceivedBlocking() {
    // Blocks the calling thread, while staying cancellable, until the items-finished event frees
    // the permit.
    runBlockingCancellable { itemsReceivedSemaphore.acquire() }
    fcLogger.info("All items are received: $rpcRequest")
  }

  // Polls the indicator and cancels the completion scope once the indicator is canceled.
  private fun registerCancellationOn(progressIndicator: ProgressIndicator) {
    scope.launch {
      while (true) {
        // Checks the indicator every 50 ms; scope.cancel() also cancels this loop, which ends the
        // polling.
        delay(50)
        if (progressIndicator.isCanceled) {
          fcLogger.info("Progress indicator canceled, cancelling frontend completion process for request: $rpcRequest")
          scope.cancel()
        }
      }
    }
  }

  /**
   * This method is always called sequentially.
   */
  internal fun processEvent(event: RpcCompletionResponseEvent) {
    if (fcLogger.isTraceEnabled) {
      fcLogger.trace("Processing event: $event, request: $rpcRequest")
    }
    when (event) {
      is RpcCompletionResponseEvent.NewItems -> processCompletionItems(event)
      is RpcCompletionResponseEvent.Advertisement -> processAdvertisement(event)
      is RpcCompletionResponseEvent.CompletionItemsFinished -> onCompletionItemFinish()
      is RpcCompletionResponseEvent.NewArrangement -> processArrangement(event)
      is RpcCompletionResponseEvent.AddWatchedPrefix -> addWatchedPrefix(event)
      // Only CompletionItemsFinished unblocks waiters; the final completion event changes nothing
      // here.
      RpcCompletionResponseEvent.CompletionFinished -> { /* ignore */ }
    }
  }

  private fun addWatchedPrefix(event: RpcCompletionResponseEvent.AddWatchedPrefix) {
    val condition = event.condition.fromRpc()
    // The platform restarts completion when the typed prefix meets this condition.
    result.restartCompletionOnPrefixChange(condition)
  }

  private fun processArrangement(event: RpcCompletionResponseEvent.NewArrangement) {
    // The new arrangement is stored at once, while the lookup refresh waits for the EDT; with no
    // active LookupImpl, only the stored state changes.
    completionState.updateArrangement(event.completionArrangement)
    scope.launch(Dispatchers.EDT) {
      val lookup = LookupManager.getInstance(project).activeLookup as? LookupImpl ?: return@launch
      lookup.arranger.prefixChanged(lookup)
      lookup.refreshUi(true, false)
    }
  }

  private fun processAdvertisement(event: RpcCompletionResponseEvent.Advertisement) {
    result.addLookupAdvertisement(event.message)
  }

  private fun onCompletionItemFinish() {
    itemsReceivedSemaphore.release()
  }

  private fun processCompletionItems(items: RpcCompletionResponseEvent.NewItems) {
    // The arrangement is stored before the items are wrapped, so the sorter and
    // FrontendPrefixMatcher already see it through completionState.
    completionState.updateArrangement(items.completionArrangement)
    // Items for which CompletionResult.wrap returns null are dropped instead of passed.
    val completionResults = items.newItems.mapNotNull { toCompletionResult(it, sorter) }
    completionResults.forEach { result.passResult(it) }
  }

  private fun toCompletionResult(item: RpcCompletionItem, sorter: CompletionSorter): CompletionResult? {
    val element = FrontendLookupElement(item, project, rpcRequest)
    val prefixMatcher = toPrefixMatcher(item.prefixMatcher)
    return CompletionResult.wrap(element, prefixMatcher, sorter)
  }

  private fun toPrefixMatcher(matcher: RpcPrefixMatcher): PrefixMatcher {
    return when (matcher) {
      is RpcPrefixMatcher.Frontend -> {
        // Frontend matchers are rebuilt locally from their descriptor.
        matcher.descriptor.recreateMatcher()
      }
      is RpcPrefixMatcher.Backend -> {
        // Backend matchers become FrontendPrefixMatcher instances that read the shared
        // completionState.
        FrontendPrefixMatcher(matcher.prefix, completionState, matcher.id)
      }
    }
  }
}
