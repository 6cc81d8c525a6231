package com.altatix.diagram.schema

/** A foreign key from [columns] of table [from] to table [target], declared at [line], with its constraint [name] if given. */
data class ForeignKey(
    val from: String,
    val columns: List<String>,
    val target: String,
    val line: Int,
    val name: String? = null,
)
