/*
 * The backend as the frontend sees it: getResponse opens an event stream per request, and later
 * calls report lookup events and one-character prefix edits; getInstance fetches the application
 * service.
 */
package com.intellij.platform.completion.common.split

import com.intellij.openapi.components.service
import com.intellij.platform.completion.common.protocol.*

interface RpcCompletionService {
  suspend fun getResponse(request: RpcCompletionRequest): RpcCompletionResponse

  suspend fun onLookupEvent(event: RpcLookupElementEvent)

  suspend fun prefixChanged(requestId: RpcCompletionRequestId, update: RpcPrefixUpdate)

  companion object {
    fun getInstance(): RpcCompletionService = service()
  }
}
