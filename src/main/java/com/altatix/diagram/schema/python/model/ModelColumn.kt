package com.altatix.diagram.schema.python.model

/** One column of a [ModelTable]; [type] and [default] are kept as their source text. */
data class ModelColumn(
    val name: String,
    val type: String,
    val nullable: Boolean,
    val primaryKey: Boolean,
    val default: String? = null,
)
