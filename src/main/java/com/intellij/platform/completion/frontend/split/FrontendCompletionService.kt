/*
 * Hooks split completion into the platform's contributor and lookup machinery. The contributor
 * publishes a new completion process as the current session, starts it and blocks until its items
 * arrive. When a completion lookup activates, the listener attaches a lookup mirror and a prefix
 * listener in that process's scope. Sorting and matching read FrontendCompletionState, so a new
 * arrangement reorders and hides items without resending them.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.*
import com.intellij.codeInsight.lookup.*
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.common.protocol.*
import kotlinx.coroutines.*

internal val fcLogger = Logger.getInstance("FrontendCompletion")

interface FrontendCompletionSession {
  val request: RpcCompletionRequest?

  fun awaitAllItemsReceivedBlocking()
}

class FrontendCompletionService(val scope: CoroutineScope) {
  @Volatile
  var currentSession: FrontendCompletionSession? = null

  fun currentCompletionSession() = currentSession
}

fun Project.frontendCompletionScope(name: String): CoroutineScope {
  val parent = service<FrontendCompletionService>().scope.coroutineContext
  // A failed child won't cancel its siblings, and cancelling the service scope cancels this one.
  return CoroutineScope(parent + SupervisorJob(parent.job) + CoroutineName(name))
}

val LookupEvent.completionLookup
  get() = lookup.takeIf { it.isCompletion }

class FrontendCompletionState {
  val allEvents = mutableListOf<RpcCompletionResponseEvent>()

  @Volatile
  var arrangement = RpcCompletionArrangement(emptyList())
    private set

  fun updateArrangement(arrangement: RpcCompletionArrangement) {
    this.arrangement = arrangement
  }
}

/**
 * Lower weight ranks first, and an item weighs its index in the latest itemIds: for example, [3,
 * 0, 1, 2] gives item 0 weight 1. Other elements, and ids that are not listed, get Int.MAX_VALUE.
 */
fun frontendCompletionSorter(state: FrontendCompletionState) = CompletionSorter { element ->
  val place = (element as? FrontendLookupElement)?.let { state.arrangement.itemIds.indexOf(it.rpcId) } ?: -1
  if (place < 0) Int.MAX_VALUE else place
}

class FrontendLookupElement(val item: RpcCompletionItem, val project: Project, val request: RpcCompletionRequest) : LookupElement() {
  val rpcId get() = item.id
  override val lookupString get() = item.lookupString
}

class FrontendPrefixMatcher(prefix: String, private val state: FrontendCompletionState, private val id: Int) : PrefixMatcher(prefix) {
  /**
   * The name is ignored, so a match holds until the backend lists this id as unmatched; clones
   * share the state, so they also see later arrangements.
   */
  override fun prefixMatches(name: String) = id !in state.arrangement.unmatchedMatcherIds

  override fun cloneWithPrefix(prefix: String) = FrontendPrefixMatcher(prefix, state, id)
}

class FrontendCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    // The session is published before start so the lookup listener can find it; the completion
    // thread then blocks until all items are received.
    val process = FrontendCompletionProcess(parameters, result)
    parameters.position.project.service<FrontendCompletionService>().currentSession = process
    process.start()
    process.awaitAllItemsReceivedBlocking()
  }
}

class FrontendLookupManagerListener : LookupManagerListener {
  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    val lookup = (newLookup as? LookupImpl)?.takeIf { it.isCompletion } ?: return
    val process = lookup.project.service<FrontendCompletionService>().currentCompletionSession() as? FrontendCompletionProcess ?: return
    val mirror = FrontendCompletionLookupMirror(process.scope)
    lookup.addLookupListener(mirror)
    mirror.activeLookupChanged(lookup)
    lookup.addPrefixChangeListener(FrontendCompletionPrefixChangeListener(process.scope, lookup))
  }
}
