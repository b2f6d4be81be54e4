// Stand-in for the IDE platform.
package com.jetbrains.rd.ide.model

data class RdEditorVersion(val caretModelVersion: Int)
