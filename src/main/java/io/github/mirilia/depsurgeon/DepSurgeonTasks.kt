package io.github.mirilia.depsurgeon

import io.github.mirilia.depsurgeon.tasks.AggregateReportTask
import io.github.mirilia.depsurgeon.tasks.AnalyzeTask
import io.github.mirilia.depsurgeon.tasks.OrganizeOutputsTask
import io.github.mirilia.depsurgeon.tasks.TrackBPromptTask

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskProvider

/**
 * Container for task references
 */
data class DepSurgeonTasks(
    val duplicateTask: TaskProvider<out DefaultTask>,
    val organizeTask: TaskProvider<OrganizeOutputsTask>,
    val reportTask: TaskProvider<AggregateReportTask>,
    val analyzeTask: TaskProvider<AnalyzeTask>,
    val trackBPromptTask: TaskProvider<TrackBPromptTask>
)
