// Stand-in for the IDE platform.
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Editor

class EditorSynchronizer(val version: Any)

// No synchronizer tracks the editors of this stand-in host.
fun Editor.getEditorSynchronizer(): EditorSynchronizer? = null
