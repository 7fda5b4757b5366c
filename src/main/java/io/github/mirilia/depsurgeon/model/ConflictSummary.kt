/*
 * Read-only totals stored in DuplicateClassConflict.summary; only highestCvssScore and
 * dominantLibrary may be null, and every count is a non-null Int.
 */
package io.github.mirilia.depsurgeon.model

data class ConflictSummary(
    val totalDuplicateClasses: Int,
    val duplicateClassesUsed: Int,
    val librariesWithHighSeverityCves: Int,
    val librariesWithCriticalCves: Int,
    val totalVulnerabilities: Int,
    val highestCvssScore: Double?,
    val hasClearDominance: Boolean,
    val dominantLibrary: String?
)
