// Stand-in for the IDE platform.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement

/**
 * Only BASIC exists here; the platform's enum also has SMART and CLASS_NAME.
 */
enum class CompletionType { BASIC }

class CompletionParameters(val position: PsiElement, val editor: Editor, val completionType: CompletionType, val invocationCount: Int)

/**
 * The platform's CompletionSorter is an abstract class built from chained weighers, not one int
 * per element.
 */
fun interface CompletionSorter {
  fun weigh(element: LookupElement): Int
}

abstract class PrefixMatcher(val prefix: String) {
  abstract fun prefixMatches(name: String): Boolean
  abstract fun cloneWithPrefix(prefix: String): PrefixMatcher
}

class PlainPrefixMatcher(prefix: String) : PrefixMatcher(prefix) {
  override fun prefixMatches(name: String) = name.startsWith(prefix)
  override fun cloneWithPrefix(prefix: String) = PlainPrefixMatcher(prefix)
}

class CompletionResult(val lookupElement: LookupElement, val prefixMatcher: PrefixMatcher, val sorter: CompletionSorter) {
  companion object {
    fun wrap(element: LookupElement, matcher: PrefixMatcher, sorter: CompletionSorter): CompletionResult? =
      if (matcher.prefixMatches(element.lookupString)) CompletionResult(element, matcher, sorter) else null
  }
}

class CompletionResultSet(private val lookup: LookupImpl) {
  // Results carry their own sorter.
  fun withRelevanceSorter(sorter: CompletionSorter) = this
  fun passResult(result: CompletionResult) = lookup.addResult(result)
  fun addLookupAdvertisement(text: String) = lookup.advertisements.add(text)
  fun restartCompletionOnPrefixChange(prefixCondition: ElementPattern<String>) = lookup.restartPatterns.add(prefixCondition)
}

abstract class CompletionContributor {
  abstract fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet)
}
