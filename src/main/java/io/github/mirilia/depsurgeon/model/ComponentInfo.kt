/*
 * Immutable component record: name, version and description may be null, but purl may not.
 */
package io.github.mirilia.depsurgeon.model

data class ComponentInfo(
    val name: String?,
    val version: String?,
    val description: String?,
    val licenses: List<String>,
    val purl: String
)
