"""Tests for the Track B / file-analysis prompt scripts (run as subprocesses)."""
import json
import os
import subprocess
import sys
import tempfile
import unittest

SCRIPTS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "main", "resources", "scripts")


def loc(project_class, source_file):
    return {"projectClass": project_class, "sourceFile": source_file, "usageType": "method_call",
            "methods": [{"name": "join", "descriptor": "(Ljava/lang/Iterable;)Ljava/lang/String;"}]}


def lib(coords, vulns=()):
    return {"coordinates": coords, "totalClasses": 10, "usedClasses": 2, "usedPercentage": 20.0,
            "duplicateClasses": 5, "duplicateUsed": 1, "uniqueUsed": 1, "vulnerabilities": list(vulns)}


def conflict(a, b, locations, vulns=()):
    return {"libraries": [lib(a, vulns), lib(b)], "scopes": ["compile"],
            "duplicateClassNames": ["com/google/common/base/Joiner"],
            "duplicateUsedNames": ["com.google.common.base.Joiner"],
            "perScopeAnalysis": {"compile": {
                "dominance": {"status": "clear", "dominantLibrary": a, "dominantShare": 0.9, "reason": "most used"},
                "usageLocations": {a: {"com/google/common/base/Joiner": locations}}}},
            "summary": {"totalDuplicateClasses": 5, "duplicateClassesUsed": 1}}


CVE = {"cveId": "CVE-2023-2976", "severity": "HIGH", "cvssScore": 7.1, "cvssVector": "AV:L/AC:L", "references": []}
REPORT = {
    "metadata": {"generatedAt": "now", "projectInfo": {"name": "demo", "group": "ex", "version": "1"}},
    "conflictsWithVulnerabilities": [conflict(
        "com.google.guava:guava:31.0", "com.google.collections:google-collections:1.0",
        [loc(f"com/ex/C{i}", f"C{i}.java") for i in range(7)] + [loc("com.ex.app.Hello", "Hello.java"), loc("com.other.Hello", "Hello.java")], [CVE])],
    "conflictsWithoutVulnerabilities": [conflict("org.a:one:1", "org.b:two:2", [loc("com.ex.Other", "Other.java")])],
}


class ScriptCase(unittest.TestCase):
    def setUp(self):
        self.tmp = tempfile.TemporaryDirectory()
        self.dir = self.tmp.name
        self.report = self.write("report.json", REPORT)

    def tearDown(self):
        self.tmp.cleanup()

    def write(self, name, data):
        path = os.path.join(self.dir, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w", encoding="utf-8") as f:
            f.write(data if isinstance(data, str) else json.dumps(data))
        return path

    def run_script(self, script, *args):
        return subprocess.run([sys.executable, os.path.join(SCRIPTS, script), *args],
                              capture_output=True, text=True)

    def read(self, path):
        with open(path, encoding="utf-8") as f:
            return f.read()


class TrackBPromptTest(ScriptCase):
    def test_prompt_numbers_conflicts_marks_pins_and_caps_locations(self):
        pinned = self.write("pinned-dependencies.json", ["com.google.guava:guava"])
        out = os.path.join(self.dir, "out", "prompt.md")
        r = self.run_script("build_track_b_prompt.py", "--report", self.report, "--output", out,
                            "--max-locations", "3", "--pinned", pinned, "--pinned-libraries", "org.b:two:2, x:y")
        self.assertEqual(r.returncode, 0, r.stderr)
        self.assertIn("2 conflict", r.stdout)
        text = self.read(out)
        self.assertIn("## Conflict 1", text)
        self.assertIn("## Conflict 2", text)
        self.assertIn("`com.google.guava:guava:31.0` **PINNED**", text)
        self.assertIn("`org.b:two:2` **PINNED**", text)
        self.assertNotIn("`org.a:one:1` **PINNED**", text)
        self.assertIn("3 of 9 shown", text)
        self.assertEqual(text.count("uses `com.google.common.base.Joiner`"), 4)  # 3 + 1 in conflict 2
        self.assertIn("CVE-2023-2976 (HIGH, CVSS 7.1, AV:L/AC:L)", text)
        self.assertIn('"conflict_id"', text)  # schema embedded


class ValidatorTest(ScriptCase):
    def validate(self, answer):
        return self.run_script("validate_track_b_output.py", "--input", self.write("answer.json", answer))

    def test_accepts_valid_answer(self):
        r = self.validate({"conflicts": [
            {"conflict_id": 1, "decision": "keep_one", "keep": "com.google.guava:guava:31.0",
             "remove": ["com.google.collections:google-collections:1.0"], "rationale": "guava dominates"},
            {"conflict_id": 2, "decision": "needs_review", "rationale": "no usage data"}]})
        self.assertEqual(r.returncode, 0, r.stderr)
        self.assertIn("OK", r.stdout)

    def test_refuses_missing_field_bad_enum_and_bad_json(self):
        r = self.validate({"conflicts": [{"conflict_id": 1, "decision": "keep_one"}]})
        self.assertEqual(r.returncode, 1)
        self.assertIn("$.conflicts[0]: missing required field 'rationale'", r.stderr)
        r = self.validate({"conflicts": [{"conflict_id": 0, "decision": "drop", "rationale": "x"}]})
        self.assertEqual(r.returncode, 1)
        self.assertIn("$.conflicts[0].decision", r.stderr)
        self.assertIn("$.conflicts[0].conflict_id", r.stderr)
        r = self.validate("```json\n{}\n```")
        self.assertEqual(r.returncode, 1)
        self.assertIn("not valid JSON", r.stderr)


class FileAnalysisPromptTest(ScriptCase):
    SOURCE = "src/main/java/com/ex/app/Hello.java"

    def setUp(self):
        super().setUp()
        self.write(self.SOURCE, "package com.ex.app;\nclass Hello {}\n")
        self.out = os.path.join(self.dir, "build", "file-analysis", "Hello-prompt.md")

    def file_prompt(self, conflict_id="1", source=SOURCE, *extra):
        return self.run_script("build_file_analysis_prompt.py", "--report", self.report, "--conflict-id",
                               conflict_id, "--source-file", source, "--project-root", self.dir,
                               "--output", self.out, *extra)

    def test_prompt_with_and_without_track_b(self):
        r = self.file_prompt()
        self.assertEqual(r.returncode, 0, r.stderr)
        self.assertIn(self.out, r.stdout)
        text = self.read(self.out)
        self.assertIn("`com.google.common.base.Joiner` used by `com.ex.app.Hello`", text)
        self.assertNotIn("com.ex.C1", text)
        self.assertNotIn("com.other.Hello", text)  # same file name, other package
        self.assertIn("```java\npackage com.ex.app;", text)
        self.assertNotIn("## Track B decision", text)
        analysis = self.write("track-b-analysis.json", {"conflicts": [
            {"conflict_id": 1, "decision": "keep_one", "keep": "com.google.guava:guava:31.0", "rationale": "dominant"}]})
        r = self.file_prompt("1", self.SOURCE, "--track-b-analysis", analysis)
        self.assertEqual(r.returncode, 0, r.stderr)
        text = self.read(self.out)
        self.assertIn("## Track B decision", text)
        self.assertIn("- Decision: keep_one", text)
        self.assertIn("- Keep: `com.google.guava:guava:31.0`", text)

    def test_bad_conflict_id_and_missing_file_fail_clearly(self):
        r = self.file_prompt("3")
        self.assertEqual(r.returncode, 1)
        self.assertIn("valid ids are 1 to 2", r.stderr)
        r = self.file_prompt("1", "src/Missing.java")
        self.assertEqual(r.returncode, 1)
        self.assertIn("Source file not found", r.stderr)
        self.assertFalse(os.path.exists(self.out))


if __name__ == "__main__":
    unittest.main()
