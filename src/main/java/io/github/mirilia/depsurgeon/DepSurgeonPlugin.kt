package io.github.mirilia.depsurgeon

import io.github.mirilia.depsurgeon.tasks.AggregateReportTask
import io.github.mirilia.depsurgeon.tasks.AnalyzeTask
import io.github.mirilia.depsurgeon.tasks.DuplicateClassAnalysisTask
import io.github.mirilia.depsurgeon.tasks.FileAnalysisPromptTask
import io.github.mirilia.depsurgeon.tasks.MultiModuleDuplicateClassAnalysisTask
import io.github.mirilia.depsurgeon.tasks.OrganizeOutputsTask
import io.github.mirilia.depsurgeon.tasks.TrackBPromptTask

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.UnknownPluginException

/**
 * DepSurgeon Gradle Plugin
 *
 * Unified dependency health analysis that runs three existing tools and consolidates their outputs:
 * 1. OWASP Dependency-Check - CVE vulnerability scanning
 * 2. Dependency-Analysis Plugin - unused/misused declarations
 * 3. CycloneDX - SBOM generation
 *
 * Supports three deployment modes:
 * - Single-module project: Standard analysis for root project
 * - Multi-module root: Aggregated analysis across all submodules with cross-module detection
 * - Multi-module subproject: Scoped analysis for individual submodules
 */
class DepSurgeonPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val mode = detectExecutionMode(project)
        project.logger.lifecycle("DepSurgeon: Detected execution mode: $mode")
        project.logger.lifecycle("DepSurgeon: Project path: ${project.path}")

        when (mode) {
            ExecutionMode.SINGLE_MODULE -> {
                project.logger.info("DepSurgeon: Configuring for single-module project")
                applySingleModuleConfiguration(project)
            }
            ExecutionMode.MULTI_MODULE_ROOT -> {
                project.logger.info("DepSurgeon: Configuring for multi-module root (aggregated report)")
                applyMultiModuleRootConfiguration(project)
            }
            ExecutionMode.MULTI_MODULE_SUBPROJECT -> {
                project.logger.info("DepSurgeon: Configuring for subproject: ${project.name}")
                applySubprojectConfiguration(project)
            }
        }
    }

    /**
     * Detects the execution mode based on project structure.
     *
     * Logic:
     * - If root project with no subprojects → SINGLE_MODULE
     * - If root project with subprojects → MULTI_MODULE_ROOT
     * - If subproject → MULTI_MODULE_SUBPROJECT
     */
    private fun detectExecutionMode(project: Project): ExecutionMode {
        // Check if current project is root or subproject
        val isRoot = project == project.rootProject
        // This checks the root's subprojects, not this project's own, so a subproject of a
        // multi-module build always sees true here and can never be classed as SINGLE_MODULE.
        val hasSubprojects = project.rootProject.subprojects.isNotEmpty()

        return when {
            // Order matters: the no-subprojects test comes first, so a root with no subprojects is
            // SINGLE_MODULE before isRoot is checked.
            !hasSubprojects -> ExecutionMode.SINGLE_MODULE
            isRoot -> ExecutionMode.MULTI_MODULE_ROOT
            else -> ExecutionMode.MULTI_MODULE_SUBPROJECT
        }
    }

    /**
     * Configuration for single-module projects (no subprojects).
     */
    private fun applySingleModuleConfiguration(project: Project) {
        // Create extension
        val extension = project.extensions.create("depsurgeon", DepSurgeonExtension::class.java)
        // Convention rather than set, so a value from the depsurgeon block overrides
        // build/reports/depsurgeon.
        extension.outputDir.convention(
            project.layout.buildDirectory.dir("reports/depsurgeon")
        )

        // Apply upstream plugins
        applyUpstreamPlugins(project)

        // Configure OWASP defaults
        project.pluginManager.withPlugin("org.owasp.dependencycheck") {
            // withPlugin runs the action at once if OWASP is already applied, or later when it is.
            // Configuration works whatever the plugin order.
            configureOwaspDefaults(project)
        }

        // Register tasks
        val tasks = registerTasks(project, extension, ExecutionMode.SINGLE_MODULE)

        // Defer dependency wiring until after all plugins and properties are configured
        project.afterEvaluate {
            // Any exception from ordering or wiring is caught and logged. Steps after the failing
            // call in this block are skipped, and the build keeps configuring.
            try {
                project.logger.lifecycle("DepSurgeon: Configuring task dependencies and ordering...")
                configureTaskOrderingAfterEvaluate(project)
                configureSingleModuleDependencies(project, tasks)
            } catch (e: Exception) {
                // Catch failures so they're visible in logs
                project.logger.error("DepSurgeon: ERROR during configuration: ${e.message}")
                e.printStackTrace()
            }
        }

        // Log configuration summary
        logConfigurationSummary(project, ExecutionMode.SINGLE_MODULE)
    }

    /**
     * Configuration for multi-module root projects.
     * Configures upstream plugins to analyze ALL subprojects and provides aggregated analysis.
     */
    private fun applyMultiModuleRootConfiguration(project: Project) {
        // Create extension
        val extension = project.extensions.create("depsurgeon", DepSurgeonExtension::class.java)
        extension.outputDir.convention(
            project.layout.buildDirectory.dir("reports/depsurgeon")
        )

        // Apply upstream plugins at ROOT level
        applyUpstreamPlugins(project)

        // Apply upstream plugins to ALL subprojects so their tasks exist
        project.subprojects.forEach { subproject ->
            // Apply dependency-analysis plugin to each subproject
            tryApplyPlugin(subproject, "com.autonomousapps.dependency-analysis")
            project.logger.lifecycle("DepSurgeon: Applied dependency-analysis to subproject: ${subproject.name}")
        }

        // Apply OWASP plugin to all subprojects
        project.subprojects.forEach { subproject ->
            tryApplyPlugin(subproject, "org.owasp.dependencycheck")
            // Configure OWASP for this subproject once it is available
            subproject.pluginManager.withPlugin("org.owasp.dependencycheck") {
                configureOwaspDefaults(subproject)
            }
            // A subproject without DepSurgeon of its own still needs its analysis ordered after
            // its OWASP scan, which declares all of build/reports as output.
            subproject.afterEvaluate {
                if (it.extensions.findByName("depsurgeon") == null) configureTaskOrderingAfterEvaluate(it)
            }
        }
        project.logger.lifecycle("DepSurgeon: Applied OWASP Dependency-Check to ${project.subprojects.size} subprojects")

        // Configure OWASP output format and settings at ROOT level
        project.pluginManager.withPlugin("org.owasp.dependencycheck") {
            // This runs the scan-configuration branch in configureOwaspDefaults, because this
            // project is the root and has subprojects.
            configureOwaspDefaults(project)
        }

        // Register tasks
        val tasks = registerTasks(project, extension, ExecutionMode.MULTI_MODULE_ROOT)

        // Defer dependency wiring until after all plugins and properties are configured
        project.afterEvaluate {
            try {
                project.logger.lifecycle("DepSurgeon: Configuring task dependencies and ordering...")
                configureTaskOrderingAfterEvaluate(project)
                configureMultiModuleRootDependencies(project, tasks)
            } catch (e: Exception) {
                // Catch failures so they're visible in logs
                project.logger.error("DepSurgeon: ERROR during configuration: ${e.message}")
                e.printStackTrace()
            }
        }

        // Log configuration summary
        logConfigurationSummary(project, ExecutionMode.MULTI_MODULE_ROOT)
    }

    /**
     * Configuration for subprojects in a multi-module build.
     * Operates in scoped mode for this subproject only.
     */
    private fun applySubprojectConfiguration(project: Project) {
        // Create extension
        val extension = project.extensions.create("depsurgeon", DepSurgeonExtension::class.java)
        extension.outputDir.convention(
            project.layout.buildDirectory.dir("reports/depsurgeon")
        )

        // Apply upstream plugins to this subproject only
        applyUpstreamPlugins(project)

        // Configure OWASP defaults
        project.pluginManager.withPlugin("org.owasp.dependencycheck") {
            configureOwaspDefaults(project)
        }

        // Register tasks
        val tasks = registerTasks(project, extension, ExecutionMode.MULTI_MODULE_SUBPROJECT)

        // Defer dependency wiring until after all plugins and properties are configured
        project.afterEvaluate {
            try {
                project.logger.lifecycle("DepSurgeon: Configuring task dependencies and ordering...")
                configureTaskOrderingAfterEvaluate(project)
                configureSubprojectDependencies(project, tasks)
            } catch (e: Exception) {
                // Catch failures so they're visible in logs
                project.logger.error("DepSurgeon: ERROR during configuration: ${e.message}")
                e.printStackTrace()
                // A missing root buildHealth fails the build, as its message says.
                if (e is GradleException) throw e
            }
        }

        // Log configuration summary
        logConfigurationSummary(project, ExecutionMode.MULTI_MODULE_SUBPROJECT)
    }

    /**
     * Logs configuration summary based on execution mode.
     */
    private fun logConfigurationSummary(project: Project, mode: ExecutionMode) {
        when (mode) {
            ExecutionMode.SINGLE_MODULE -> {
                project.logger.lifecycle("DepSurgeon: ✓ Single-module analysis enabled")
                // This path is a fixed string and does not reflect a custom extension outputDir.
                project.logger.lifecycle("DepSurgeon:   → Report location: build/reports/depsurgeon/")
            }
            ExecutionMode.MULTI_MODULE_ROOT -> {
                val moduleCount = project.subprojects.size
                project.logger.lifecycle("DepSurgeon: ✓ Multi-module aggregated analysis enabled")
                project.logger.lifecycle("DepSurgeon:   → Analyzing $moduleCount submodules")
                project.logger.lifecycle("DepSurgeon:   → Cross-module duplicate detection: ENABLED")
                project.logger.lifecycle("DepSurgeon:   → Report location: build/reports/depsurgeon/")
            }
            ExecutionMode.MULTI_MODULE_SUBPROJECT -> {
                project.logger.lifecycle("DepSurgeon: ✓ Subproject analysis enabled: ${project.name}")
                project.logger.lifecycle("DepSurgeon:   → Report location: ${project.name}/build/reports/depsurgeon/")
                project.logger.lifecycle("DepSurgeon:   → Cross-module detection: DISABLED (subproject scope)")
            }
        }
    }

    /**
     * Applies all three upstream plugins (non-conditionally).
     */
    private fun applyUpstreamPlugins(project: Project) {
        tryApplyPlugin(project, "com.autonomousapps.dependency-analysis")
        tryApplyPlugin(project, "org.cyclonedx.bom")
        tryApplyPlugin(project, "org.owasp.dependencycheck")
    }

    /**
     * Configures OWASP Dependency-Check with default settings.
     */
    private fun configureOwaspDefaults(project: Project) {
        // Returns without configuring anything when the OWASP plugin is absent, for example when
        // tryApplyPlugin failed.
        val owaspExtension = project.extensions.findByName("dependencyCheck") ?: return
        try {
            // Produce all available report formats
            // The OWASP extension is driven by reflection, so no compile-time dependency on that
            // plugin is needed. If setFormat(String) is missing, NoSuchMethodException jumps to
            // the outer catch, which skips the cache, OSS Index and scan-configuration steps as
            // well.
            owaspExtension.javaClass.getMethod("setFormat", String::class.java)
                .invoke(owaspExtension, "ALL")
            project.logger.lifecycle("DepSurgeon: OWASP output format set to ALL (HTML, JSON, XML, etc.)")

            // Set the NVD cache to 4 hours
            try {
                // Int::class.java is the primitive int class, so this matches setCacheHours(int)
                // and not setCacheHours(Integer). The inner try lets the OSS Index step still run
                // if this lookup fails.
                owaspExtension.javaClass.getMethod("setCacheHours", Int::class.java).invoke(owaspExtension, 4)
                project.logger.debug("DepSurgeon: OWASP NVD cache set to 4 hours (faster subsequent runs)")
            } catch (e: Exception) {
                project.logger.debug("DepSurgeon: Could not configure OWASP cache hours - ${e.message}")
            }

            // Disable the OSS Index analyzer via setOssIndexEnabled(false)
            val analyzers = owaspExtension.javaClass.getMethod("getAnalyzers").invoke(owaspExtension)
            // Matches by name and parameter count instead of exact type, so the first one-argument
            // setOssIndexEnabled overload found is used, whatever its parameter type.
            val ossIndexMethod = analyzers.javaClass.methods
                .firstOrNull { it.name == "setOssIndexEnabled" && it.parameterCount == 1 }
            if (ossIndexMethod != null) {
                ossIndexMethod.invoke(analyzers, false)
                project.logger.lifecycle("DepSurgeon: OSS Index analyzer disabled (using NVD database only)")
            } else {
                project.logger.debug("DepSurgeon: Could not find setOssIndexEnabled method")
            }

            // On a root project with subprojects, set the scanned configurations
            if (project.rootProject == project && project.subprojects.isNotEmpty()) {
                try {
                    owaspExtension.javaClass.getMethod("setScanConfigurations", List::class.java)
                        .invoke(owaspExtension, listOf("runtimeClasspath", "compileClasspath"))
                    project.logger.lifecycle("DepSurgeon: Configured OWASP to scan root + ${project.subprojects.size} subprojects")
                } catch (e: Exception) {
                    project.logger.debug("DepSurgeon: Could not configure scanConfigurations - ${e.message}")
                }
            }
        } catch (e: Exception) {
            project.logger.warn("DepSurgeon: Could not configure OWASP settings - ${e.message}")
            project.logger.debug("DepSurgeon: ${e.stackTraceToString()}")
        }
    }

    /**
     * Safely apply a plugin, logging a warning if it's not on the classpath.
     */
    private fun tryApplyPlugin(project: Project, pluginId: String) {
        try {
            // Only UnknownPluginException is tolerated. Any other failure while applying a plugin
            // still propagates.
            project.pluginManager.apply(pluginId)
        } catch (e: UnknownPluginException) {
            // Plugin not on classpath — log but don't fail
            project.logger.warn(
                "DepSurgeon: Could not apply plugin '{}' - it may not be on the classpath",
                pluginId
            )
        }
    }

    /**
     * Configure task ordering to ensure upstream tools run before aggregation.
     * This is called in afterEvaluate to catch dynamically-created tasks.
     */
    internal fun configureTaskOrderingAfterEvaluate(project: Project) {
        // Ensure OWASP and CycloneDX run before dependency-analysis tasks
        val owaspTask = project.tasks.findByName("dependencyCheckAnalyze")
        val cycloneTask = project.tasks.findByName("cyclonedxBom")

        // Find all dependency-analysis internal tasks (they have predictable naming)
        val depAnalysisTaskPrefixes = listOf(
            "explodeJar",
            "graphView",
            "analyzeClassUsage",
            "computeAdvice",
            "createVariantFiles",
            "artifactsReport",
            "synthesizeProjectView",
            // a root without Java code has only these, which read the OWASP output folder too
            "generateBuildHealth",
            "buildHealth"
        )

        // filter returns a snapshot list. Tasks registered after this afterEvaluate callback runs
        // get no mustRunAfter ordering.
        val depAnalysisTasks = project.tasks.filter { task ->
            depAnalysisTaskPrefixes.any { prefix -> task.name.startsWith(prefix) }
        }

        // Configure them to run after upstream tools
        if (owaspTask != null && depAnalysisTasks.isNotEmpty()) {
            // mustRunAfter only orders tasks that are already in the graph. It never adds OWASP to
            // a run that didn't request it.
            depAnalysisTasks.forEach { it.mustRunAfter(owaspTask) }
            project.logger.lifecycle("DepSurgeon: Configured ${depAnalysisTasks.size} dependency-analysis tasks to run after OWASP")
        }

        // OWASP declares all of build/reports as its output, where CycloneDX writes too (and a root's
        // CycloneDX reads its subprojects'); Gradle refuses the run unless they are ordered.
        val owaspTasks = project.allprojects.mapNotNull { it.tasks.findByName("dependencyCheckAnalyze") }
        project.tasks.matching { it.name.startsWith("cyclonedx") }.configureEach { it.mustRunAfter(owaspTasks) }

        if (cycloneTask != null && depAnalysisTasks.isNotEmpty()) {
            depAnalysisTasks.forEach { it.mustRunAfter(cycloneTask) }
            project.logger.lifecycle("DepSurgeon: Configured ${depAnalysisTasks.size} dependency-analysis tasks to run after CycloneDX")
        }
    }

    /**
     * Configure dependencies for single-module mode.
     */
    internal fun configureSingleModuleDependencies(project: Project, tasks: DepSurgeonTasks) {
        project.logger.lifecycle("DepSurgeon: [configureSingleModuleDependencies] Starting...")

        // Ensure duplicate analysis runs AFTER buildHealth
        val buildHealthTask = project.tasks.findByName("buildHealth")
        project.logger.lifecycle("DepSurgeon: buildHealth lookup = ${buildHealthTask != null}")

        if (buildHealthTask != null) {
            // get() realizes the lazily registered task so the dependency can be added to it.
            tasks.duplicateTask.get().dependsOn(buildHealthTask)
            project.logger.lifecycle("DepSurgeon: ✓ depSurgeonDuplicates → buildHealth")
        } else {
            project.logger.warn("DepSurgeon: ✗ buildHealth not found - depSurgeonDuplicates may run too early!")
        }

        // Wire up upstream tool dependencies
        wireUpstreamToolDependencies(project, tasks, buildHealthTask)
    }

    /**
     * Configure dependencies for multi-module root mode.
     * Aggregates reports from all submodules and runs cross-module duplicate detection.
     */
    internal fun configureMultiModuleRootDependencies(project: Project, tasks: DepSurgeonTasks) {
        project.logger.lifecycle("DepSurgeon: [configureMultiModuleRootDependencies] Starting...")

        // Ensure duplicate analysis runs AFTER buildHealth
        val buildHealthTask = project.tasks.findByName("buildHealth")
        project.logger.lifecycle("DepSurgeon: buildHealth lookup = ${buildHealthTask != null}")

        if (buildHealthTask != null) {
            tasks.duplicateTask.get().dependsOn(buildHealthTask)
            project.logger.lifecycle("DepSurgeon: ✓ depSurgeonDuplicates → buildHealth (aggregates ${project.subprojects.size} modules)")
        } else {
            project.logger.warn("DepSurgeon: ✗ buildHealth not found at root")
            project.logger.warn("DepSurgeon:   Ensure 'com.autonomousapps.dependency-analysis' is applied at root level")
        }

        // Ensure organizeTask runs after each subproject's dependencyCheckAnalyze
        var subprojectCveTaskCount = 0
        // Only subproject tasks that exist at this point are wired. A subproject whose OWASP
        // plugin wasn't applied is skipped and not counted.
        project.subprojects.forEach { subproject ->
            val subprojectOwaspTask = subproject.tasks.findByName("dependencyCheckAnalyze")
            if (subprojectOwaspTask != null) {
                tasks.organizeTask.get().dependsOn(subprojectOwaspTask)
                subprojectCveTaskCount++
            }
        }
        if (subprojectCveTaskCount > 0) {
            project.logger.lifecycle("DepSurgeon: ✓ depSurgeonOrganize → $subprojectCveTaskCount subproject CVE scans")
        }

        // Wire up upstream tool dependencies
        wireUpstreamToolDependencies(project, tasks, buildHealthTask)
    }

    /**
     * Configure dependencies for subproject mode.
     * Runs scoped analysis for this subproject only, no cross-module detection.
     */
    internal fun configureSubprojectDependencies(project: Project, tasks: DepSurgeonTasks) {
        project.logger.lifecycle("DepSurgeon: [configureSubprojectDependencies] Starting for ${project.name}...")

        // In subproject mode, depSurgeonDuplicates does NOT run cross-module analysis.
        // We declare an explicit dependency on the root project's buildHealth
        // task so that execution order remains correct even in subproject-scoped runs.

        // Attempt to locate the root project's buildHealth task
        val rootBuildHealthTask = project.rootProject.tasks.findByName("buildHealth")
        project.logger.lifecycle("DepSurgeon: Root buildHealth lookup = ${rootBuildHealthTask != null}")

        if (rootBuildHealthTask == null) {
            // Fail with a clear error: this usually indicates that
            // 'com.autonomousapps.dependency-analysis' was not applied at the root project level.
            val errorMessage = """
                |DepSurgeon: ✗ CONFIGURATION ERROR - Root buildHealth task not found
                |
                |Multi-module subproject mode requires 'dependency-analysis' plugin at root level.
                |
                |To fix, add to your root build.gradle.kts:
                |
                |  plugins {
                |      id("com.autonomousapps.dependency-analysis") version "3.6.1"
                |  }
                |
                |Current project: ${project.path}
                |Root project: ${project.rootProject.path}
                |
                |See: https://github.com/autonomousapps/dependency-analysis-gradle-plugin
            """.trimMargin()

            project.logger.error(errorMessage)
            // The catch in applySubprojectConfiguration's afterEvaluate block logs it with a stack
            // trace and passes it on. Unlike the other modes, which only warn, this mode treats a
            // missing root buildHealth as an error.
            throw GradleException("DepSurgeon subproject mode requires buildHealth task in root project")
        }

        // Ensure duplicate analysis runs AFTER the root buildHealth
        tasks.duplicateTask.get().dependsOn(rootBuildHealthTask)
        project.logger.lifecycle("DepSurgeon: ✓ ${project.name}:depSurgeonDuplicates → :buildHealth (root)")

        // Wire up upstream tool dependencies
        wireUpstreamToolDependencies(project, tasks, rootBuildHealthTask)
    }

    /**
     * Wire up dependencies to upstream tasks (OWASP, CycloneDX).
     */
    private fun wireUpstreamToolDependencies(project: Project, tasks: DepSurgeonTasks, buildHealthTask: Task?) {
        // Ensure OWASP scanning runs BEFORE duplicate analysis
        val owaspTask = project.tasks.findByName("dependencyCheckAnalyze")
        if (owaspTask != null) {
            // This makes every duplicate-analysis run also run the CVE scan.
            tasks.duplicateTask.get().dependsOn(owaspTask)
            project.logger.lifecycle("DepSurgeon: ✓ depSurgeonDuplicates → dependencyCheckAnalyze (CVE scanning)")
        }

        // organize <- buildHealth
        // This ensures Track A tools run before output organization
        if (buildHealthTask != null) {
            tasks.organizeTask.get().dependsOn(buildHealthTask)
        }

        // organize <- duplicate
        tasks.organizeTask.get().dependsOn(tasks.duplicateTask)
        project.logger.lifecycle("DepSurgeon: ✓ depSurgeonOrganize → depSurgeonDuplicates (race condition fix)")

        // organize <- owasp
        if (owaspTask != null) {
            tasks.organizeTask.get().dependsOn(owaspTask)
            project.logger.lifecycle("DepSurgeon: ✓ depSurgeonOrganize → dependencyCheckAnalyze")
        }

        // organize <- cyclonedx
        val cycloneTask = project.tasks.findByName("cyclonedxBom")
        if (cycloneTask != null) {
            tasks.organizeTask.get().dependsOn(cycloneTask)
            project.logger.lifecycle("DepSurgeon: ✓ depSurgeonOrganize → cyclonedxBom")
        }

        // report <- duplicate, organize
        tasks.reportTask.get().dependsOn(tasks.duplicateTask)
        tasks.reportTask.get().dependsOn(tasks.organizeTask)
        project.logger.lifecycle("DepSurgeon: ✓ depSurgeonReport → depSurgeonDuplicates + depSurgeonOrganize")

        // analyze <- report
        tasks.analyzeTask.get().dependsOn(tasks.reportTask)
    }

    /**
     * Register all DepSurgeon tasks.
     */
    private fun registerTasks(
        project: Project,
        extension: DepSurgeonExtension,
        mode: ExecutionMode
    ): DepSurgeonTasks {
        // Register duplicate class analysis task
        // Use multi-module variant for root in multi-module mode
        val duplicateTask = if (mode == ExecutionMode.MULTI_MODULE_ROOT) {
            // Both branches register the same task name, so the dependency wiring code works
            // unchanged in every mode.
            project.tasks.register(
                "depSurgeonDuplicates",
                MultiModuleDuplicateClassAnalysisTask::class.java
            ) { task ->
                task.description = "Internal: Analyzes duplicate classes across all submodules"
                // Enable cross-module duplicate detection
                task.buildDir.set(project.layout.buildDirectory)
                task.outputDir.set(extension.outputDir.dir("duplicate-classes"))
                // The provider defers reading subproject build directories until the property is
                // queried. A subproject that changes its buildDirectory during its own evaluation
                // is therefore still picked up.
                task.subprojectBuildDirs.set(
                    project.provider { project.subprojects.map { it.layout.buildDirectory.get().asFile } }
                )
            }
        } else {
            // For single-module and subproject modes, use standard duplicate analysis
            project.tasks.register(
                "depSurgeonDuplicates",
                DuplicateClassAnalysisTask::class.java
            ) { task ->
                task.description = "Internal: Analyzes duplicate classes (requires buildHealth)"
                task.outputDir.set(extension.outputDir.dir("duplicate-classes"))
                // No cross-module detection in subproject mode
            }
        }

        // Register output organization task
        val organizeTask = project.tasks.register(
            "depSurgeonOrganize",
            OrganizeOutputsTask::class.java
        ) { task ->
            task.description = "Internal: Organizes upstream outputs (deletes originals)"
            task.outputDir.set(extension.outputDir.dir("supporting-data"))
        }

        // Register aggregate report task
        val reportTask = project.tasks.register(
            "depSurgeonReport",
            AggregateReportTask::class.java
        ) { task ->
            task.description = "Internal: Aggregates outputs into unified report"
            // set(provider) links to the extension property rather than copying it, so a user-set
            // outputDir reaches the task.
            task.outputDir.set(extension.outputDir)
        }

        // Register main analysis task
        val analyzeTask = project.tasks.register(
            "depSurgeonAnalyze",
            AnalyzeTask::class.java
        ) { task ->
            task.description = "Runs all Track A analysis tools and generates unified report " +
                    "(${mode.name.lowercase().replace('_', ' ')} mode)"
            // Only tasks with a group are listed by the tasks report without --all. The internal
            // depSurgeon tasks are left ungrouped.
            task.group = "depsurgeon"
        }

        // Register Track B prompt generation task
        val trackBPromptTask = project.tasks.register(
            "depSurgeonPrompt",
            TrackBPromptTask::class.java
        ) { task ->
            task.description = "Generate AI analysis prompt for dependency conflict resolution"
            task.group = "depsurgeon"
            task.focusedReport.set(extension.outputDir.file("depsurgeon-focused-report.json"))
            task.promptOutput.set(extension.outputDir.file("track-b-prompt.md"))
            // The report is an input, so a run together with depSurgeonAnalyze comes after it.
            task.mustRunAfter(analyzeTask)
            task.pinnedLibraries.set(extension.pinnedDependencies)

            // Auto-detect pinned-dependencies.json if it exists
            val pinnedFile = project.rootProject.file("pinned-dependencies.json")
            // This existence check runs when the task is configured, not when it executes. A file
            // created later in the same build is not seen.
            if (pinnedFile.exists()) {
                task.pinnedDependencies.set(pinnedFile)
            }
        }

        // Register file analysis prompt generation task
        project.tasks.register(
            "depSurgeonFilePrompt",
            FileAnalysisPromptTask::class.java
        ) { task ->
            task.description = "Generate file-level usage analysis prompt for a specific source file"
            task.group = "depsurgeon"
            task.focusedReport.set(extension.outputDir.file("depsurgeon-focused-report.json"))
            task.projectRoot.set(project.projectDir)
            // The report is an input, so a run together with depSurgeonAnalyze comes after it.
            task.mustRunAfter(analyzeTask)

            // Properties can be passed via command line: -Pconflict=1 -Pfile=path/to/File.java
            val conflictIdProp = project.findProperty("conflict") as String?
            val sourceFileProp = project.findProperty("file") as String?

            if (conflictIdProp != null) {
                // A non-numeric value such as -Pconflict=abc throws NumberFormatException while
                // the task is being configured.
                task.conflictId.set(conflictIdProp.toInt())
            }
            if (sourceFileProp != null) {
                task.sourceFile.set(sourceFileProp)
            }

            // Try to find track-b-analysis.json
            val trackBFile = extension.outputDir.file("track-b-analysis.json").get().asFile
            if (trackBFile.exists()) {
                task.trackBAnalysis.set(trackBFile)
            }

            // Set output based on source file name
            if (sourceFileProp != null) {
                // Splits on '/' only and strips every ".java". For example,
                // "src/main/java/com/x/Foo.java" becomes "Foo", giving
                // file-analysis/Foo-prompt.md.
                val baseName = sourceFileProp.substringAfterLast('/').replace(".java", "")
                task.promptOutput.set(extension.outputDir.file("file-analysis/${baseName}-prompt.md"))
            } else {
                task.promptOutput.set(extension.outputDir.file("file-analysis/file-analysis-prompt.md"))
            }
        }

        // depSurgeonFilePrompt is not part of DepSurgeonTasks, so no dependency wiring touches it.
        // It runs only when invoked by name.
        return DepSurgeonTasks(
            duplicateTask = duplicateTask,
            organizeTask = organizeTask,
            reportTask = reportTask,
            analyzeTask = analyzeTask,
            trackBPromptTask = trackBPromptTask
        )
    }

}
