package com.altatix.client.migration

/** One step of a migration at [line]: its [kind] (add, change, drop) and what it does. */
data class MigrationStep(
    val line: Int,
    val kind: String,
    val text: String,
)
