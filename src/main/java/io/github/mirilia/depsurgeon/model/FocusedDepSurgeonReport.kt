package io.github.mirilia.depsurgeon.model

/**
 * Focused report on duplicate class conflicts,
 * split into conflicts with and without vulnerabilities.
 */
data class FocusedDepSurgeonReport(
    val metadata: ReportMetadata,
    val overview: ReportOverview,

    /** Conflicts with vulnerabilities */
    val conflictsWithVulnerabilities: List<DuplicateClassConflict>,

    /** Conflicts without vulnerabilities */
    val conflictsWithoutVulnerabilities: List<DuplicateClassConflict>,

    /** Source data references */
    val sourceData: SourceDataReferences
)
