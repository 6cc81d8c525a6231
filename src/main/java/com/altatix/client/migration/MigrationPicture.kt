package com.altatix.client.migration

import com.altatix.client.response.DatabaseEdge

/**
 * One migration file against those before it in its [root]: its [order] among the [total] mainline
 * migrations, the files before and after it, the tables it touches, their edges, its steps, its dialects and
 * the index operations whose table is unknown.
 */
data class MigrationPicture(
    val root: String,
    val file: String,
    val order: Int?,
    val total: Int,
    val previous: String?,
    val next: String?,
    val tables: List<MigrationTable>,
    val edges: List<DatabaseEdge>,
    val steps: List<MigrationStep>,
    val dialects: List<String>,
    val orphanIndexes: List<MigrationIndex>,
)
