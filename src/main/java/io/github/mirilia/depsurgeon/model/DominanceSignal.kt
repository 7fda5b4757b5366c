/*
 * Immutable dominance result: status and reason are required, while the library and share may be
 * null.
 */
package io.github.mirilia.depsurgeon.model

data class DominanceSignal(
    val status: String,
    val dominantLibrary: String?,
    val dominantShare: Double?,
    val reason: String
)
