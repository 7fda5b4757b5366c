/*
 * Exercises the action of each task on one temporary project: duplicate-class analysis and its
 * multi-module variant, output organizing, the Track B prompt, the file analysis prompt, and the
 * inputs each task declares. Inputs are written under dir at the paths the tasks read by default,
 * such as the dependency-analysis intermediates under build/reports. Several tests first run a
 * task with its input missing to check that it skips or fails, then write the input and inspect
 * the output files.
 */
package io.github.mirilia.depsurgeon.tasks

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.InputFile
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Runs each task's action on a ProjectBuilder project, with the bundled Python scripts. */
class TaskJobsTest {
    @TempDir
    lateinit var dir: File

    /**
     * This is lazy because JUnit injects dir after construction; reading dir in a plain
     * initializer would throw on the uninitialized lateinit.
     */
    private val project: Project by lazy { ProjectBuilder.builder().withProjectDir(dir).build() }

    /**
     * The name is "t" plus the current task count, so each call gets a name not yet used; get()
     * creates the task, so configure runs right away.
     */
    private inline fun <reified T : Task> task(crossinline configure: T.() -> Unit): T =
        project.tasks.register("t" + project.tasks.size, T::class.java) { it.configure() }.get()

    private fun write(file: File, text: String) = file.apply { parentFile.mkdirs(); writeText(text) }

    /**
     * "g:a:1" splits at its last colon into identifier "g:a" and resolvedVersion "1".
     */
    private fun dep(c: String) =
        """{"identifier":"${c.substringBeforeLast(':')}","resolvedVersion":"${c.substringAfterLast(':')}"}"""

    /** DAGP intermediates: every library ships x.A, which p.Main uses; with 2+ libraries they clash on compile. */
    private fun intermediates(build: File, vararg libs: String): File {
        val d = File(build, "reports/dependency-analysis/main/intermediates")
        write(File(d, "exploded-jars.json"),
            libs.joinToString(",", "[", "]") { """{"coordinates":${dep(it)},"binaryClasses":[{"className":"x.A"}]}""" })
        // A single library clashes with nothing, so no duplicates file is written for it; class
        // names in this file use slashes, as in x/A.
        if (libs.size > 1) write(File(d, "duplicate-classes-compile.json"),
            """[{"className":"x/A","dependencies":[${libs.joinToString(",") { dep(it) }}]}]""")
        write(File(d, "exploding-bytecode.json"), """[{"className":"p.Main","nonAnnotationClasses":["x.A"]}]""")
        return d
    }

    private fun conflicts(json: File) =
        JsonParser.parseString(json.readText()).asJsonObject["conflicts"].asJsonArray.map { it.asJsonObject }

    private fun JsonObject.strings(key: String) = this[key].asJsonArray.map { it.asString }

    /** Focused report with one conflict between g:a:1 and g:b:2. */
    private fun focusedReport(file: File) = write(file, """{"metadata":{"projectInfo":{"name":"demo"}},"overview":{},
        "conflictsWithVulnerabilities":[],"conflictsWithoutVulnerabilities":[{"scopes":["compile"],
        "libraries":[{"coordinates":"g:a:1"},{"coordinates":"g:b:2"}]}]}""")

    @Test
    fun `duplicate class analysis writes the conflict reports, and nothing without intermediates`() {
        val out = File(dir, "out")
        val t = task<DuplicateClassAnalysisTask> { outputDir.set(out) }
        t.analyze()
        // Without intermediates, analyze writes nothing, not even the output folder.
        assertFalse(out.exists())

        intermediates(File(dir, "build"), "g:a:1", "g:b:2")
        t.analyze()
        // Destructuring takes the first conflict and throws if the list is empty, so at least one
        // conflict is required.
        val (c) = conflicts(File(out, "duplicate-class-usage-stats.json"))
        assertEquals(listOf("g:a:1", "g:b:2"), c.strings("libraries"))
        assertEquals(listOf("compile"), c.strings("scopes"))
        for (ext in listOf("md", "html")) {
            assertTrue(File(out, "duplicate-class-usage-stats.$ext").readText().contains("g:a:1 vs g:b:2"), ext)
        }
    }

    @Test
    fun `multi-module analysis reports a cross-module conflict and fails when the script fails`() {
        val core = File(dir, "core/build")
        val app = File(dir, "app/build")
        // Each module has only one library, so the clash between g:a:1 and g:b:2 exists only
        // across modules, which gives the scope cross-module.
        intermediates(core, "g:a:1")
        val appIntermediates = intermediates(app, "g:b:2")
        val t = task<MultiModuleDuplicateClassAnalysisTask> {
            buildDir.set(File(dir, "build"))
            subprojectBuildDirs.set(listOf(core, app))
        }
        t.analyze()
        // With buildDir set to dir/build, the report lands under
        // build/reports/depsurgeon/duplicate-classes.
        val (c) = conflicts(File(dir, "build/reports/depsurgeon/duplicate-classes/duplicate-class-usage-stats.json"))
        assertEquals(listOf("g:a:1", "g:b:2"), c.strings("libraries"))
        assertEquals(listOf("cross-module"), c.strings("scopes"))

        // "[{" is unparsable JSON, and the failing script is expected to surface as a
        // RuntimeException whose message names exit code 2.
        write(File(appIntermediates, "exploded-jars.json"), "[{")
        val e = assertThrows<RuntimeException> { t.analyze() }
        assertTrue(e.message!!.contains("exit code 2"), e.message)
    }

    @Test
    fun `organize moves tool outputs into supporting-data and removes the originals`() {
        val reports = File(dir, "build/reports")
        // Each file holds its own path relative to reports, so reading a moved file shows which
        // original ended up there.
        val originals = listOf("dependency-analysis/main/x.json", "cyclonedx/bom.json",
            "cyclonedx-direct/direct.json", "dependency-check-report.json").map { write(File(reports, it), it) }
        task<OrganizeOutputsTask> {}.organize()

        val data = File(reports, "depsurgeon/supporting-data")
        // Expected targets pair with the originals in order: both CycloneDX outputs go to sbom,
        // and the OWASP report goes to security.
        for ((moved, original) in listOf("dependency-analysis/main/x.json", "sbom/bom.json", "sbom/direct.json",
                "security/dependency-check-report.json").zip(originals)) {
            assertEquals(original.relativeTo(reports).path, File(data, moved).readText(), moved)
        }
        for (name in listOf("dependency-analysis", "cyclonedx", "cyclonedx-direct", "dependency-check-report.json")) {
            assertFalse(File(reports, name).exists(), name)
        }
    }

    @Test
    fun `track B prompt skips without a report and marks both kinds of pinned libraries`() {
        val report = File(dir, "build/reports/depsurgeon/depsurgeon-focused-report.json")
        val prompt = File(dir, "build/reports/depsurgeon/track-b-prompt.md")
        val t = task<TrackBPromptTask> {
            focusedReport.set(report)
            promptOutput.set(prompt)
            // Pinned g:a comes from the JSON file and g:b from the property; both are matched
            // against the versioned coordinates g:a:1 and g:b:2.
            pinnedDependencies.set(write(File(dir, "pinned-dependencies.json"), """["g:a"]"""))
            pinnedLibraries.set(listOf("g:b"))
        }
        t.generatePrompt()
        // When the report is missing, the task returns without writing a prompt and without
        // throwing.
        assertFalse(prompt.exists())

        focusedReport(report)
        t.generatePrompt()
        val text = prompt.readText()
        assertTrue(text.contains("`g:a:1` **PINNED**"), text)
        assertTrue(text.contains("`g:b:2` **PINNED**"), text)
    }

    @Test
    fun `file analysis prompt needs the report and a known conflict id`() {
        val report = File(dir, "build/report.json")
        val prompt = File(dir, "build/file-prompt.md")
        write(File(dir, "src/Hello.java"), "class Hello {}\n")
        val t = task<FileAnalysisPromptTask> {
            focusedReport.set(report)
            conflictId.set(1)
            sourceFile.set("src/Hello.java")
            projectRoot.set(dir)
            promptOutput.set(prompt)
        }
        val missing = assertThrows<GradleException> { t.generatePrompt() }
        // Unlike the Track B task, this task treats a missing report as an error, and the message
        // names the report's absolute path.
        assertTrue(missing.message!!.contains(report.absolutePath), missing.message)

        focusedReport(report)
        t.generatePrompt()
        val text = prompt.readText()
        assertTrue(text.contains("# Migration plan for `src/Hello.java`") && text.contains("class Hello {}"), text)

        // Deleting the prompt first makes the later assertFalse prove that the failing run wrote
        // nothing.
        prompt.delete()
        // The report holds a single conflict, so id 2 is unknown and generatePrompt throws.
        t.conflictId.set(2)
        assertThrows<GradleException> { t.generatePrompt() }
        assertFalse(prompt.exists())
    }

    @Test
    fun `tasks count the reports they read as inputs, and optional files may be missing`() {
        val reports = File(dir, "build/reports")
        // This subproject's build dir is picked up by the report task on its own, while the
        // multi-module task gets it through subprojectBuildDirs.
        val app = ProjectBuilder.builder().withName("app").withParent(project).build().layout.buildDirectory.get().asFile
        val report = File(dir, "report.json")
        val expected = mapOf<Task, List<File>>(
            task<DuplicateClassAnalysisTask> {} to listOf(File(reports, "dependency-analysis/main/intermediates")),
            task<MultiModuleDuplicateClassAnalysisTask> { subprojectBuildDirs.set(listOf(app)) } to
                listOf(File(app, "reports/dependency-analysis/main/intermediates")),
            task<OrganizeOutputsTask> {} to listOf(File(reports, "dependency-check-report.json")),
            task<AggregateReportTask> {} to listOf(File(reports, "depsurgeon/duplicate-classes/duplicate-class-usage-stats.json"),
                File(reports, "dependency-check-report.json"), File(app, "reports/dependency-check-report.json")),
            task<FileAnalysisPromptTask> { focusedReport.set(report) } to listOf(report),
            task<TrackBPromptTask> { focusedReport.set(report) } to listOf(report),
        )
        // containsAll lets a task declare more inputs than listed; only the listed files must be
        // among them.
        for ((t, files) in expected) assertTrue(t.inputs.files.files.containsAll(files), t.javaClass.name)

        // a missing Track B analysis or pinned file is skipped by the task, not refused by Gradle
        assertFalse(FileAnalysisPromptTask::class.java.getMethod("getTrackBAnalysis").isAnnotationPresent(InputFile::class.java))
        assertFalse(TrackBPromptTask::class.java.getMethod("getPinnedDependencies").isAnnotationPresent(InputFile::class.java))
    }
}
