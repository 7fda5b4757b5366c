package io.github.mirilia.depsurgeon.model

// --- Duplicate Conflict Models ---

data class DuplicateClassConflict(
    val libraries: List<LibraryInConflict>,
    val scopes: List<String>,
    val duplicateClassNames: List<String>,

    val duplicateUsedNames: List<String>,                     // flat list of usages
    val perScopeAnalysis: Map<String, ScopeAnalysis>,         // detailed per-scope breakdown
    val summary: ConflictSummary
)
