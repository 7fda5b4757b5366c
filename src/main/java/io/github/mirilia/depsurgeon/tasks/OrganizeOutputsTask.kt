/*
 * Moves the outputs of other dependency tools from build/reports into one supporting-data
 * directory and then deletes the originals. The init block sets default locations and registers
 * the upstream report paths as inputs. organize copies each source it finds through the recursive
 * copyDirectoryContents helper and records it for cleanup. Deletion runs only after all copying is
 * done, so an IOException from Files.copy stops the action before anything is removed.
 */
package io.github.mirilia.depsurgeon.tasks

import java.io.File
import java.io.FileFilter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Organizes DepSurgeon outputs to make the reports directory clean and clear.
 *
 * This task:
 * 1. Copies supporting tool outputs to the supporting-data/ subdirectory
 * 2. Deletes the original directories/files
 *
 * Resulting structure:
 * ```
 * reports/depsurgeon/
 * ├── depsurgeon-focused-report.json         ← MAIN OUTPUT
 * ├── duplicate-classes/                      ← Supplementary
 * └── supporting-data/                        ← Supporting tools
 *     ├── dependency-analysis/
 *     ├── sbom/
 *     └── security/
 * ```
 */
abstract class OrganizeOutputsTask : DefaultTask() {

    /**
     * Conventions apply only when the build script sets no value for these properties.
     */
    init {
        buildDirectory.convention(project.layout.buildDirectory)
        outputDir.convention(project.layout.buildDirectory.dir("reports/depsurgeon/supporting-data"))
        // The upstream outputs moved below count as inputs, so regenerated ones are moved again.
        inputs.files(
            buildDirectory.dir("reports/dependency-analysis"),
            buildDirectory.dir("reports/cyclonedx"),
            buildDirectory.dir("reports/cyclonedx-direct"),
            buildDirectory.file("reports/dependency-check-report.json"),
        )
    }

    /**
     * The build directory.
     */
    @get:Internal
    abstract val buildDirectory: DirectoryProperty

    /**
     * Output directory for supporting data after organization.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @TaskAction
    fun organize() {
        val buildDir = buildDirectory.get().asFile
        val reportsDir = File(buildDir, "reports")
        val supportingDataDir = outputDir.get().asFile

        // Create supporting-data subdirectories
        val depAnalysisTarget = File(supportingDataDir, "dependency-analysis")
        val sbomTarget = File(supportingDataDir, "sbom")
        val securityTarget = File(supportingDataDir, "security")

        // Created up front, so the three subdirectories appear even when no upstream output
        // exists.
        depAnalysisTarget.mkdirs()
        sbomTarget.mkdirs()
        securityTarget.mkdirs()

        // Sources are queued here rather than deleted at once, so a failed copy leaves every
        // original in place.
        val filesToCleanup = mutableListOf<File>()

        // 1. Move dependency-analysis outputs
        val depAnalysisSource = File(reportsDir, "dependency-analysis")
        if (depAnalysisSource.exists()) {
            copyDirectoryContents(depAnalysisSource, depAnalysisTarget)
            filesToCleanup.add(depAnalysisSource)
            logger.lifecycle("DepSurgeon: Organized dependency-analysis outputs → supporting-data/dependency-analysis/")
        }

        // 2. Move CycloneDX SBOM outputs
        val cyclonedxSources = listOf(
            File(reportsDir, "cyclonedx"),
            File(reportsDir, "cyclonedx-direct")
        )
        for (source in cyclonedxSources) {
            if (source.exists()) {
                // Both CycloneDX directories merge into the same sbom folder, so a file name
                // present in both ends up as the cyclonedx-direct copy, because REPLACE_EXISTING
                // overwrites.
                copyDirectoryContents(source, sbomTarget)
                filesToCleanup.add(source)
                logger.lifecycle("DepSurgeon: Organized ${source.name} outputs → supporting-data/sbom/")
            }
        }

        // 3. Move OWASP security scan outputs
        val owaspFiles = reportsDir.listFiles(FileFilter { file ->
            file.name.startsWith("dependency-check-") || file.name == "problems"
        })
        // listFiles returns null when reports is missing or is not a directory, and the safe call
        // then skips this step. A match is, for example, dependency-check-report.json by prefix,
        // or a directory named exactly problems.
        owaspFiles?.forEach { file ->
            val target = File(securityTarget, file.name)
            if (file.isDirectory) {
                copyDirectoryContents(file, target)
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            filesToCleanup.add(file)
        }
        // isNullOrEmpty covers both the null array and an empty match.
        if (!owaspFiles.isNullOrEmpty()) {
            logger.lifecycle("DepSurgeon: Organized OWASP outputs → supporting-data/security/")
        }

        // 4. Clean up original directories
        var cleanedCount = 0
        for (file in filesToCleanup) {
            // deleteRecursively returns false if any part could not be removed, which may leave a
            // partly deleted entry behind.
            if (file.exists()) {
                if (file.deleteRecursively()) {
                    cleanedCount++
                } else {
                    logger.warn("DepSurgeon: Could not delete ${file.name}")
                }
            }
        }
        // Counts deleted top-level entries, so dependency-analysis plus cyclonedx gives 2.
        if (cleanedCount > 0) {
            logger.lifecycle("DepSurgeon: Cleaned up $cleanedCount original output directories/files")
        }

        logger.lifecycle("")
        logger.lifecycle("=== DepSurgeon Output Organization ===")
        logger.lifecycle("  Main report: build/reports/depsurgeon/depsurgeon-focused-report.json")
        logger.lifecycle("  Duplicate analysis: build/reports/depsurgeon/duplicate-classes/")
        logger.lifecycle("  Supporting data: build/reports/depsurgeon/supporting-data/")
        logger.lifecycle("========================================")
    }

    /**
     * Copy all contents of source directory to target directory.
     */
    private fun copyDirectoryContents(source: File, target: File) {
        // Copies merge into the target. Files already there with other names stay, while
        // same-named files are overwritten.
        if (!source.exists()) return

        target.mkdirs()

        // A null listing, such as from an I/O error, copies nothing and raises no error.
        source.listFiles()?.forEach { file ->
            val targetFile = File(target, file.name)
            if (file.isDirectory) {
                copyDirectoryContents(file, targetFile)
            } else {
                Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
