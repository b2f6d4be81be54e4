/*
 * Messages between the completion frontend and backend: a request keyed by project and a random
 * uid, a response delivered as a channel of events, and the prefix edits and lookup events sent
 * back for that request. Items carry integer ids, and later arrangements refer only to those ids,
 * so order and matching can change without resending items. An item's matcher is either a plain
 * prefix the frontend checks itself or a backend matcher id whose verdict arrives in
 * unmatchedMatcherIds.
 */
package com.intellij.platform.completion.common.protocol

import com.intellij.codeInsight.completion.*
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.patterns.ElementPattern
import com.intellij.platform.project.ProjectId
import java.util.UUID
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.consumeAsFlow

/**
 * The random default uid makes every request id distinct, even within the same project.
 */
data class RpcCompletionRequestId(val projectId: ProjectId, val uid: UUID = UUID.randomUUID())

data class RpcCompletionRequest(val id: RpcCompletionRequestId, val editorId: EditorId, val caretModelVersion: Int, val completionType: CompletionType, val invocationCount: Int)

data class RpcCompletionItem(val id: Int, val lookupString: String, val prefixMatcher: RpcPrefixMatcher)

// Item ids best first, and the ids of the backend's matchers that no longer match.
data class RpcCompletionArrangement(val itemIds: List<Int>, val unmatchedMatcherIds: Set<Int> = emptySet())

sealed interface RpcPrefixMatcher {
  data class Frontend(val descriptor: PlainPrefixMatcherDescriptor) : RpcPrefixMatcher
  data class Backend(val prefix: String, val id: Int) : RpcPrefixMatcher
}

data class PlainPrefixMatcherDescriptor(val prefix: String) {
  fun recreateMatcher(): PrefixMatcher = PlainPrefixMatcher(prefix)
}

data class RpcPrefixCondition(val prefixes: Set<String>)

/**
 * Accepts exactly the strings in the set; anything else, including non-strings, is rejected.
 */
fun RpcPrefixCondition.fromRpc(): ElementPattern<String> = ElementPattern { it in prefixes }

sealed interface RpcCompletionResponseEvent {
  data class NewItems(val newItems: List<RpcCompletionItem>, val completionArrangement: RpcCompletionArrangement) : RpcCompletionResponseEvent
  data class Advertisement(val message: String) : RpcCompletionResponseEvent
  data object CompletionItemsFinished : RpcCompletionResponseEvent
  data class NewArrangement(val completionArrangement: RpcCompletionArrangement) : RpcCompletionResponseEvent
  data class AddWatchedPrefix(val condition: RpcPrefixCondition) : RpcCompletionResponseEvent
  data object CompletionFinished : RpcCompletionResponseEvent
}

class RpcCompletionResponse(private val events: ReceiveChannel<RpcCompletionResponseEvent>) {
  /**
   * consumeAsFlow can be collected only once, and it cancels the channel when the collector fails
   * or is cancelled.
   */
  fun toFlow() = events.consumeAsFlow()
}

sealed interface RpcPrefixUpdate {
  data object Truncate : RpcPrefixUpdate
  data class Append(val c: Char) : RpcPrefixUpdate
}

sealed interface RpcLookupElementEvent {
  data class Show(val projectId: ProjectId, val editorId: EditorId) : RpcLookupElementEvent
  data class SelectedItem(val requestId: RpcCompletionRequestId, val itemId: Int) : RpcLookupElementEvent
  data class Cancel(val projectId: ProjectId) : RpcLookupElementEvent
}
