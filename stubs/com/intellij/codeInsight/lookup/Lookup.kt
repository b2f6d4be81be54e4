// Stand-in for the IDE platform.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

abstract class Lookup(val project: Project, val editor: Editor) {
  abstract val isCompletion: Boolean
}

abstract class LookupElement {
  abstract val lookupString: String
}

class LookupEvent(val lookup: Lookup, val item: LookupElement?)

interface LookupListener {
  fun currentItemChanged(event: LookupEvent)
  fun lookupCanceled(event: LookupEvent)
  fun itemSelected(event: LookupEvent)
}

fun interface LookupManagerListener {
  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)
}

class LookupManager {
  private val listeners = CopyOnWriteArrayList<LookupManagerListener>()

  var activeLookup: Lookup? = null
    set(value) {
      val oldLookup = field
      field = value
      listeners.forEach { it.activeLookupChanged(oldLookup, value) }
    }

  /**
   * The setter calls these listeners directly; the platform publishes the change on
   * LookupManagerListener's message bus topic.
   */
  fun addLookupManagerListener(listener: LookupManagerListener) = listeners.add(listener)

  companion object {
    fun getInstance(project: Project): LookupManager = project.service()
  }
}
