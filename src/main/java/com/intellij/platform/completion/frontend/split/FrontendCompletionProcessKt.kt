/*
 * Builds the RPC request for one completion call from its parameters: a request id tied to the
 * project's id, the editor's id, the editor's caret-model version, and the completion type and
 * invocation count.
 */
@file:JvmName("FrontendCompletionProcessKt")

package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionRequestId
import com.intellij.platform.project.projectId
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rdclient.document.getEditorSynchronizer

internal fun prepareCompletionRequest(parameters: CompletionParameters): RpcCompletionRequest {
  val project = parameters.position.project
  val editor = parameters.editor

  val editorVersion = editor.getEditorSynchronizer()?.version as? RdEditorVersion
  // Falls back to -1 when the editor has no synchronizer or its version is not an RdEditorVersion.
  val rpcCaretModelVersion = editorVersion?.caretModelVersion ?: -1
  val id = RpcCompletionRequestId(projectId = project.projectId())
  return RpcCompletionRequest(id, editor.editorId(), rpcCaretModelVersion, parameters.completionType, parameters.invocationCount)
}
