package io.github.mirilia.depsurgeon.tasks

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Generates the Track B AI analysis prompt from the Track A focused report.
 *
 * This task:
 * 1. Invokes the build_track_b_prompt.py helper script with the focused report
 * 2. Writes the generated prompt to the configured output file
 */
abstract class TrackBPromptTask : DefaultTask() {

    init {
        description = "Generate Track B AI analysis prompt from Track A focused report"
        group = "DepSurgeon"

        // Default to 5 usage locations per node
        maxUsageLocations.convention(5)
        // The report still counts as an input, without a check that it exists.
        inputs.files(focusedReport)
    }

    /**
     * Track A focused report JSON file.
     */
    @get:Internal
    abstract val focusedReport: RegularFileProperty

    /**
     * Optional pinned dependencies file.
     */
    @get:Optional
    @get:InputFiles
    abstract val pinnedDependencies: RegularFileProperty

    /**
     * Pinned libraries from the depsurgeon extension.
     */
    @get:Input
    abstract val pinnedLibraries: ListProperty<String>

    /**
     * Maximum number of usage locations to include per node.
     * Default: 5
     */
    @get:Input
    @get:Optional
    abstract val maxUsageLocations: Property<Int>

    /**
     * Output file for the generated Track B prompt.
     */
    @get:OutputFile
    abstract val promptOutput: RegularFileProperty

    @TaskAction
    fun generatePrompt() {
        // Because focusedReport is @Internal and only handed to inputs.files, Gradle skips its file
        // checks. A missing report can then reach the skip below instead of failing input
        // validation, while a report written later makes the task run again.
        val reportFile = focusedReport.asFile.get()
        val outputFile = promptOutput.asFile.get()

        // Skip gracefully if Track A report doesn't exist
        if (!reportFile.exists()) {
            logger.lifecycle("No Track A focused report found - this module has no JVM dependencies or duplicate class conflicts")
            logger.lifecycle("Skipping Track B prompt generation (nothing to analyze)")
            return
        }

        // Resolve script path (handles both source and JAR deployments)
        val scriptPath = findPythonScript("build_track_b_prompt.py")
        // Make sure the schema file is available next to the script, and the validator beside it
        findPythonScript("track_b_schema.json")
        val validatorPath = findPythonScript("validate_track_b_output.py")

        // Build command
        val command = mutableListOf(
            "python3",
            scriptPath.absolutePath,
            "--report", reportFile.absolutePath,
            "--output", outputFile.absolutePath,
            "--max-locations", maxUsageLocations.get().toString()
        )

        // Add pinned-deps if it exists
        if (pinnedDependencies.isPresent && pinnedDependencies.asFile.get().exists()) {
            // Pinned dependencies are passed only when set and present on disk. Otherwise the flag
            // is left out.
            command.addAll(listOf("--pinned", pinnedDependencies.asFile.get().absolutePath))
        }

        if (pinnedLibraries.get().isNotEmpty()) {
            command.addAll(listOf("--pinned-libraries", pinnedLibraries.get().joinToString(",")))
        }

        logger.lifecycle("Generating Track B prompt from: ${reportFile.name}")

        // The script runs with the report's folder as its working directory. Error output is
        // merged into standard output.
        val process = ProcessBuilder(command)
            .directory(reportFile.parentFile) // Run from report directory
            .redirectErrorStream(true)
            .start()

        // All output is read before waitFor. This stops the child from blocking on a full pipe,
        // and the merged stream means one reader covers both outputs.
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()

        // A nonzero exit fails the build. The message gives the full command and the combined
        // output so the run can be repeated by hand.
        if (exitCode != 0) {
            throw GradleException(
                "Track B prompt generation failed with exit code $exitCode\n" +
                "Command: ${command.joinToString(" ")}\n" +
                "Output:\n$output"
            )
        }

        if (output.isNotBlank()) {
            logger.lifecycle(output)
        }

        logger.lifecycle("Track B prompt written to: ${outputFile.relativeTo(project.projectDir)}")
        logger.lifecycle("")
        logger.lifecycle("Next steps:")
        logger.lifecycle("  1. Review the prompt: ${outputFile.relativeTo(project.projectDir)}")
        logger.lifecycle("  2. Feed it to your LLM (Claude Code, Gemini CLI, ChatGPT, etc.)")
        logger.lifecycle("  3. Save the LLM's JSON output as track-b-analysis.json")
        logger.lifecycle("  4. Validate with: python3 ${validatorPath.absolutePath} --input track-b-analysis.json")
    }

    /**
     * Find Python helper script, extracting from JAR if necessary.
     *
     * Handles two scenarios:
     * 1. Development/source builds: Script is in plugin/src/main/resources/scripts/
     * 2. Plugin JAR deployments: Script is extracted from JAR to build/depsurgeon-cache/scripts/
     */
    private fun findPythonScript(scriptName: String): File {
        // First, try source location (development builds)
        val sourceScript = project.rootProject.file("plugin/src/main/resources/scripts/$scriptName")
        // A source checkout under the root project wins over the packaged resource, so edits to
        // the script apply at once.
        if (sourceScript.exists()) {
            logger.debug("Using source script: ${sourceScript.absolutePath}")
            return sourceScript
        }

        // Second, try extracting from JAR (production deployments)
        val resourcePath = "/scripts/$scriptName"
        val resourceStream = javaClass.getResourceAsStream(resourcePath)

        // A missing resource means neither location holds the script, so the task cannot go on.
        if (resourceStream == null) {
            throw GradleException(
                "Python script not found in plugin resources: $scriptName\n" +
                "Expected resource path: $resourcePath\n" +
                "This indicates the plugin was not built correctly or resources were not packaged."
            )
        }

        // Extract to build directory cache
        val cacheDir = project.rootProject.layout.buildDirectory.dir("depsurgeon-cache/scripts").get().asFile
        cacheDir.mkdirs()
        val extractedScript = cacheDir.resolve(scriptName)

        // The script is only extracted when no copy exists yet. Later runs reuse the cached file
        // under the root build folder.
        if (!extractedScript.exists()) {
            logger.debug("Extracting script from plugin JAR to: ${extractedScript.absolutePath}")
            resourceStream.use { input ->
                extractedScript.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            extractedScript.setExecutable(true) // Make executable
        } else {
            resourceStream.close()
            logger.debug("Using cached script: ${extractedScript.absolutePath}")
        }

        return extractedScript
    }
}
