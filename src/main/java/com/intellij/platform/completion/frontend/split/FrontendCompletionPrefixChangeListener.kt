/*
 * Forwards each typed or erased character of the lookup prefix to the backend: every callback
 * launches a coroutine in scope that finds the current frontend completion session and sends the
 * update tagged with its request id.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.PrefixChangeListener
import com.intellij.openapi.components.serviceAsync
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.platform.completion.common.split.RpcCompletionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FrontendCompletionPrefixChangeListener(private val scope: CoroutineScope, private val lookup: LookupImpl) : PrefixChangeListener {
  override fun afterTruncate() {
    prefixChanged(RpcPrefixUpdate.Truncate)
  }

  override fun afterAppend(c: Char) {
    prefixChanged(RpcPrefixUpdate.Append(c))
  }

  private fun prefixChanged(update: RpcPrefixUpdate) {
    scope.launch {
      val completionService = lookup.project.serviceAsync<FrontendCompletionService>()
      // The update is dropped when there is no session, or when the session has no request yet.
      val session = completionService.currentCompletionSession() ?: return@launch
      val request = session.request ?: return@launch
      RpcCompletionService.getInstance().prefixChanged(request.id, update)
    }
  }
}
