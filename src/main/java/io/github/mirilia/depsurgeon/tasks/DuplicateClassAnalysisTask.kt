package io.github.mirilia.depsurgeon.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import java.io.File

/**
 * Task that runs duplicate class analysis and generates usage stats.
 * Invokes analyze_duplicate_classes.py from plugin resources and writes
 * duplicate-class-usage-stats.json, .md, and .html to the output directory.
 *
 * This task should run after buildHealth has generated dependency analysis reports.
 *
 * Reports are generated to: build/reports/depsurgeon/duplicate-classes/
 */
abstract class DuplicateClassAnalysisTask : DefaultTask() {

    /**
     * Internal: the whole directory holds other tasks' outputs. Only the dependency-analysis
     * intermediates read from it are inputs.
     */
    @get:Internal
    abstract val buildDirectory: DirectoryProperty

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    init {
        buildDirectory.convention(project.layout.buildDirectory)
        inputs.files(buildDirectory.dir("reports/dependency-analysis/main/intermediates"))
        outputDir.convention(
            project.layout.buildDirectory.dir("reports/depsurgeon/duplicate-classes")
        )
    }

    @TaskAction
    fun analyze() {
        val buildDir = buildDirectory.get().asFile
        val outputDirectory = outputDir.get().asFile

        // Check if dependency-analysis reports exist
        val dependencyAnalysisDir = File(buildDir, "reports/dependency-analysis/main/intermediates")
        // Missing intermediates only log a warning and return, so the task still succeeds with no
        // reports written.
        if (!dependencyAnalysisDir.exists()) {
            logger.warn("DepSurgeon: No dependency-analysis intermediates found at ${dependencyAnalysisDir.absolutePath}")
            logger.warn("DepSurgeon: Run 'buildHealth' task first to generate required data")
            return
        }

        // Create output directory
        outputDirectory.mkdirs()

        // Find the Python script in resources
        val scriptResource = javaClass.getResourceAsStream("/scripts/analyze_duplicate_classes.py")
            ?: run {
                logger.error("DepSurgeon: Could not find analyze_duplicate_classes.py in plugin resources")
                // A missing bundled script is logged as an error, but the task returns normally
                // instead of failing the build.
                return
            }

        // Extract script to temp location
        val scriptFile = File.createTempFile("analyze_duplicate_classes", ".py")
        scriptFile.deleteOnExit()
        scriptFile.writeBytes(scriptResource.use { it.readBytes() })

        // Run analysis with --build-dir pointing to the build directory
        val processBuilder = ProcessBuilder(
            "python3",
            scriptFile.absolutePath,
            "--build-dir", buildDir.absolutePath
        )
        // The script gets only --build-dir, no output path. The report files checked below are
        // looked up in this working directory.
        processBuilder.directory(outputDirectory)
        processBuilder.redirectErrorStream(true)

        logger.lifecycle("DepSurgeon: Running duplicate class analysis...")

        val process = processBuilder.start()
        // Reading all output before waitFor drains the pipe, so the child cannot block on a full
        // output buffer.
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()

        if (exitCode == 0) {
            logger.lifecycle("DepSurgeon: Duplicate class analysis complete")
            logger.lifecycle(output)

            val jsonFile = File(outputDirectory, "duplicate-class-usage-stats.json")
            val mdFile = File(outputDirectory, "duplicate-class-usage-stats.md")
            val htmlFile = File(outputDirectory, "duplicate-class-usage-stats.html")

            if (jsonFile.exists()) {
                logger.lifecycle("DepSurgeon: JSON report: ${jsonFile.absolutePath}")
            }
            if (mdFile.exists()) {
                logger.lifecycle("DepSurgeon: Markdown report: ${mdFile.absolutePath}")
            }
            if (htmlFile.exists()) {
                logger.lifecycle("DepSurgeon: HTML report: ${htmlFile.absolutePath}")
            }
        } else {
            // A non-zero exit is only logged. Unlike the multi-module task, this does not fail the
            // build.
            logger.error("DepSurgeon: Duplicate class analysis failed (exit code: $exitCode)")
            logger.error(output)
        }
    }
}
