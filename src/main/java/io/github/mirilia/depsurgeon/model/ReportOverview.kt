package io.github.mirilia.depsurgeon.model

/**
 * Report-wide totals over all conflicts; source files are counted once each.
 */
data class ReportOverview(
    val conflictsDetected: Int,
    val conflictsWithKnownCves: Int,
    val conflictsWithoutKnownCves: Int,
    val totalVulnerabilities: Int,
    val criticalVulnerabilitiesInConflicts: Int,
    val highVulnerabilitiesInConflicts: Int,
    val totalDuplicateClassesUsed: Int,
    val affectedSourceFiles: Int
)
