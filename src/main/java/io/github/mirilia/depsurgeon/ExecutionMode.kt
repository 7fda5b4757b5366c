package io.github.mirilia.depsurgeon

/**
 * Represents the execution mode
 */
enum class ExecutionMode {
    /**
     * Exhaustive when expressions over this enum must handle all three modes.
     */
    SINGLE_MODULE,
    MULTI_MODULE_ROOT,
    MULTI_MODULE_SUBPROJECT,
}
