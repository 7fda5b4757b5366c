/*
 * Reads a dependency-check JSON report and groups its vulnerabilities by the Maven coordinate
 * "group:artifact:version". parse checks the file and parses it with Gson, then walks each
 * dependency. extractPurl takes the dependency's first package id, purlToCoordinates turns it into
 * the map key, and each vulnerability entry becomes a Vulnerability filed under that key.
 */
package io.github.mirilia.depsurgeon.aggregator

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.github.mirilia.depsurgeon.model.Vulnerability
import java.io.File
import org.gradle.api.logging.Logging

class OwaspDependencyCheckParser {
    private val logger = Logging.getLogger(OwaspDependencyCheckParser::class.java)

    /**
     * A missing, empty or unparsable report is logged and returns an empty map rather than
     * throwing, so callers see it the same as a report with no findings.
     */
    fun parse(reportFile: File): Map<String, List<Vulnerability>> {
        if (!reportFile.exists()) {
            logger.warn("OWASP report file does not exist: ${reportFile.absolutePath}")
            return emptyMap()
        }
        if (reportFile.length() == 0L) {
            logger.warn("OWASP report file is empty: ${reportFile.absolutePath}")
            return emptyMap()
        }

        val json = try {
            // use closes the reader after parsing; asJsonObject is inside the try, so a root that
            // is not a JSON object also ends in the catch.
            reportFile.inputStream().reader().use { JsonParser.parseReader(it) }.asJsonObject
        } catch (e: Exception) {
            logger.error("Failed to parse OWASP report JSON: ${reportFile.absolutePath}", e)
            return emptyMap()
        }

        val dependencies = json.getAsJsonArray("dependencies")
        if (dependencies == null || dependencies.size() == 0) {
            logger.info("OWASP report contains no dependencies (clean scan - no vulnerabilities found)")
            return emptyMap()
        }

        val result = mutableMapOf<String, MutableList<Vulnerability>>()

        for (dep in dependencies) {
            val depObj = dep.asJsonObject
            val purl = extractPurl(depObj)
            // Dependencies without a Maven package URL are skipped, as are those with no
            // vulnerabilities array.
            val coordinate = purlToCoordinates(purl) ?: continue
            val vulnsArr = depObj.getAsJsonArray("vulnerabilities") ?: continue

            for (vulnElem in vulnsArr) {
                val vulnObj = vulnElem.asJsonObject
                // A missing name or severity becomes "UNKNOWN". cvssVector is null when cvssv3 or
                // its version is absent; otherwise each field is appended as read, so version
                // "3.1" with attackVector "NETWORK" gives "CVSS:3.1/AV:NETWORK/...". Only the
                // first CWE and only references that have a url are kept.
                val vuln = Vulnerability(
                    cveId       = vulnObj.get("name")?.asString            ?: "UNKNOWN",
                    severity    = vulnObj.get("severity")?.asString        ?: "UNKNOWN",
                    cvssScore   = vulnObj.getAsJsonObject("cvssv3")?.get("baseScore")?.asDouble,
                    cvssVector  = vulnObj.getAsJsonObject("cvssv3")
                        ?.let { c ->
                            val version = c.get("version")?.asString ?: return@let null
                            "CVSS:$version" +
                                "/AV:${c.get("attackVector")?.asString}" +
                                "/AC:${c.get("attackComplexity")?.asString}" +
                                "/PR:${c.get("privilegesRequired")?.asString}" +
                                "/UI:${c.get("userInteraction")?.asString}" +
                                "/S:${c.get("scope")?.asString}" +
                                "/C:${c.get("confidentialityImpact")?.asString}" +
                                "/I:${c.get("integrityImpact")?.asString}" +
                                "/A:${c.get("availabilityImpact")?.asString}"
                        },
                    description = vulnObj.get("description")?.asString,
                    cwe         = vulnObj.getAsJsonArray("cwes")
                        ?.firstOrNull()?.asString,
                    references  = vulnObj.getAsJsonArray("references")
                        ?.mapNotNull { it.asJsonObject.get("url")?.asString }
                        ?: emptyList(),
                )
                // Report entries that resolve to the same coordinate share one list, in report
                // order.
                result.getOrPut(coordinate) { mutableListOf() }.add(vuln)
            }
        }

        return result
    }

    private fun extractPurl(dep: JsonObject): String? =
        dep.getAsJsonArray("packages")
            ?.firstOrNull()
            ?.asJsonObject
            ?.get("id")
            ?.asString

    private fun purlToCoordinates(purl: String?): String? {
        if (purl == null) return null
        val regex = Regex("pkg:maven/([^/]+)/([^@]+)@(.+)")
        val  match = regex.find(purl) ?: return null
        val (group, artifact, version) = match.destructured
        return "$group:$artifact:$version"
    }
}
