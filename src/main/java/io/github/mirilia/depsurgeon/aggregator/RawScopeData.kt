/*
 * One scope's stats, dominance signal and doubly keyed usage locations, stored per scope in
 * RawConflict.perScope.
 */
package io.github.mirilia.depsurgeon.aggregator

import io.github.mirilia.depsurgeon.model.DominanceSignal
import io.github.mirilia.depsurgeon.model.UsageLocation

internal data class RawScopeData(
    val stats:          Map<String, LibraryStats>,
    val dominance:      DominanceSignal,
    val usageLocations: Map<String, Map<String, List<UsageLocation>>>,
)
