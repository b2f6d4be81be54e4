// Stand-in for the IDE platform.
package com.intellij.patterns

fun interface ElementPattern<T> {
  fun accepts(o: Any?): Boolean
}
