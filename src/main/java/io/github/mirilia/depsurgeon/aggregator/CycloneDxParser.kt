/*
 * Builds a map from Maven group:artifact:version coordinates to component metadata, read from a
 * CycloneDX JSON bill of materials. parseComponents walks the components array and calls
 * purlToCoordinates to turn each package URL into the map key. Components without a usable Maven
 * purl are dropped.
 */
package io.github.mirilia.depsurgeon.aggregator

import com.google.gson.JsonParser

import io.github.mirilia.depsurgeon.model.ComponentInfo

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

import kotlin.text.Charsets

/**
 * Parses CycloneDX JSON files to extract metadata
 */
class CycloneDxParser {

    fun parseComponents(bomFile: File): Map<String, ComponentInfo> {
        // A missing file yields an empty map rather than an error.
        if (!bomFile.exists()) return emptyMap()

        val root = InputStreamReader(FileInputStream(bomFile), Charsets.UTF_8).use {
            JsonParser.parseReader(it)
        }.asJsonObject

        val components = root.getAsJsonArray("components") ?: return emptyMap()

        // If two components share coordinates, the later one overwrites the earlier when the pairs
        // become a map.
        return components.mapNotNull { element ->
            val obj = element.asJsonObject
            val purl = obj.get("purl")?.asString ?: return@mapNotNull null
            val coordinates = purlToCoordinates(purl) ?: return@mapNotNull null

            val licenses = obj.getAsJsonArray("licenses")
                ?.mapNotNull { licenseElem ->
                    val licenseObj = licenseElem.asJsonObject.getAsJsonObject("license")
                    // License entries without a license.id are skipped.
                    licenseObj?.get("id")?.asString
                }
                ?: emptyList()

            coordinates to ComponentInfo(
                name = obj.get("name")?.asString,
                version = obj.get("version")?.asString,
                description = obj.get("description")?.asString,
                licenses = licenses,
                purl = purl
            )
        }.toMap()
    }

    private fun purlToCoordinates(purl: String): String? {
        // Parse: pkg:maven/group/artifact@version, dropping qualifiers such as ?type=jar
        val regex = Regex("""pkg:maven/([^/]+)/([^@]+)@([^?#]+)""")
        val match = regex.find(purl) ?: return null
        val (group, artifact, version) = match.destructured
        return "$group:$artifact:$version"
    }
}
