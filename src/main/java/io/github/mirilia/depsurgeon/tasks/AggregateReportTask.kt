/*
 * Builds a single focused dependency report by combining a duplicate-class usage analysis, any
 * OWASP Dependency-Check JSON reports found in this build and every subproject build directory,
 * and the first CycloneDX SBOM that exists. The init block sets default directories and project
 * metadata, and registers the same candidate files as task inputs. At run time, if the
 * duplicate-class stats are missing, the task logs warnings and returns without writing anything.
 * Otherwise, every OWASP report found is merged into one file, keyed by Maven coordinates taken
 * from each dependency's first package PURL, before FocusedReportAggregator turns the pieces into
 * pretty-printed JSON and the overview counts are logged.
 */
package io.github.mirilia.depsurgeon.tasks

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.github.mirilia.depsurgeon.aggregator.FocusedReportAggregator
import io.github.mirilia.depsurgeon.model.ProjectInfo
import io.github.mirilia.depsurgeon.model.ToolVersions
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Aggregates all analysis reports into the focused DepSurgeon report.
 */
abstract class AggregateReportTask : DefaultTask() {

    /**
     * Conventions are only defaults, so a build script can still set any of these properties
     * before the task runs.
     */
    init {
        outputDir.convention(project.layout.buildDirectory.dir("reports/depsurgeon"))
        buildDirectory.convention(project.layout.buildDirectory)
        projectName.convention(project.name)
        projectGroup.convention(project.group.toString())
        projectVersion.convention(project.version.toString())
        gradleVersion.convention(project.gradle.gradleVersion)
        // The reports read below count as inputs, so regenerated findings make the task run again.
        inputs.files(project.provider {
            // This lambda runs lazily when Gradle resolves inputs, so it sees any outputDir or
            // buildDirectory override made after construction.
            val dir = outputDir.get().asFile
            val build = buildDirectory.get().asFile
            // Subprojects come from the root project, so the list covers all subprojects whichever
            // project owns the task. Paths that do not exist are still listed; Gradle treats them
            // as absent inputs.
            val subBuilds = project.rootProject.subprojects.map { it.layout.buildDirectory.get().asFile }
            listOf(
                File(dir, "duplicate-classes/duplicate-class-usage-stats.json"),
                File(dir, "supporting-data/security/dependency-check-report.json"),
                File(build, "reports/dependency-check-report.json"),
                File(dir, "supporting-data/sbom/bom.json"),
                File(build, "reports/cyclonedx/bom.json"),
                File(build, "reports/cyclonedx-direct/bom.json"),
            ) + subBuilds.flatMap {
                listOf(
                    File(it, "reports/depsurgeon/supporting-data/security/dependency-check-report.json"),
                    File(it, "reports/dependency-check-report.json"),
                )
            }
        })
    }
    
    /**
     * The reports read from this directory are also inputs. The focused report and the merged CVE
     * file are both written under it.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Internal: the whole directory holds other tasks' outputs; only the reports read from it are
     * inputs.
     */
    @get:Internal
    abstract val buildDirectory: DirectoryProperty

    /**
     * Marked as inputs, so changing the project name, group, version or Gradle version makes the
     * task out of date.
     */
    @get:Input
    abstract val projectName: Property<String>

    @get:Input
    abstract val projectGroup: Property<String>

    @get:Input
    abstract val projectVersion: Property<String>

    @get:Input
    abstract val gradleVersion: Property<String>

    @TaskAction
    fun aggregate() {
        val buildDir = buildDirectory.get().asFile
        val depSurgeonDir = outputDir.get().asFile

        // Input reports
        val duplicateClassReport = File(depSurgeonDir, "duplicate-classes/duplicate-class-usage-stats.json")

        // Look for multiple OWASP report files
        logger.lifecycle("DepSurgeon: Searching for OWASP CVE reports...")
        
        // Order matters: the merge takes scanInfo and projectInfo from the earliest readable file,
        // and lists dependencies in order of first appearance.
        val owaspReports = mutableListOf<File>()
        
        // Location 1: Root project secondary location
        val rootSecondary = File(depSurgeonDir, "supporting-data/security/dependency-check-report.json")
        // Zero-byte files are skipped, so an empty report left by an interrupted scan never
        // reaches the JSON parser.
        if (rootSecondary.exists() && rootSecondary.length() > 0) {
            owaspReports.add(rootSecondary)
            logger.lifecycle("  ✓ Root: ${rootSecondary.absolutePath} (${rootSecondary.length()} bytes)")
        }
        
        // Location 2: Root project default location
        val rootDefault = File(buildDir, "reports/dependency-check-report.json")
        if (rootDefault.exists() && rootDefault.length() > 0) {
            owaspReports.add(rootDefault)
            logger.lifecycle("  ✓ Root: ${rootDefault.absolutePath} (${rootDefault.length()} bytes)")
        }
        
        // Location 3-N: Subprojects
        project.rootProject.subprojects.forEach { subproject ->
            val subBuildDir = subproject.layout.buildDirectory.get().asFile
            
            // Subproject secondary location
            val subSecondary = File(subBuildDir, "reports/depsurgeon/supporting-data/security/dependency-check-report.json")
            // Same two file names as the root checks, but under each subproject's own build
            // directory.
            if (subSecondary.exists() && subSecondary.length() > 0) {
                owaspReports.add(subSecondary)
                logger.lifecycle("  ✓ ${subproject.name}: ${subSecondary.absolutePath} (${subSecondary.length()} bytes)")
            }
            
            // Subproject default location
            val subDefault = File(subBuildDir, "reports/dependency-check-report.json")
            if (subDefault.exists() && subDefault.length() > 0) {
                owaspReports.add(subDefault)
                logger.lifecycle("  ✓ ${subproject.name}: ${subDefault.absolutePath} (${subDefault.length()} bytes)")
            }
        }
        
        // A missing CVE report is not fatal; the report is still built, without OWASP data.
        if (owaspReports.isEmpty()) {
            logger.warn("DepSurgeon: No OWASP Dependency-Check reports found. CVE enrichment skipped.")
            logger.warn("  Run './gradlew dependencyCheckAnalyze' to generate CVE data.")
        } else {
            logger.lifecycle("DepSurgeon: ✓ Found ${owaspReports.size} OWASP report(s) for CVE enrichment")
        }

        // Check multiple possible SBOM locations, first existing one wins
        val cycloneDxSecondary = File(depSurgeonDir, "supporting-data/sbom/bom.json")
        val cycloneDxPrimary = File(buildDir, "reports/cyclonedx/bom.json")
        val cycloneDxAlternative = File(buildDir, "reports/cyclonedx-direct/bom.json")

        // Only existence is checked here, not size. For example, if the secondary file is absent
        // but both the cyclonedx and cyclonedx-direct files exist, the cyclonedx one is used.
        val sbomReport =
            when {
                cycloneDxSecondary.exists() -> cycloneDxSecondary
                cycloneDxPrimary.exists() -> cycloneDxPrimary
                cycloneDxAlternative.exists() -> cycloneDxAlternative
                else -> null
            }

        // Check for duplicate class analysis (critical)
        if (!duplicateClassReport.exists()) {
            // This check runs after the OWASP search and SBOM choice, so their log lines still
            // appear. Returning, rather than throwing, lets the task finish without failing the
            // build and without producing a report.
            logger.warn("DepSurgeon: Duplicate class analysis not found at ${duplicateClassReport.absolutePath}")
            logger.warn("Run './gradlew depSurgeonDuplicates' first to generate the analysis.")
            return
        }

        // Project info
        val projectInfo =
            ProjectInfo(
                name = projectName.get(),
                group = projectGroup.get(),
                version = projectVersion.get(),
                gradleVersion = gradleVersion.get(),
            )

        // Tool versions
        val toolVersions =
            ToolVersions(
                depsurgeon = "0.1.0",
                dependencyAnalysis = extractToolVersion("dependency-analysis"),
                owaspDependencyCheck = extractToolVersion("owasp"),
                cyclonedx = extractToolVersion("cyclonedx"),
            )

        
        // Merge multiple OWASP reports into one if needed
        val mergedOwaspReport = if (owaspReports.isNotEmpty()) {
            // Merging runs even for a single report, so the aggregator always receives the merged
            // file rather than a source report.
            mergeCveReports(owaspReports, depSurgeonDir)
        } else {
            null
        }

        // Build focused report
        logger.lifecycle("DepSurgeon: Aggregating duplicate class conflicts with CVE data...")
        
        val aggregator = FocusedReportAggregator()
        val report = aggregator.aggregate(
            duplicateClassAnalysisFile = duplicateClassReport,
            owaspReportFile = mergedOwaspReport,  // Use merged OWASP report
            sbomFile = sbomReport,
            projectInfo = projectInfo,
            toolVersions = toolVersions,
        )
        
        // Same directory as depSurgeonDir; mkdirs keeps the write from failing if the directory
        // was removed.
        val outputFile = File(outputDir.get().asFile, "depsurgeon-focused-report.json")
        outputFile.parentFile.mkdirs()
        
        val gson = GsonBuilder().setPrettyPrinting().create()
        outputFile.writeText(gson.toJson(report))
        
        logger.lifecycle("DepSurgeon: Focused report generated at ${outputFile.absolutePath}")
        logger.lifecycle("")
        logger.lifecycle("=== DepSurgeon Report Overview ===")
        // Every figure below is read from the overview object built by the aggregator; none are
        // computed in this task.
        logger.lifecycle("  Total conflicts: ${report.overview.conflictsDetected}")
        logger.lifecycle("  Conflicts with CVEs: ${report.overview.conflictsWithKnownCves}")
        logger.lifecycle("  Conflicts without CVEs: ${report.overview.conflictsWithoutKnownCves}")
        logger.lifecycle("  Total vulnerabilities: ${report.overview.totalVulnerabilities}")
        logger.lifecycle("  Critical: ${report.overview.criticalVulnerabilitiesInConflicts}, High: ${report.overview.highVulnerabilitiesInConflicts}")
        logger.lifecycle("  Duplicate classes used: ${report.overview.totalDuplicateClassesUsed}")
        logger.lifecycle("  Affected source files: ${report.overview.affectedSourceFiles}")
        logger.lifecycle("===================================")
    }

    /**
     * Returns fixed strings per tool name rather than reading versions from the classpath. Any
     * other name yields null.
     */
    private fun extractToolVersion(toolName: String): String? =
        when (toolName) {
            "dependency-analysis" -> "2.8.0"
            "owasp" -> "12.2.2"
            "cyclonedx" -> "3.6.1"
            else -> null
        }

    /**
     * Merge multiple OWASP Dependency-Check reports into a single unified report.
     * 
     * Strategy:
     * - Deduplicate dependencies by Maven coordinates derived from the PURL
     * - Merge vulnerability lists for the same dependency
     * - Keep the finding with the highest CVSS v3 base score
     */
    private fun mergeCveReports(cveFiles: List<File>, outputDir: File): File {
        logger.lifecycle("DepSurgeon: Merging ${cveFiles.size} CVE report(s)...")
        
        val gson = GsonBuilder().setPrettyPrinting().create()
        // mutableMapOf keeps insertion order, so merged dependencies appear in the order they were
        // first seen across the files.
        val dependencyMap = mutableMapOf<String, JsonObject>() // coordinates → dependency
        var firstScanInfo: JsonObject? = null
        var firstProjectInfo: JsonObject? = null
        
        // Each file is parsed in its own try block, so one unreadable file is logged and skipped
        // while the others are still merged. Dependencies added from a file before it failed
        // remain in the map.
        cveFiles.forEach { file ->
            try {
                val root = InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { reader ->
                    JsonParser.parseReader(reader)
                }.asJsonObject
                
                // Capture project and scan info from the first report that has them
                if (firstProjectInfo == null) {
                    // getAsJsonObject returns null when the key is absent, so a later file can
                    // still supply the info. A non-object value throws and is caught below.
                    firstProjectInfo = root.getAsJsonObject("projectInfo")
                }
                if (firstScanInfo == null) {
                    firstScanInfo = root.getAsJsonObject("scanInfo")
                }
                
                // A report without a dependencies array adds nothing but can still supply scanInfo
                // or projectInfo.
                val dependencies = root.getAsJsonArray("dependencies")
                dependencies?.forEach { depElement ->
                    val dep = depElement.asJsonObject
                    
                    // Get PURL for deduplication
                    val purl = extractPurl(dep)
                    val coordinates = purlToCoordinates(purl)
                    
                    // Dependencies with no PURL, or a PURL that is not a Maven PURL, get null
                    // coordinates and are left out of the merged report.
                    if (coordinates != null) {
                        if (dependencyMap.containsKey(coordinates)) {
                            // Merge vulnerabilities for the same dependency
                            val existing = dependencyMap[coordinates]!!
                            // Only the vulnerability lists are combined; all other fields come
                            // from the first occurrence.
                            val merged = mergeDependencyData(existing, dep)
                            dependencyMap[coordinates] = merged
                            logger.debug("DepSurgeon: Merged duplicate dependency: $coordinates")
                        } else {
                            // First occurrence
                            dependencyMap[coordinates] = dep
                        }
                    }
                }
            } catch (e: Exception) {
                logger.warn("DepSurgeon: Failed to parse CVE file ${file.absolutePath}: ${e.message}")
            }
        }
        
        // Build merged report
        val mergedReport = JsonObject().apply {
            // The schema value is fixed, whatever the source reports declared.
            addProperty("reportSchema", "1.1")
            add("scanInfo", firstScanInfo ?: JsonObject())
            
            // Markers are added to a copy, so the object captured from the first report is not
            // modified.
            val mergedProjectInfo = firstProjectInfo?.deepCopy() ?: JsonObject()
            mergedProjectInfo.addProperty("_merged", true)
            // Counts the files passed in, including any that failed to parse. For example, three
            // files with one failure still record 3.
            mergedProjectInfo.addProperty("_sourceCount", cveFiles.size)
            mergedProjectInfo.addProperty("_uniqueDependencies", dependencyMap.size)
            add("projectInfo", mergedProjectInfo)
            
            // Add deduplicated dependencies
            val depsArray = JsonArray()
            dependencyMap.values.forEach { depsArray.add(it) }
            add("dependencies", depsArray)
        }
        
        // Write merged report
        val mergedFile = File(outputDir, "supporting-data/security/dependency-check-report-merged.json")
        // The merged file name differs from dependency-check-report.json, so a later run does not
        // pick it up as a source report.
        mergedFile.parentFile.mkdirs()
        mergedFile.writeText(gson.toJson(mergedReport))
        
        logger.lifecycle("DepSurgeon: ✓ Merged CVE report written to ${mergedFile.absolutePath}")
        logger.lifecycle("DepSurgeon:   → Unique dependencies: ${dependencyMap.size}")
        
        return mergedFile
    }
    
    /**
     * Merge two dependency objects from different reports.
     * Combines vulnerability lists and keeps highest severity.
     */
    private fun mergeDependencyData(existing: JsonObject, incoming: JsonObject): JsonObject {
        // The copy is returned with only its vulnerabilities array replaced; neither argument is
        // modified.
        val merged = existing.deepCopy()
        
        // Merge vulnerabilities
        val existingVulns = existing.getAsJsonArray("vulnerabilities") ?: JsonArray()
        val incomingVulns = incoming.getAsJsonArray("vulnerabilities") ?: JsonArray()
        
        // Build a map of CVE ID → vulnerability
        val vulnMap = mutableMapOf<String, JsonObject>()
        
        existingVulns.forEach { vulnElement ->
            val vuln = vulnElement.asJsonObject
            // Vulnerabilities without a name all share the key UNKNOWN, so only one unnamed entry
            // per dependency survives.
            val cveId = vuln.get("name")?.asString ?: "UNKNOWN"
            vulnMap[cveId] = vuln
        }
        
        incomingVulns.forEach { vulnElement ->
            val vuln = vulnElement.asJsonObject
            val cveId = vuln.get("name")?.asString ?: "UNKNOWN"
            
            // A CVE reported by more than one scan keeps a single entry, chosen by its CVSS v3
            // base score.
            if (vulnMap.containsKey(cveId)) {
                // Same CVE from different scans - keep higher severity
                val existingScore = vulnMap[cveId]?.getAsJsonObject("cvssv3")?.get("baseScore")?.asDouble ?: 0.0
                // A missing cvssv3 object or baseScore counts as 0.0.
                val incomingScore = vuln.getAsJsonObject("cvssv3")?.get("baseScore")?.asDouble ?: 0.0
                
                // The comparison is strict, so ties keep the existing entry. For example, existing
                // 7.5 and incoming 9.8 keeps the incoming one; if neither has a score, the
                // existing one stays.
                if (incomingScore > existingScore) {
                    vulnMap[cveId] = vuln
                }
            } else {
                vulnMap[cveId] = vuln
            }
        }
        
        // Replace vulnerabilities array
        val mergedVulns = JsonArray()
        // Entries from the existing dependency come first, followed by CVE names seen only in the
        // incoming one.
        vulnMap.values.forEach { mergedVulns.add(it) }
        merged.add("vulnerabilities", mergedVulns)
        
        return merged
    }
    
    /**
     * Extract PURL from dependency object.
     */
    private fun extractPurl(dep: JsonObject): String? {
        // Only the first package entry is used; any further packages on the dependency are
        // ignored.
        val packages = dep.getAsJsonArray("packages")
        val firstPackage = packages?.firstOrNull()?.asJsonObject
        // A non-string id makes asString throw, which the per-file catch in mergeCveReports
        // handles.
        return firstPackage?.get("id")?.asString
    }
    
    /**
     * Convert PURL to Maven coordinates for deduplication.
     * pkg:maven/com.google.inject/guice@4.2.2 → com.google.inject:guice:4.2.2
     */
    private fun purlToCoordinates(purl: String?): String? {
        if (purl == null) return null
        
        val regex = Regex("pkg:maven/([^/]+)/([^@]+)@(.+)")
        val match = regex.find(purl) ?: return null
        
        val (group, artifact, version) = match.destructured
        return "$group:$artifact:$version"
    }
}
