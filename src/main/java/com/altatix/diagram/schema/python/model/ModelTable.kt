package com.altatix.diagram.schema.python.model

/**
 * One table read from Python models: its name, the model class it comes from (null for a table
 * declared without a class), its columns and keys, and where it is declared. [app] is the Django
 * app label; [implicit] marks a join table Django makes for a many-to-many field.
 */
data class ModelTable(
    val framework: String,
    val name: String,
    val model: String?,
    val columns: List<ModelColumn>,
    val references: List<ModelReference>,
    val file: String,
    val line: Int,
    val endLine: Int,
    val app: String? = null,
    val implicit: Boolean = false,
)
