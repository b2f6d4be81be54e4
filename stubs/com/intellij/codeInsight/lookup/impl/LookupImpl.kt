// Stand-in for the IDE platform.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.lookup.*
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import java.util.concurrent.CopyOnWriteArrayList

interface PrefixChangeListener {
  fun afterTruncate()
  fun afterAppend(c: Char)
}

class LookupArranger {
  @Volatile
  var items = listOf<LookupElement>()

  @Synchronized
  fun prefixChanged(lookup: LookupImpl) {
    items = lookup.results.filter { it.prefixMatcher.cloneWithPrefix(lookup.prefix).prefixMatches(it.lookupElement.lookupString) }
      .sortedBy { it.sorter.weigh(it.lookupElement) }.map { it.lookupElement }
  }
}

class LookupImpl(project: Project, editor: Editor) : Lookup(project, editor) {
  /**
   * Always true here; the platform's LookupImpl asks its arranger.
   */
  override val isCompletion = true
  val arranger = LookupArranger()
  val results = CopyOnWriteArrayList<CompletionResult>()
  val advertisements = CopyOnWriteArrayList<String>()
  val restartPatterns = CopyOnWriteArrayList<ElementPattern<String>>()
  private val listeners = CopyOnWriteArrayList<LookupListener>()
  private val prefixListeners = CopyOnWriteArrayList<PrefixChangeListener>()
  var prefix = editor.prefix
  @Volatile
  var items = listOf<LookupElement>()
  var currentItem: LookupElement? = null
  val restartRequested get() = restartPatterns.any { it.accepts(prefix) }

  fun addLookupListener(listener: LookupListener) = listeners.add(listener)
  fun addPrefixChangeListener(listener: PrefixChangeListener) = prefixListeners.add(listener)

  fun addResult(result: CompletionResult) {
    results += result
    changePrefix(prefix) {}
  }

  /**
   * Both flags are ignored and nothing is drawn here; the platform's refreshUi updates the visible
   * popup.
   */
  fun refreshUi(mayCheckReused: Boolean, onExplicitAction: Boolean) {
    items = arranger.items
    if (currentItem !in items) currentItem = items.firstOrNull()
  }

  private fun changePrefix(newPrefix: String, notify: (PrefixChangeListener) -> Unit) {
    prefix = newPrefix
    arranger.prefixChanged(this)
    refreshUi(false, false)
    prefixListeners.forEach(notify)
  }

  fun show() {
    currentItem = items.firstOrNull()
    LookupManager.getInstance(project).activeLookup = this
  }

  fun type(c: Char) = changePrefix(prefix + c) { it.afterAppend(c) }

  fun backspace() = changePrefix(prefix.dropLast(1)) { it.afterTruncate() }

  fun down() {
    currentItem = items.getOrNull(items.indexOf(currentItem) + 1) ?: return
    listeners.forEach { it.currentItemChanged(LookupEvent(this, currentItem)) }
  }

  fun close(chosen: Boolean) {
    listeners.forEach { if (chosen) it.itemSelected(LookupEvent(this, currentItem)) else it.lookupCanceled(LookupEvent(this, null)) }
    LookupManager.getInstance(project).activeLookup = null
  }
}
