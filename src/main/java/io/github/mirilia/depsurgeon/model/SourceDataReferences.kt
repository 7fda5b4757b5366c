package io.github.mirilia.depsurgeon.model

/**
 * Absolute paths of the files the report was built from; the OWASP report and SBOM may be absent.
 */
data class SourceDataReferences(
    val duplicateClassAnalysis: String,
    val owaspReport: String?,
    val sbom: String?
)
