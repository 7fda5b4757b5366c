/*
 * Aggregates duplicate-class analysis across submodules by checking each submodule build directory
 * for dependency-analysis intermediates, then running a bundled Python script once with all of
 * those build directories. The script is copied out of the plugin resources into this project's
 * build directory and run with python3, with the report directory as its working directory. Its
 * merged output is logged; a non-zero exit fails the build, while finding no intermediates at all
 * only warns.
 */
package io.github.mirilia.depsurgeon.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.io.FileOutputStream

abstract class MultiModuleDuplicateClassAnalysisTask : DefaultTask() {

    init {
        group = "depsurgeon"
        description = "Analyze duplicate classes across all submodules (multi-module aggregation)"
        outputDir.convention(buildDir.dir("reports/depsurgeon/duplicate-classes"))
        // Declared lazily through map, so each submodule's intermediates directory counts as an
        // input and a change to any of them makes the task rerun.
        inputs.files(subprojectBuildDirs.map { dirs -> dirs.map { it.resolve("reports/dependency-analysis/main/intermediates") } })
    }

    /**
     * The root build directory. Internal, like the single-module task's: whole build directories
     * hold other tasks' outputs, which Gradle refuses as undeclared inputs.
     */
    @get:Internal
    abstract val buildDir: DirectoryProperty

    /**
     * All submodule build directories to aggregate; their dependency-analysis intermediates are
     * the inputs.
     */
    @get:Internal
    abstract val subprojectBuildDirs: ListProperty<File>

    /**
     * Defaults to reports/depsurgeon/duplicate-classes under buildDir.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @TaskAction
    fun analyze() {
        val reportDir = outputDir.get().asFile

        // Ensure output directory exists
        reportDir.mkdirs()

        // Collect all dependency-analysis intermediates from all subprojects
        val allIntermediateDirs = subprojectBuildDirs.get()
            .map { buildDir -> buildDir.resolve("reports/dependency-analysis/main/intermediates") }
            .filter { it.exists() }

        // Returns without failing; the report directory has already been created, so it can stay
        // empty.
        if (allIntermediateDirs.isEmpty()) {
            logger.warn("DepSurgeon: No dependency-analysis intermediates found in any submodule")
            logger.warn("DepSurgeon: Ensure 'buildHealth' task has completed before running this task")
            return
        }

        logger.lifecycle("DepSurgeon: Found intermediates in ${allIntermediateDirs.size} submodules")
        // Walks five parents up from the intermediates directory, so
        // /repo/app/build/reports/dependency-analysis/main/intermediates logs "app".
        allIntermediateDirs.forEachIndexed { index, dir ->
            // intermediates -> main -> dependency-analysis -> reports -> build dir -> module dir
            val moduleName = dir.parentFile?.parentFile?.parentFile?.parentFile?.parentFile?.name
            logger.lifecycle("DepSurgeon:   [$index] Module: $moduleName")
        }

        // Extract Python script to a temp location
        val pythonScript = extractPythonScript()

        // Build the command to run the Python script with multiple build directories
        val buildDirPaths = subprojectBuildDirs.get().joinToString(",") { it.absolutePath }
        // All submodule build directories are passed, including those without intermediates,
        // comma-joined as in "/a/build,/b/build".
        val pythonCommand = listOf(
            "python3",
            pythonScript.absolutePath,
            "--build-dirs", buildDirPaths,
            "--output-dir", reportDir.absolutePath,
            "--multi-module"
        )

        logger.lifecycle("DepSurgeon: Running multi-module duplicate class analysis...")
        logger.lifecycle("DepSurgeon: Analyzing ${subprojectBuildDirs.get().size} submodules")

        // Execute the Python script
        val processBuilder = ProcessBuilder(pythonCommand)
        processBuilder.directory(reportDir)
        // Merging stderr into stdout lets one readText drain everything; reading it before waitFor
        // keeps a full pipe from blocking the child.
        processBuilder.redirectErrorStream(true)

        val process = processBuilder.start()
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()

        if (exitCode == 0) {
            logger.lifecycle("DepSurgeon: ✓ Multi-module analysis complete")
            logger.lifecycle(output)

            // Print helpful info
            val jsonFile = File(reportDir, "duplicate-class-usage-stats.json")
            if (jsonFile.exists()) {
                logger.lifecycle("DepSurgeon:   → Report: ${jsonFile.absolutePath}")
            }
        } else {
            logger.error("DepSurgeon: ✗ Multi-module analysis failed (exit code: $exitCode)")
            logger.error(output)
            // Unlike the single-module task, which only logs a failure, this stops the build.
            throw RuntimeException("Python script failed with exit code $exitCode")
        }
    }

    private fun extractPythonScript(): File {
        val resourcesPath = "/scripts/analyze_duplicate_classes.py"
        val scriptResource = javaClass.getResourceAsStream(resourcesPath)
            ?: throw IllegalStateException("Could not find Python script in resources")

        // Uses a fixed path under this project's build directory instead of a temp file, so each
        // run overwrites the same copy.
        val scriptFile = File(project.layout.buildDirectory.get().asFile, "tmp/depsurgeon/analyze_duplicate_classes.py")
        scriptFile.parentFile.mkdirs()

        scriptResource.use { input ->
            FileOutputStream(scriptFile).use { output ->
                input.copyTo(output)
            }
        }

        // The script is started through python3, so the executable bit is not what lets it run.
        scriptFile.setExecutable(true)
        return scriptFile
    }
}
