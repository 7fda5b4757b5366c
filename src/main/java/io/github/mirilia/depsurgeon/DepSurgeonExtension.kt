package io.github.mirilia.depsurgeon

import javax.inject.Inject

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty

/**
 * Plugin extension for configuring DepSurgeon
 */
abstract class DepSurgeonExtension @Inject constructor(objects: ObjectFactory) {
    /** Output directory for generated reports */
    val outputDir: DirectoryProperty = objects.directoryProperty()

    /**
     * Libraries intentionally pinned to multiple versions (empty by default).
     *
     * Example: listOf("androidx.compose.ui:ui-lint", "org.jetbrains.kotlin:kotlin-gradle-plugin")
     */
    val pinnedDependencies: ListProperty<String> = objects.listProperty(String::class.java)

    init {
        // Defaulting to an empty list means get() returns empty when the build script never sets
        // pinnedDependencies, instead of failing on a missing value.
        pinnedDependencies.convention(emptyList())
    }
}
