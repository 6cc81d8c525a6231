package com.altatix.diagram.schema.go

/**
 * An edge from [fromTable] to a model or table name not yet resolved to a table id, declared on
 * [columns] at [file]:[line].
 */
data class GoSchemaEdgeHint(
    val fromTable: String,
    val targetModelOrTable: String,
    val columns: List<String>,
    val file: String,
    val line: Int,
)
