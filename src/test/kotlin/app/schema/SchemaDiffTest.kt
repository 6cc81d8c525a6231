/*
 * Builds two SchemaReplay states from one baseline, the second with V2.sql changes applied, and
 * checks what SchemaDiff reports between them. It covers which tables changed and how, their
 * columns, dropped columns and indexes, the edges kept, indexes without a table, and the step list
 * ordered by line. Statement effects such as inserted rows or created indexes are passed alongside
 * the changes.
 */
package app.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.schema.ForeignKey
import com.altatix.diagram.schema.SchemaChange
import com.altatix.diagram.schema.SchemaReplay
import com.altatix.diagram.schema.StatementEffect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SchemaDiffTest {
    private fun table(id: String, vararg columns: String) =
        DatabaseTable(id, id, columns.map { DatabaseColumn(it, "INT", true) }, emptyList(), "V1.sql", 1)

    /** The baseline every case starts from: users, orders → users, tags, logs. */
    private fun baseline() = SchemaReplay().apply {
        // All four tables come from V1.sql, and orders carries the only foreign key:
        // orders.user_id to users.
        applyChanges(
            "V1.sql", 1,
            listOf(
                SchemaChange.CreateTable(table("users", "id", "a", "b"), emptyList(), 1),
                SchemaChange.CreateTable(table("orders", "id", "user_id"), listOf(ForeignKey("orders", listOf("user_id"), "users", 2)), 2),
                SchemaChange.CreateTable(table("tags", "id"), emptyList(), 3),
                SchemaChange.CreateTable(table("logs", "id"), emptyList(), 4),
            ),
        )
    }

    /**
     * Calls baseline() twice, so the before and after replays are separate objects and applying V2
     * cannot alter the before side.
     */
    private fun diff(changes: List<SchemaChange>, effects: List<StatementEffect> = emptyList()) =
        SchemaDiff(baseline(), baseline().apply { applyChanges("V2.sql", 2, changes) }, changes, effects)

    @Test
    fun `columns are diffed through renames, and a renamed table against its old definition`() {
        // Renames b to c, retypes a, adds d, renames tags to Labels, then drops id from labels
        // written in lower case.
        val diff = diff(
            listOf(
                SchemaChange.RenameColumn("users", "b", "c", 1),
                SchemaChange.AlterColumn("users", "a", "TEXT", null, 2),
                SchemaChange.AddColumn("users", DatabaseColumn("d", "INT", true), 3),
                SchemaChange.RenameTable("tags", "Labels", 4),
                SchemaChange.DropColumn("labels", "id", 5),
            ),
            // Rows put into tags under its old name before the rename do not report it dropped.
            listOf(StatementEffect.Rows("tags", "insert", 3)),
        )
        val tables = diff.planTables()
        // Expected: users changed, the renamed table under its lowercased new id labels, and
        // orders as context; logs, which nothing touches, is absent.
        assertEquals(listOf("users changed", "labels renamed", "orders context"), tables.map { "${it.table.id} ${it.status}" })
        // b does not show as dropped; its rename to c is reported instead.
        assertEquals(mapOf("a" to "changed", "c" to "renamed", "d" to "added"), tables[0].columns)
        assertEquals(emptyList<String>(), tables[0].droppedColumns.map { it.name })
        // The drop on labels is checked against the table's old definition and reported with
        // oldName tags.
        assertEquals("tags" to listOf("id"), tables[1].oldName to tables[1].droppedColumns.map { it.name })
    }

    @Test
    fun `tables touched only by statements are indexed or data, dropped tables lose their edges`() {
        // Drops users. The effects touch tags, logs, an index naming no table, and a table called
        // nowhere that the baseline lacks.
        val diff = diff(
            listOf(SchemaChange.DropTable("users", 3)),
            listOf(
                StatementEffect.Index("tags", "ix", listOf("id"), unique = true, dropped = false, line = 3),
                StatementEffect.Index(null, "old_ix", emptyList(), unique = false, dropped = true, line = 1),
                StatementEffect.Rows("logs", "delete", 2),
                StatementEffect.Rows("nowhere", "insert", 4, rows = 2),
            ),
        )
        val tables = diff.planTables()
        // Tables reached only through effects get status indexed or data. orders, whose only link
        // was to users, is not listed, and nowhere never becomes a table.
        assertEquals(listOf("users dropped", "tags indexed", "logs data"), tables.map { "${it.table.id} ${it.status}" })
        assertEquals(listOf("ix"), tables[1].indexes.map { it.name })
        // With users dropped, the orders -> users edge is not drawn.
        assertEquals(emptyList<Any>(), diff.buildEdges(tables))
        // The drop of old_ix names no table, so it is reported apart as an orphan index.
        assertEquals(listOf("old_ix"), diff.orphanIndexes().map { it.name })
        assertEquals(
            listOf(
                "1 drop Drops index old_ix",
                "2 drop Deletes from logs: every row",
                "3 drop Drops users",
                "3 add Unique index on tags (id) · ix",
                "4 add Inserts 2 rows into nowhere",
            ),
            diff.planSteps().map { "${it.line} ${it.kind} ${it.text}" },
        )
    }
}
