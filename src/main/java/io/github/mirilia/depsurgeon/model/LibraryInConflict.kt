/*
 * Holds one library's data within a duplicate class conflict: class usage and duplicate counts,
 * vulnerabilities, and nullable purl and component info, all set by the caller.
 */
package io.github.mirilia.depsurgeon.model

data class LibraryInConflict(
    val coordinates: String,
    val purl: String?,

    // Class usage stats
    val totalClasses: Int,
    val usedClasses: Int,
    val usedPercentage: Double,

    // Conflict details
    val duplicateClasses: Int,
    val duplicateUsed: Int,
    val uniqueUsed: Int,

    // Vulnerabilities
    val vulnerabilities: List<Vulnerability>,

    // Component metadata
    val componentInfo: ComponentInfo?
)
