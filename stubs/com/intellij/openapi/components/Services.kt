// Stand-in for the IDE platform.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

val applicationServices = ConcurrentHashMap<Class<*>, Any>()

/**
 * Throws unless the class is registered; the platform creates declared services lazily.
 */
inline fun <reified T : Any> service(): T = applicationServices.getValue(T::class.java) as T

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

suspend inline fun <reified T : Any> Project.serviceAsync(): T = service<T>()
