package com.altatix.diagram.schema.python.model

/** A key from [column] of a [ModelTable] to [target], declared at [line]. */
data class ModelReference(
    val column: String,
    val target: ModelTarget,
    val line: Int,
)
