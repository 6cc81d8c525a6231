package com.altatix.client.response

/**
 * A reference from table [from] to table [to] over [columns], declared at [file]:[line]. [source] tells how it
 * was found: "name" when inferred from a column name.
 */
data class DatabaseEdge(
    val id: String,
    val from: String,
    val to: String,
    val columns: List<String>,
    val file: String,
    val line: Int,
    val source: String = "declared",
)
