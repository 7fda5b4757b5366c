/*
 * Stamps a report with generation time, project and tool versions.
 */
package io.github.mirilia.depsurgeon.model

data class ReportMetadata(
    val reportVersion: String = "2.0.0",
    val generatedAt: String,
    val projectInfo: ProjectInfo,
    val toolVersions: ToolVersions
)
