package io.github.mirilia.depsurgeon.aggregator

/**
 * Statistical analysis of a library's usage and duplication status
 */
internal data class LibraryStats(
    val totalClasses: Int,
    val usedClasses: Int,
    val usedPct: Double,
    val duplicateClasses: Int,
    val duplicateUsed: Int,
    val uniqueUsed: Int
)
