package io.github.mirilia.depsurgeon.model

/**
 * Versions of DepSurgeon and the upstream tools; an unknown upstream version is null.
 */
data class ToolVersions(
    val depsurgeon: String,
    val dependencyAnalysis: String?,
    val owaspDependencyCheck: String?,
    val cyclonedx: String?
)
