// Stand-in for the IDE platform.
package com.intellij.openapi.editor

class Editor(val text: String, val caretOffset: Int) {
  val prefix get() = Regex("\\w*$").find(text.take(caretOffset))!!.value
}
