// Stand-in for the IDE platform.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor

data class EditorId(val editor: Editor)

fun Editor.editorId() = EditorId(this)
