package io.github.mirilia.depsurgeon.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.io.FileOutputStream

/**
 * Task to generate file-level analysis prompt for a specific source file.
 *
 * This task:
 * 1. Reads the focused report for a conflict
 * 2. Calls build_file_analysis_prompt.py with the specified conflict ID and source file
 * 3. Writes a prompt for migration planning to the output file
 * 4. Can be shared with Claude, ChatGPT, Gemini, etc.
 */
abstract class FileAnalysisPromptTask : DefaultTask() {
    /**
     * Internal and handed to inputs.files in init, so a changed report makes the task run again
     * while its existence is still checked by hand at execution time.
     */
    @get:Internal
    abstract val focusedReport: RegularFileProperty

    @get:Input
    abstract val conflictId: Property<Int>

    @get:Input
    abstract val sourceFile: Property<String>

    /**
     * Even when set, the file is passed to the script only if it exists at execution time.
     */
    @get:InputFiles
    @get:Optional
    abstract val trackBAnalysis: RegularFileProperty

    @get:Internal
    abstract val projectRoot: Property<File>

    @get:OutputFile
    abstract val promptOutput: RegularFileProperty

    init {
        description = "Generate file-level usage analysis prompt for a specific source file"
        group = "DepSurgeon"
        inputs.files(focusedReport)
    }

    @TaskAction
    fun generatePrompt() {
        val reportFile = focusedReport.asFile.get()
        val outputFile = promptOutput.asFile.get()
        val conflictIdValue = conflictId.get()
        val sourceFileValue = sourceFile.get()
        val projectRootValue = projectRoot.get()

        // Fails the build, unlike the duplicate-class task, which only warns.
        if (!reportFile.exists()) {
            throw GradleException(
                "Focused report not found at: ${reportFile.absolutePath}. " +
                "Run depSurgeonAnalyze first."
            )
        }

        logger.lifecycle("Generating file-level analysis prompt...")
        logger.lifecycle("  Conflict ID: $conflictIdValue")
        logger.lifecycle("  Source file: $sourceFileValue")
        logger.lifecycle("  Project root: ${projectRootValue.absolutePath}")

        // Use Python script to generate the prompt
        val pythonScript = findPythonScript()

        // Kept mutable because the optional Track B arguments are appended below.
        val command = mutableListOf(
            "python3",
            pythonScript.absolutePath,
            "--report", reportFile.absolutePath,
            "--conflict-id", conflictIdValue.toString(),
            "--source-file", sourceFileValue,
            "--project-root", projectRootValue.absolutePath,
            "--output", outputFile.absolutePath
        )

        // Add Track B analysis if available
        if (trackBAnalysis.isPresent) {
            val trackBFile = trackBAnalysis.asFile.get()
            if (trackBFile.exists()) {
                command.add("--track-b-analysis")
                command.add(trackBFile.absolutePath)
            }
        }

        // Run the Python script
        val processBuilder = ProcessBuilder(command).apply {
            // The script runs from the project directory, so any relative paths it resolves are
            // against that directory.
            directory(project.projectDir)
            redirectErrorStream(true)
        }

        val process = processBuilder.start()
        // Stderr is merged into this stream. It is read fully before waitFor so the process cannot
        // stall on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()

        // Output is logged before throwing so the script's own error text appears alongside the
        // failure.
        if (exitCode != 0) {
            logger.error("Python script output:\n$output")
            throw GradleException("Failed to generate file analysis prompt. Exit code: $exitCode")
        }

        logger.lifecycle(output)
        logger.lifecycle("✓ File-level analysis prompt written to: ${outputFile.absolutePath}")
        logger.lifecycle("")
        logger.lifecycle("Next steps:")
        logger.lifecycle("  1. Open the prompt: cat ${outputFile.absolutePath}")
        logger.lifecycle("  2. Copy and paste it into Claude, ChatGPT, or Gemini")
        logger.lifecycle("  3. Review the file-level migration analysis")
    }

    /**
     * A copy under the root project's source tree takes precedence over the resource bundled in
     * the plugin jar.
     */
    private fun findPythonScript(): File {
        // Try to find the script in the plugin resources
        val sourceScript = File(
            project.rootProject.projectDir,
            "plugin/src/main/resources/scripts/build_file_analysis_prompt.py"
        )

        if (sourceScript.exists()) {
            return sourceScript
        }

        // Fallback: try to extract from classpath
        val tempScript = File.createTempFile("build_file_analysis_prompt", ".py")
        // The extracted copy is removed when the JVM exits, so each fallback run writes a fresh
        // temp file.
        tempScript.deleteOnExit()

        val scriptResource = javaClass.getResourceAsStream("/scripts/build_file_analysis_prompt.py")
            ?: throw GradleException("Cannot find build_file_analysis_prompt.py in plugin resources")

        // Both streams are closed by use, even if the copy throws.
        scriptResource.use { input ->
            FileOutputStream(tempScript).use { output ->
                input.copyTo(output)
            }
        }

        return tempScript
    }
}
