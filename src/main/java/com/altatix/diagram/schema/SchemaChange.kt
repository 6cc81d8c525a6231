/*
 * A sealed set of the structural changes a SQL file can make, each carrying the line it was found
 * at. Because the hierarchy is sealed, a `when` over a change used as an expression must handle
 * every case, so adding a case makes such code name it too.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable

/** One structural change a SQL file makes, at [line]. Tables are named by their lowercased id. */
sealed class SchemaChange {
    abstract val line: Int

    /**
     * Carries the whole parsed table together with the foreign keys declared along with it.
     */
    data class CreateTable(val table: DatabaseTable, val keys: List<ForeignKey>, override val line: Int) : SchemaChange()

    data class AddForeignKey(val key: ForeignKey) : SchemaChange() {
        /**
         * Reads the line from the key itself, so the change and its foreign key always report the
         * same line.
         */
        override val line: Int get() = key.line
    }

    data class DropTable(val table: String, override val line: Int) : SchemaChange()

    data class RenameTable(val table: String, val to: String, override val line: Int) : SchemaChange()

    data class AddColumn(val table: String, val column: DatabaseColumn, override val line: Int) : SchemaChange()

    data class DropColumn(val table: String, val column: String, override val line: Int) : SchemaChange()

    data class RenameColumn(val table: String, val column: String, val to: String, override val line: Int) : SchemaChange()

    /** A null [type] or [nullable] leaves that attribute as it was. */
    data class AlterColumn(
        val table: String,
        val column: String,
        val type: String?,
        val nullable: Boolean?,
        override val line: Int,
    ) : SchemaChange()

    data class AddPrimaryKey(val table: String, val columns: List<String>, override val line: Int) : SchemaChange()

    data class DropConstraint(val table: String, val name: String, override val line: Int) : SchemaChange()
}
