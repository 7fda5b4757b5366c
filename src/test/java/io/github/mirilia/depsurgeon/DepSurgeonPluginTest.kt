/*
 * Checks how DepSurgeonPlugin sets up ProjectBuilder projects: which upstream plugins it applies,
 * the OWASP settings it makes, the chain between its tasks and the folders they use. The extension
 * is configured before the cast to ProjectInternal and the call to evaluate, so setup that runs at
 * evaluation sees those values before any task is inspected. dependsOn and runsAfter turn task
 * dependencies and mustRunAfter constraints into task paths, and owasp reads one dependencyCheck
 * setting by reflection.
 */
package io.github.mirilia.depsurgeon

import io.github.mirilia.depsurgeon.tasks.AggregateReportTask
import io.github.mirilia.depsurgeon.tasks.DuplicateClassAnalysisTask
import io.github.mirilia.depsurgeon.tasks.MultiModuleDuplicateClassAnalysisTask
import io.github.mirilia.depsurgeon.tasks.OrganizeOutputsTask
import io.github.mirilia.depsurgeon.tasks.TrackBPromptTask
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.provider.Provider
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class DepSurgeonPluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * Dependencies are resolved with no context task and compared by full path such as
     * ":buildHealth", so a task with the same name in another project does not match.
     */
    private fun dependsOn(project: Project, task: String, on: String) =
        project.tasks.getByName(task).taskDependencies.getDependencies(null).any { it.path == on }

    /**
     * Unlike dependsOn, this reads mustRunAfter, which only orders two tasks and does not add the
     * other task to the run.
     */
    private fun runsAfter(project: Project, task: String, on: String) =
        project.tasks.getByName(task).mustRunAfter.getDependencies(null).any { it.path == on }

    /** OWASP 12 exposes its settings as Gradle properties. */
    private fun owasp(project: Project, getter: String) =
        project.extensions.getByName("dependencyCheck").let { it.javaClass.getMethod(getter).invoke(it) }
            .let { if (it is Provider<*>) it.get() else it }

    @Test
    fun `single module applies the upstream plugins, configures OWASP and wires the chain`() {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("java-library")
        project.pluginManager.apply(DepSurgeonPlugin::class.java)
        project.extensions.getByType(DepSurgeonExtension::class.java).let {
            it.pinnedDependencies.set(listOf("g:a"))
            it.outputDir.set(File(dir, "ds"))
        }
        (project as ProjectInternal).evaluate()

        for (id in listOf("com.autonomousapps.dependency-analysis", "org.cyclonedx.bom", "org.owasp.dependencycheck")) {
            assertTrue(project.pluginManager.hasPlugin(id), id)
        }
        assertEquals("ALL", owasp(project, "getFormat"))
        assertTrue(project.tasks.getByName("depSurgeonDuplicates") is DuplicateClassAnalysisTask)
        // The chain asserted below runs duplicates after buildHealth and dependencyCheckAnalyze,
        // organize after the three tool tasks, then report, then analyze.
        assertTrue(dependsOn(project, "depSurgeonDuplicates", ":buildHealth"))
        assertTrue(dependsOn(project, "depSurgeonDuplicates", ":dependencyCheckAnalyze"))
        for (up in listOf(":depSurgeonDuplicates", ":dependencyCheckAnalyze", ":cyclonedxBom")) {
            assertTrue(dependsOn(project, "depSurgeonOrganize", up), up)
        }
        assertTrue(dependsOn(project, "depSurgeonReport", ":depSurgeonOrganize"))
        assertTrue(dependsOn(project, "depSurgeonAnalyze", ":depSurgeonReport"))
        assertEquals(listOf("g:a"), (project.tasks.getByName("depSurgeonPrompt") as TrackBPromptTask).pinnedLibraries.get())
        // a custom outputDir is where every task writes and reads
        assertEquals(File(dir, "ds/duplicate-classes"), (project.tasks.getByName("depSurgeonDuplicates") as DuplicateClassAnalysisTask).outputDir.get().asFile)
        // Each task derives its folder from outputDir: duplicate-classes and supporting-data sit
        // beneath it, and the report task writes into it directly.
        assertEquals(File(dir, "ds/supporting-data"), (project.tasks.getByName("depSurgeonOrganize") as OrganizeOutputsTask).outputDir.get().asFile)
        assertEquals(File(dir, "ds"), (project.tasks.getByName("depSurgeonReport") as AggregateReportTask).outputDir.get().asFile)
    }

    @Test
    fun `multi-module root and subproject each get their mode`() {
        val root = ProjectBuilder.builder().withProjectDir(dir).build()
        // core later gets java-library but never DepSurgeon, so anything it gains below comes from
        // the root and app applying the plugin.
        val app = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(File(dir, "app")).build()
        val core = ProjectBuilder.builder().withName("core").withParent(root).withProjectDir(File(dir, "core")).build()
        root.pluginManager.apply(DepSurgeonPlugin::class.java)
        root.extensions.getByType(DepSurgeonExtension::class.java).outputDir.set(File(dir, "ds"))
        app.pluginManager.apply("java-library")
        app.pluginManager.apply(DepSurgeonPlugin::class.java)
        core.pluginManager.apply("java-library")
        for (p in listOf(root, app, core)) (p as ProjectInternal).evaluate()

        // OWASP's output folder holds what these read: Gradle refuses the run unless they are ordered
        assertTrue(runsAfter(root, "cyclonedxBom", ":core:dependencyCheckAnalyze"))
        assertTrue(runsAfter(root, "buildHealth", ":dependencyCheckAnalyze"))
        assertTrue(runsAfter(core, "explodeJarMain", ":core:dependencyCheckAnalyze"))

        val rootDuplicates = root.tasks.getByName("depSurgeonDuplicates") as MultiModuleDuplicateClassAnalysisTask
        // Sorting both sides makes the check ignore order, while the list must still hold exactly
        // the build dirs of app and core.
        assertEquals(listOf(app.buildDir, core.buildDir).sorted(), rootDuplicates.subprojectBuildDirs.get().sorted())
        assertEquals(File(dir, "ds/duplicate-classes"), rootDuplicates.outputDir.get().asFile)
        assertTrue(core.pluginManager.hasPlugin("org.owasp.dependencycheck"))
        assertTrue(dependsOn(root, "depSurgeonOrganize", ":core:dependencyCheckAnalyze"))
        // List equality also checks order, so the root scan must name runtimeClasspath before
        // compileClasspath.
        assertEquals(listOf("runtimeClasspath", "compileClasspath"), owasp(root, "getScanConfigurations"))

        val appDuplicates = app.tasks.getByName("depSurgeonDuplicates") as DuplicateClassAnalysisTask
        // The outputDir set on root does not reach app, which falls back to
        // reports/depsurgeon/duplicate-classes under its own build dir.
        assertEquals(File(app.buildDir, "reports/depsurgeon/duplicate-classes"), appDuplicates.outputDir.get().asFile)
        // The path ":buildHealth" is the root's task, so a subproject's analysis waits on the
        // root's dependency analysis.
        assertTrue(dependsOn(app, "depSurgeonDuplicates", ":buildHealth"))
        assertTrue(dependsOn(app, "depSurgeonOrganize", ":app:dependencyCheckAnalyze"))
    }

    @Test
    fun `subproject without a root buildHealth fails its configuration`() {
        val root = ProjectBuilder.builder().withProjectDir(dir).build()
        val app = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(File(dir, "app")).build()
        // No plugin is applied to root here, so root has no buildHealth task and evaluating app is
        // expected to fail.
        app.pluginManager.apply(DepSurgeonPlugin::class.java)
        val e = assertThrows<Exception> { (app as ProjectInternal).evaluate() }
        // Gradle wraps configuration failures, so the whole cause chain is searched for the
        // message instead of only the outer exception.
        assertTrue(generateSequence<Throwable>(e) { it.cause }.any { it.message!!.contains("requires buildHealth") }, e.message)
    }
}
