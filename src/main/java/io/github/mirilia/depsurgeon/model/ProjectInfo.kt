/*
 * Identifies a project by name, group, version and Gradle version.
 */
package io.github.mirilia.depsurgeon.model

data class ProjectInfo(
    val name: String,
    val group: String,
    val version: String,
    val gradleVersion: String
)
