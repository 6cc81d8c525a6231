package com.altatix.diagram.schema

/** An index or data statement of a SQL file, at [line], on [table] (null when the statement does not name it). */
sealed class StatementEffect {
    abstract val table: String?
    abstract val line: Int

    /** CREATE INDEX, DROP INDEX, or an index added or dropped by ALTER TABLE. */
    data class Index(
        override val table: String?,
        val name: String?,
        val columns: List<String>,
        val unique: Boolean,
        val dropped: Boolean,
        override val line: Int,
    ) : StatementEffect()

    /** INSERT (with its row count or source table), UPDATE, DELETE or TRUNCATE. */
    data class Rows(
        override val table: String,
        val kind: String,
        override val line: Int,
        val columns: List<String> = emptyList(),
        val rows: Int? = null,
        val from: String? = null,
        val where: String? = null,
    ) : StatementEffect()
}
