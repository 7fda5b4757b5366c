/*
 * Builds a focused report: a JSON duplicate-class analysis supplies the list of conflicts, and an
 * optional OWASP report and an optional CycloneDX SBOM add data to it. Both optional sources are
 * looked up by the same library coordinate string. Parsed RawConflict values go through
 * enrichment, which produces DuplicateClassConflict objects carrying a placeholder summary that is
 * then replaced by a computed one. The report overview is derived from the same enriched list.
 * Conflicts are split by whether any library has a vulnerability, and the report metadata records
 * the generation time and the absolute paths of the input files.
 */
package io.github.mirilia.depsurgeon.aggregator

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.github.mirilia.depsurgeon.model.ComponentInfo
import io.github.mirilia.depsurgeon.model.ConflictSummary
import io.github.mirilia.depsurgeon.model.DominanceSignal
import io.github.mirilia.depsurgeon.model.DuplicateClassConflict
import io.github.mirilia.depsurgeon.model.FocusedDepSurgeonReport
import io.github.mirilia.depsurgeon.model.LibraryInConflict
import io.github.mirilia.depsurgeon.model.MethodAccess
import io.github.mirilia.depsurgeon.model.ProjectInfo
import io.github.mirilia.depsurgeon.model.ReportMetadata
import io.github.mirilia.depsurgeon.model.ReportOverview
import io.github.mirilia.depsurgeon.model.ScopeAnalysis
import io.github.mirilia.depsurgeon.model.SourceDataReferences
import io.github.mirilia.depsurgeon.model.ToolVersions
import io.github.mirilia.depsurgeon.model.UsageLocation
import io.github.mirilia.depsurgeon.model.Vulnerability
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.time.Instant

/**
 * Aggregates data from multiple sources into a focused report.
 * Starts with duplicate-classes, adds CVEs and SBOM data.
 */
class FocusedReportAggregator {

  /**
   * The duplicate-class file is read with no existence check, so it must exist and parse; the
   * OWASP and SBOM files are each used only when non-null and present on disk.
   */
  fun aggregate(
    duplicateClassAnalysisFile: File,
    owaspReportFile: File?,
    sbomFile: File?,
    projectInfo: ProjectInfo,
    toolVersions: ToolVersions
  ): FocusedDepSurgeonReport {

    // Parse duplicate-classes analysis (primary source)
    val duplicateAnalysis = parseDuplicateClassAnalysis(duplicateClassAnalysisFile)

    // Parse OWASP report for CVE data
    val cveMap = if (owaspReportFile?.exists() == true) {
      OwaspDependencyCheckParser().parse(owaspReportFile)
    } else {
      // When an optional input is absent, an empty map means every lookup in enrichment misses, so
      // libraries get no vulnerabilities and a null purl and componentInfo instead of causing a
      // failure.
      emptyMap()
    }

    // Parse SBOM for package URLs and metadata
    val componentMap = if (sbomFile?.exists() == true) {
      CycloneDxParser().parseComponents(sbomFile)
    } else {
      emptyMap()
    }

    // Enrich each conflict with CVE and SBOM data
    val enrichedConflicts = duplicateAnalysis.map { conflict ->
      val enriched = enrichConflictWithCveAndSbom(conflict, cveMap, componentMap)
      // The summary must be computed after enrichment because it reads the vulnerabilities and
      // per-scope dominance that enrichment fills in; copy swaps out the placeholder summary.
      enriched.copy(summary = buildConflictSummary(enriched))
    }

    // Separate conflicts with and without vulnerabilities
    val conflictsWithCves = enrichedConflicts.filter { conflict ->
      conflict.libraries.any { it.vulnerabilities.isNotEmpty() }
    }
    // This filter is the exact complement of the one above, so each conflict lands in exactly one
    // list; a conflict with an empty library list counts as having no CVEs.
    val conflictsWithoutCves = enrichedConflicts.filter { conflict ->
      conflict.libraries.all { it.vulnerabilities.isEmpty() }
    }

    val overview = buildReportOverview(enrichedConflicts)

    // Instant.toString gives an ISO-8601 UTC timestamp.
    val metadata = ReportMetadata(
      generatedAt = Instant.now().toString(),
      projectInfo = projectInfo,
      toolVersions = toolVersions
    )

    return FocusedDepSurgeonReport(
      metadata = metadata,
      overview = overview,
      conflictsWithVulnerabilities = conflictsWithCves,
      conflictsWithoutVulnerabilities = conflictsWithoutCves,
      sourceData = SourceDataReferences(
        duplicateClassAnalysis = duplicateClassAnalysisFile.absolutePath,
        owaspReport = owaspReportFile?.absolutePath,
        sbom = sbomFile?.absolutePath
      )
    )
  }

  /**
   * Parses the duplicate-class analysis file.
   */
  private fun parseDuplicateClassAnalysis(file: File): List<RawConflict> {
    // The whole file is read as UTF-8, and the root must be a JSON object; the conflict keys below
    // are read without null checks, unlike the optional fields parsed later.
    val json = InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { JsonParser.parseReader(it) }.asJsonObject
    val conflictsArray = json.getAsJsonArray("conflicts")

    return conflictsArray.map { conflictElement ->
      val conflictObj = conflictElement.asJsonObject
      RawConflict(
        libraries = conflictObj.getAsJsonArray("libraries").map { it.asString },
        scopes = conflictObj.getAsJsonArray("scopes").map { it.asString },
        duplicateClassNames = conflictObj.getAsJsonArray("duplicate_class_names").map { it.asString },
        duplicateUsedNames = conflictObj.getAsJsonArray("duplicate_used_names").map { it.asString },
        perScope = parsePerScopeData(conflictObj.getAsJsonObject("per_scope"))
      )
    }
  }

  /**
   * Produces one RawScopeData per scope key, in the order the keys appear in the JSON; each scope
   * needs stats, dominance and per_library_usage objects.
   */
  private fun parsePerScopeData(perScopeObj: JsonObject): Map<String, RawScopeData> {
    return perScopeObj.entrySet().associate { (scope, scopeData) ->
      val scopeObj = scopeData.asJsonObject

      val stats = parseLibraryStats(scopeObj.getAsJsonObject("stats"))
      val dominance = parseDominance(scopeObj.getAsJsonObject("dominance"))
      val usageLocations = parseUsageLocations(scopeObj.getAsJsonObject("per_library_usage"))

      scope to RawScopeData(stats, dominance, usageLocations)
    }
  }

  /**
   * Maps library coordinates to their class counts; all six numeric fields are required.
   */
  private fun parseLibraryStats(statsByLibraryObj: JsonObject): Map<String, LibraryStats> {
    return statsByLibraryObj.entrySet().associate { (coordinates, stats) ->
      val statsObj = stats.asJsonObject

      coordinates to LibraryStats(
        totalClasses = statsObj["total_classes"].asInt,
        usedClasses = statsObj["used_classes"].asInt,
        usedPct = statsObj["used_pct"].asDouble,
        duplicateClasses = statsObj["duplicate_classes"].asInt,
        duplicateUsed = statsObj["duplicate_used"].asInt,
        uniqueUsed = statsObj["unique_used"].asInt
      )
    }
  }

  /**
   * Only dominant_library and dominant_share may be missing and become null; status and reason are
   * required.
   */
  private fun parseDominance(dominanceObj: JsonObject): DominanceSignal {
    return DominanceSignal(
      status = dominanceObj["status"].asString,
      dominantLibrary = dominanceObj["dominant_library"]?.asString,
      dominantShare = dominanceObj["dominant_share"]?.asDouble,
      reason = dominanceObj["reason"].asString
    )
  }

  /**
   * The map nests three levels: coordinates, then used class name, then locations. For example,
   * {"g:a:1": {"com.x.Foo": [{"project_class": "App"}]}} yields one location with sourceFile null,
   * usageType "unknown" and methods null.
   */
  private fun parseUsageLocations(usageObj: JsonObject): Map<String, Map<String, List<UsageLocation>>> {
    return usageObj.entrySet().associate { (coordinates, classUsagesObj) ->
      coordinates to classUsagesObj.asJsonObject.entrySet().associate { (className, locations) ->
        className to locations.asJsonArray.map { locationElement ->
          val locationObj = locationElement.asJsonObject
          UsageLocation(
            projectClass = locationObj["project_class"].asString,
            sourceFile = locationObj["source_file"]?.asString,
            usageType = locationObj["usage_type"]?.asString ?: "unknown",
            methods = locationObj.getAsJsonArray("methods")?.map { methodElement ->
              val methodObj = methodElement.asJsonObject
              MethodAccess(
                name = methodObj["name"]?.asString ?: "unknown",
                descriptor = methodObj["descriptor"]?.asString
              )
            }
          )
        }
      }
    }
  }

  /**
   * Each library takes its stats from the first scope, in parse order, whose stats include its
   * coordinates; if no scope lists it, all counts are zero. The CVE and SBOM lookups match only
   * when those sources key libraries by exactly the same coordinate string.
   */
  private fun enrichConflictWithCveAndSbom(
    conflict: RawConflict,
    cveMap: Map<String, List<Vulnerability>>,
    componentMap: Map<String, ComponentInfo>
  ): DuplicateClassConflict {

    val enrichedLibraries = conflict.libraries.map { coordinates ->
      val stats = conflict.perScope.values.firstNotNullOfOrNull { scopeData ->
        scopeData.stats[coordinates]
      } ?: LibraryStats(0, 0, 0.0, 0, 0, 0)

      LibraryInConflict(
        coordinates = coordinates,
        purl = componentMap[coordinates]?.purl,
        totalClasses = stats.totalClasses,
        usedClasses = stats.usedClasses,
        usedPercentage = stats.usedPct,
        duplicateClasses = stats.duplicateClasses,
        duplicateUsed = stats.duplicateUsed,
        uniqueUsed = stats.uniqueUsed,
        vulnerabilities = cveMap[coordinates] ?: emptyList(),
        componentInfo = componentMap[coordinates]
      )
    }

    // Per-scope stats are dropped at this point because they were already copied onto each
    // library; only dominance and usage locations are kept.
    val perScopeAnalysis = conflict.perScope.mapValues { (_, scopeData) ->
      ScopeAnalysis(
        dominance = scopeData.dominance,
        usageLocations = scopeData.usageLocations
      )
    }

    return DuplicateClassConflict(
      libraries = enrichedLibraries,
      scopes = conflict.scopes,
      duplicateClassNames = conflict.duplicateClassNames,
      duplicateUsedNames = conflict.duplicateUsedNames,
      perScopeAnalysis = perScopeAnalysis,
      summary = ConflictSummary(0, 0, 0, 0, 0, null, false, null) // Will be computed later
    )
  }

  /**
   * The severity fields count libraries, not vulnerabilities, and match the exact uppercase
   * strings. For example, library A with [HIGH, HIGH, CRITICAL] and library B with [HIGH] give 2
   * high, 1 critical and 4 total. highestCvss is null when no vulnerability has a score.
   */
  private fun buildConflictSummary(conflict: DuplicateClassConflict): ConflictSummary {
    val libraries = conflict.libraries
    val librariesWithHighCves = libraries.count { lib ->
      lib.vulnerabilities.any { it.severity == "HIGH" }
    }
    val librariesWithCriticalCves = libraries.count { lib ->
      lib.vulnerabilities.any { it.severity == "CRITICAL" }
    }

    val totalCves = libraries.sumOf { it.vulnerabilities.size }
    val highestCvss = libraries.flatMap { it.vulnerabilities }
      .mapNotNull { it.cvssScore }
      .maxOrNull()

    // Dominance is read only from the first scope in map order, and other scopes do not affect the
    // summary; a dominant library is reported only when that status is "clear".
    val firstScopeAnalysis = conflict.perScopeAnalysis.values.firstOrNull()
    val dominance = firstScopeAnalysis?.dominance
    val hasClearDominance = dominance?.status == "clear"
    val dominantLibrary = if (hasClearDominance) dominance?.dominantLibrary else null

    return ConflictSummary(
      totalDuplicateClasses = conflict.duplicateClassNames.size,
      duplicateClassesUsed = conflict.duplicateUsedNames.size,
      librariesWithHighSeverityCves = librariesWithHighCves,
      librariesWithCriticalCves = librariesWithCriticalCves,
      totalVulnerabilities = totalCves,
      highestCvssScore = highestCvss,
      hasClearDominance = hasClearDominance,
      dominantLibrary = dominantLibrary
    )
  }

  /**
   * Unlike the per-conflict summary, these counts are per vulnerability. There is no
   * deduplication, so a library that appears in two conflicts contributes its CVEs twice.
   */
  private fun buildReportOverview(conflicts: List<DuplicateClassConflict>): ReportOverview {
    val conflictsWithVulnerabilities = conflicts.count { conflict ->
      conflict.libraries.any { it.vulnerabilities.isNotEmpty() }
    }

    val allVulnerabilities = conflicts.flatMap { conflict ->
      conflict.libraries.flatMap { it.vulnerabilities }
    }

    val criticalCount = allVulnerabilities.count { it.severity == "CRITICAL" }
    val highCount = allVulnerabilities.count { it.severity == "HIGH" }

    val totalDuplicateClassesUsed = conflicts.sumOf { it.duplicateUsedNames.size }

    // Source files are gathered across every conflict, scope, library and class, skipping
    // locations with a null sourceFile; toSet makes each file count once in affectedSourceFiles.
    val allSourceFiles = conflicts.flatMap { conflict ->
      conflict.perScopeAnalysis.values.flatMap { scopeAnalysis ->
        scopeAnalysis.usageLocations.values.flatMap { classUsages ->
          classUsages.values.flatMap { locations ->
            locations.mapNotNull { it.sourceFile }
          }
        }
      }
    }.toSet()

    // conflictsWithoutKnownCves is derived by subtraction, which agrees with the complementary
    // filters in aggregate.
    return ReportOverview(
      conflictsDetected = conflicts.size,
      conflictsWithKnownCves = conflictsWithVulnerabilities,
      conflictsWithoutKnownCves = conflicts.size - conflictsWithVulnerabilities,
      totalVulnerabilities = allVulnerabilities.size,
      criticalVulnerabilitiesInConflicts = criticalCount,
      highVulnerabilitiesInConflicts = highCount,
      totalDuplicateClassesUsed = totalDuplicateClassesUsed,
      affectedSourceFiles = allSourceFiles.size
    )
  }
}
