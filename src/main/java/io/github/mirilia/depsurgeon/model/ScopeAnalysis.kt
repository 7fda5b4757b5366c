package io.github.mirilia.depsurgeon.model

/**
 * One scope of a conflict: its dominance signal and, per library and class, where the project uses it.
 */
data class ScopeAnalysis(
    val dominance: DominanceSignal,
    val usageLocations: Map<String, Map<String, List<UsageLocation>>>
)
