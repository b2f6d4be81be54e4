// Stand-ins for the remote IDE backend and for the host's part of a run.
package com.intellij.platform.completion.example

import com.intellij.codeInsight.completion.*
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.applicationServices
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.*
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.common.protocol.*
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent.*
import com.intellij.platform.completion.common.split.RpcCompletionService
import com.intellij.platform.completion.frontend.split.*
import com.intellij.psi.PsiElement
import java.io.File
import java.util.concurrent.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel

class WordCompletionBackend : RpcCompletionService {
  val lookupEvents = CopyOnWriteArrayList<RpcLookupElementEvent>()
  val prefixUpdates = CopyOnWriteArrayList<Pair<RpcCompletionRequestId, RpcPrefixUpdate>>()
  private val sessions = ConcurrentHashMap<RpcCompletionRequestId, Session>()

  private class Session(var prefix: String, val items: List<RpcCompletionItem>, val order: List<Int>) {
    val events = Channel<RpcCompletionResponseEvent>(Channel.UNLIMITED)

    fun arrangement() = RpcCompletionArrangement(order, items.filter { prefix !in it.lookupString }.map { it.id }.toSet())
  }

  override suspend fun getResponse(request: RpcCompletionRequest): RpcCompletionResponse {
    val prefix = request.editorId.editor.prefix
    val counts = Regex("\\w+").findAll(request.editorId.editor.text).groupingBy { it.value }.eachCount()
    val items = counts.keys.filter { it != prefix && prefix in it }.mapIndexed { id, word ->
      RpcCompletionItem(id, word, if (word.startsWith(prefix)) RpcPrefixMatcher.Frontend(PlainPrefixMatcherDescriptor(prefix)) else RpcPrefixMatcher.Backend(prefix, id))
    }
    val session = Session(prefix, items, items.sortedByDescending { counts[it.lookupString] }.map { it.id })
    sessions[request.id] = session
    // Deleting past the start needs a restart.
    val watched = RpcPrefixCondition(prefix.indices.map(prefix::take).toSet())
    listOf(NewItems(items, session.arrangement()), Advertisement("${items.size} words match"), AddWatchedPrefix(watched), CompletionItemsFinished).forEach(session.events::trySend)
    return RpcCompletionResponse(session.events)
  }

  override suspend fun prefixChanged(requestId: RpcCompletionRequestId, update: RpcPrefixUpdate) {
    prefixUpdates += requestId to update
    val session = sessions[requestId] ?: return
    session.prefix = if (update is RpcPrefixUpdate.Append) session.prefix + update.c else session.prefix.dropLast(1)
    session.events.send(NewArrangement(session.arrangement()))
  }

  override suspend fun onLookupEvent(event: RpcLookupElementEvent) {
    lookupEvents += event
    if (event is RpcLookupElementEvent.Cancel) for ((id, session) in sessions) if (id.projectId == event.projectId) {
      sessions.remove(id)
      session.events.send(CompletionFinished)
      session.events.close()
    }
  }
}

class HostExample(text: String, offset: Int) {
  val project = Project("example")
  val editor = Editor(text, offset)
  val lookup = LookupImpl(project, editor)
  val indicator = ProgressIndicator()
  val backend = WordCompletionBackend().also { applicationServices[RpcCompletionService::class.java] = it }

  init {
    LookupManager.getInstance(project).addLookupManagerListener(FrontendLookupManagerListener())
  }

  fun complete() = ProgressManager.runProcess(indicator) {
    FrontendCompletionContributor().fillCompletionVariants(CompletionParameters(PsiElement(project), editor, CompletionType.BASIC, 1), CompletionResultSet(lookup))
  }

  fun play(command: String) = runBlocking(Dispatchers.EDT) {
    when (command) {
      "show" -> lookup.show()
      "back" -> lookup.backspace()
      "down" -> lookup.down()
      "select", "cancel" -> lookup.close(command == "select")
      else -> command.split("type:")[1].forEach(lookup::type)
    }
  }
}

fun main(args: Array<String>) {
  val host = HostExample(File(args[0]).readText(), args[1].toInt())
  host.complete()
  for (command in listOf("show") + args.drop(2)) {
    host.play(command)
    Thread.sleep(300)
    val items = host.lookup.items.map { "${it.lookupString} (${(it as FrontendLookupElement).item.prefixMatcher::class.simpleName})" }
    println("$command: $items ${host.lookup.advertisements} restart: ${host.lookup.restartRequested}")
  }
  println("backend received: ${host.backend.lookupEvents} ${host.backend.prefixUpdates.map { it.second }}")
}
