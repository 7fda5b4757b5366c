/*
 * Tests FocusedReportAggregator and AggregateReportTask on hand-written JSON shaped like the
 * duplicate-class stats, an OWASP dependency-check report and a CycloneDX SBOM. The helpers nest:
 * use gives one library's class usage, scope wraps it with a dominance status, conflict adds the
 * libraries and class names, and stats lists the conflicts, while vuln and owasp build CVEs keyed
 * by package URL. The second test runs the task over a root and a subproject, so two OWASP reports
 * get merged.
 */
package io.github.mirilia.depsurgeon.aggregator

import com.google.gson.Gson
import io.github.mirilia.depsurgeon.model.FocusedDepSurgeonReport
import io.github.mirilia.depsurgeon.model.ProjectInfo
import io.github.mirilia.depsurgeon.model.ToolVersions
import io.github.mirilia.depsurgeon.tasks.AggregateReportTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FocusedReportTest {
    @TempDir
    lateinit var dir: File

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Passing a null file leaves source_file out of the JSON entirely, which is how the case
     * without a source file is built.
     */
    private fun use(lib: String, file: String?) =
        """{"$lib":{"x.Dup":[{"project_class":"p.P"${file?.let { ",\"source_file\":\"$it\"" } ?: ""}}]}}"""

    private fun scope(status: String, dominant: String?, usage: String = "{}") =
        """{"stats":{},"dominance":{"status":"$status",""" +
            (dominant?.let { "\"dominant_library\":\"$it\"," } ?: "") + """"reason":"r"},"per_library_usage":$usage}"""

    /**
     * Every conflict lists the same three duplicate class names, and used generates that many used
     * names, x.U0, x.U1 and so on, so the totals are predictable.
     */
    private fun conflict(libs: List<String>, used: Int, scopes: String) =
        """{"libraries":${libs.map { "\"$it\"" }},"scopes":["compileClasspath"],""" +
            """"duplicate_class_names":["x.Dup","x.Other","x.Third"],"duplicate_used_names":${List(used) { "\"x.U$it\"" }},""" +
            """"per_scope":$scopes}"""

    private fun stats(vararg conflicts: String) = """{"conflicts":[${conflicts.joinToString(",")}]}"""

    private fun vuln(cve: String, severity: String, score: Double) =
        """{"name":"$cve","severity":"$severity","cvssv3":{"baseScore":$score,"attackVector":"LOCAL","version":"3.1"},""" +
            """"cwes":["CWE-1"],"description":"d","references":[{"url":"https://x/$cve"}]}"""

    /**
     * Each dependency gets exactly one package id, the purl that ties its vulnerabilities to
     * coordinates such as g:a:1.
     */
    private fun owasp(vararg deps: Pair<String, List<String>>) = """{"dependencies":[${
        deps.joinToString(",") { (purl, vulns) ->
            """{"fileName":"f.jar","packages":[{"id":"$purl"}],"vulnerabilities":[${vulns.joinToString(",")}]}"""
        }
    }]}"""

    @Test
    fun `aggregate splits by CVEs, summarises each conflict, builds the overview and joins the SBOM`() {
        val dup = write("dup.json", stats(
            // first scope clear for g:a:1; a later scope naming g:b:1 is ignored
            conflict(listOf("g:a:1", "g:b:1", "g:d:1"), 2,
                """{"compileClasspath":${scope("clear", "g:a:1", use("g:a:1", "A.kt"))},"runtimeClasspath":${scope("clear", "g:b:1", use("g:b:1", "B.kt"))}}"""),
            // first scope "tied" names a library: no dominance even though a later scope is clear
            conflict(listOf("g:c:1", "g:d:1"), 1,
                """{"compileClasspath":${scope("tied", "g:c:1", use("g:c:1", "A.kt"))},"runtimeClasspath":${scope("clear", "g:c:1")}}"""),
            // status matching is exact: "Clear" is not "clear"; a location without a source file is skipped
            conflict(listOf("g:e:1", "g:d:1"), 0, """{"compileClasspath":${scope("Clear", "g:e:1", use("g:e:1", null))}}"""),
        ))
        // Only g:a:1 and g:b:1 get CVEs, while g:c:1, g:d:1 and g:e:1 get none, so only the first
        // conflict lands among those with vulnerabilities.
        val cve = write("owasp.json", owasp(
            "pkg:maven/g/a@1" to listOf(vuln("CVE-1", "HIGH", 7.1), vuln("CVE-2", "CRITICAL", 9.8)),
            "pkg:maven/g/b@1" to listOf(vuln("CVE-3", "HIGH", 8.0), vuln("CVE-4", "HIGH", 4.0)),
        ))
        // The SBOM describes only g:a:1's component, so that library alone gets a purl and
        // licenses.
        val bom = write("bom.json", """{"components":[{"name":"a","version":"1","purl":"pkg:maven/g/a@1?type=jar",""" +
            """"licenses":[{"license":{"id":"Apache-2.0"}}]}]}""")

        val report = FocusedReportAggregator().aggregate(dup, cve, bom, ProjectInfo("p", "g", "1", "8.10"), ToolVersions("0.1.0", null, null, null))

        assertEquals(listOf(listOf("g:a:1", "g:b:1", "g:d:1")), report.conflictsWithVulnerabilities.map { c -> c.libraries.map { it.coordinates } })
        assertEquals(listOf("g:c:1", "g:e:1"), report.conflictsWithoutVulnerabilities.map { it.libraries[0].coordinates })

        val withCves = report.conflictsWithVulnerabilities.single()
        with(withCves.summary) {
            // The 3 is the three duplicate class names and the 2 is the used count passed to
            // conflict.
            assertEquals(listOf(3, 2), listOf(totalDuplicateClasses, duplicateClassesUsed))
            // libraries, not CVEs, are counted (g:d:1 has none); g:a:1 has both HIGH and CRITICAL, so it counts in both
            assertEquals(listOf(2, 1, 4), listOf(librariesWithHighSeverityCves, librariesWithCriticalCves, totalVulnerabilities))
            // The highest score across all of this conflict's CVEs is CVE-2's 9.8 on g:a:1.
            assertEquals(9.8, highestCvssScore)
            assertEquals(true to "g:a:1", hasClearDominance to dominantLibrary)
        }
        val a = withCves.libraries[0]
        // The vector prefix is built from the CVSS version and the attack vector, giving
        // CVSS:3.1/AV:LOCAL; only the part before /AC is checked.
        assertEquals("CVSS:3.1/AV:LOCAL", a.vulnerabilities[0].cvssVector?.substringBefore("/AC"))
        assertEquals(listOf("CWE-1", "https://x/CVE-1"), listOf(a.vulnerabilities[0].cwe, a.vulnerabilities[0].references.single()))
        // The purl comes from the SBOM and keeps its ?type=jar qualifier, rather than OWASP's
        // pkg:maven/g/a@1.
        assertEquals("pkg:maven/g/a@1?type=jar", a.purl)
        assertEquals(listOf("Apache-2.0"), a.componentInfo?.licenses)
        assertNull(withCves.libraries[1].purl, "no SBOM component for g:b:1")

        // With no CVEs the highest score is null rather than 0.0, while the total is 0.
        for (c in report.conflictsWithoutVulnerabilities) {
            assertEquals(false to null, c.summary.hasClearDominance to c.summary.dominantLibrary, c.libraries[0].coordinates)
            assertEquals(0 to null, c.summary.totalVulnerabilities to c.summary.highestCvssScore)
        }

        with(report.overview) {
            assertEquals(listOf(3, 1, 2), listOf(conflictsDetected, conflictsWithKnownCves, conflictsWithoutKnownCves))
            // Severity is read from the label, not the score: CVE-4 is HIGH at 4.0, so HIGH counts
            // CVE-1, CVE-3 and CVE-4, which gives 3.
            assertEquals(listOf(4, 1, 3), listOf(totalVulnerabilities, criticalVulnerabilitiesInConflicts, highVulnerabilitiesInConflicts))
            assertEquals(3, totalDuplicateClassesUsed)
            assertEquals(2, affectedSourceFiles, "A.kt in two conflicts counts once; B.kt once; null skipped")
        }
    }

    @Test
    fun `task writes nothing without duplicate stats, then merges root and subproject OWASP keeping the higher score`() {
        val root = ProjectBuilder.builder().withProjectDir(dir).build()
        // The subproject only has to exist under core, so that the task finds its OWASP report at
        // core/build/reports.
        ProjectBuilder.builder().withName("core").withParent(root).withProjectDir(File(dir, "core")).build()
        val task = root.tasks.register("depSurgeonReport", AggregateReportTask::class.java).get()
        // root sees CVE-1 lower and CVE-2 higher than the subproject, so "keep last" or "keep first" would fail
        write("build/reports/dependency-check-report.json",
            owasp("pkg:maven/g/a@1" to listOf(vuln("CVE-1", "HIGH", 5.0), vuln("CVE-2", "HIGH", 8.0))))
        write("core/build/reports/dependency-check-report.json",
            owasp("pkg:maven/g/a@1" to listOf(vuln("CVE-1", "CRITICAL", 9.1), vuln("CVE-2", "MEDIUM", 3.0))))
        val focused = File(dir, "build/reports/depsurgeon/depsurgeon-focused-report.json")

        task.aggregate()
        assertFalse(focused.exists(), "no focused report without duplicate-class stats")

        write("build/reports/depsurgeon/duplicate-classes/duplicate-class-usage-stats.json",
            stats(conflict(listOf("g:a:1", "g:z:1"), 1, """{"compileClasspath":${scope("clear", "g:a:1")}}""")))
        task.aggregate()

        val report = Gson().fromJson(focused.readText(), FocusedDepSurgeonReport::class.java)
        val vulns = report.conflictsWithVulnerabilities.single().libraries[0].vulnerabilities
        // For each CVE id the higher score wins across the reports: CVE-1 takes 9.1 from core, and
        // CVE-2 keeps 8.0 from root.
        assertEquals(listOf("CVE-1" to 9.1, "CVE-2" to 8.0), vulns.map { it.cveId to it.cvssScore })
        // A CVE found in both reports counts once, so the total is 2 CVEs, not the 4 entries
        // across both reports.
        assertEquals(2, report.overview.totalVulnerabilities)
    }
}
