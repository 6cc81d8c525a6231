package com.altatix.diagram.schema.go

import com.altatix.client.response.DatabaseTable

/**
 * The tables and edge hints read from one Go file, with the ORM ([framework]: "ent" or "gorm")
 * they were found for.
 */
data class GoSchemaFileResult(
    val framework: String,
    val tables: List<DatabaseTable>,
    val edges: List<GoSchemaEdgeHint>,
)
