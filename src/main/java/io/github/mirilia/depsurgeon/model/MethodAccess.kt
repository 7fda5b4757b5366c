/*
 * Names an accessed method, with a descriptor that may be null.
 */
package io.github.mirilia.depsurgeon.model

data class MethodAccess(
    val name: String,
    val descriptor: String?
)
