package io.github.mirilia.depsurgeon.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Reports completion of the Track A analysis tools.
 */
abstract class AnalyzeTask : DefaultTask() {
    @TaskAction
    fun analyze() {
        // The task does no work of its own; it only logs.
        logger.lifecycle("DepSurgeon: All Track A analysis tools completed successfully.")
    }
}
