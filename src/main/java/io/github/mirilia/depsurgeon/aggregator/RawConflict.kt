package io.github.mirilia.depsurgeon.aggregator

/**
 * Intermediate conflict model.
 * Contains rich per-scope data (including UsageLocation).
 */
internal data class RawConflict(
    val libraries:            List<String>,
    val scopes:               List<String>,
    val duplicateClassNames:  List<String>,
    val duplicateUsedNames:   List<String>,
    val perScope:             Map<String, RawScopeData>,
)
