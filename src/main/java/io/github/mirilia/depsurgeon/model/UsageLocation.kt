package io.github.mirilia.depsurgeon.model

/**
 * A project class that uses a library class; sourceFile and methods may be null.
 */
data class UsageLocation(
    val projectClass: String,
    val sourceFile: String?,
    val usageType: String,
    val methods: List<MethodAccess>?
)
