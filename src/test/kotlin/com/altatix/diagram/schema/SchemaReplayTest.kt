package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SchemaReplayTest {
    private fun table(id: String, vararg columns: String) = DatabaseTable(
        id, id, columns.map { DatabaseColumn(it, "INT", it != "id", primaryKey = it == "id") }, listOf("id"), "a.sql", 1,
    )

    private fun create(id: String, vararg columns: String, keys: List<ForeignKey> = emptyList()) =
        SchemaChange.CreateTable(table(id, *columns), keys, 1)

    private fun SchemaReplay.keys() = foreignKeys().map { "${it.key.from}(${it.key.columns.joinToString()})->${it.key.target}" }

    @Test
    fun `changes to tables not created yet are skipped and logged, drops silently`() {
        val replay = SchemaReplay()
        replay.applyChanges(
            "db/V1.sql", 1,
            listOf(
                SchemaChange.AddColumn("ghost", DatabaseColumn("x", "INT", true), 3),
                SchemaChange.DropTable("ghost", 4),
                SchemaChange.AddForeignKey(ForeignKey("ghost", listOf("x"), "users", 5)),
                create("users", "id"),
                create("users", "id", "other"),
            ),
        )
        // Changes to a table that does not exist yet are logged with the bare file name and the
        // line. A DropTable of such a table is neither logged nor listed as dropped.
        assertEquals(listOf("ghost (V1.sql:3)", "ghost (V1.sql:5)"), replay.skippedChanges)
        assertEquals(emptyList<String>(), replay.droppedTableNames)
        // The first definition of a table wins.
        assertEquals(listOf("id"), replay.tables().single().columns.map { it.name })
    }

    @Test
    fun `only changes made by later migrations are noted on the table`() {
        val replay = SchemaReplay()
        // V1 both creates users and adds a, so that addition counts as part of creating the table
        // and is not noted as a change.
        replay.applyChanges("V1.sql", 1, listOf(create("users", "id"), SchemaChange.AddColumn("users", DatabaseColumn("a", "INT", true), 2)))
        replay.applyChanges(
            "V2.sql", 2,
            listOf(
                SchemaChange.AddColumn("users", DatabaseColumn("B", "TEXT", false), 1),
                SchemaChange.AddColumn("users", DatabaseColumn("b", "TEXT", false), 2),
                SchemaChange.AlterColumn("users", "b", null, true, 3),
                SchemaChange.AlterColumn("users", "id", "BIGINT", true, 4),
                SchemaChange.AddPrimaryKey("users", listOf("id", "a"), 5),
            ),
        )
        val users = replay.tables().single()
        // Column names compare case-insensitively, so adding b after B is ignored and the
        // AlterColumn on b makes B nullable. id stays non-null and a becomes non-null, as both end
        // up in the primary key (id, a).
        assertEquals(listOf("id BIGINT false true", "a INT false true", "B TEXT true false"), users.columns.map { "${it.name} ${it.type} ${it.nullable} ${it.primaryKey}" })
        assertEquals(listOf("id", "a"), users.primaryKey)
        // The ignored second add of b leaves no note, while the note for id still records the
        // nullable request.
        assertEquals(
            listOf("Added B TEXT", "Changed b: nullable", "Changed id: type BIGINT, nullable", "Primary key (id, a)"),
            users.changes.map { it.text },
        )
        assertEquals(listOf(2), users.changes.map { it.migration }.distinct())
    }

    @Test
    fun `renames carry keys and primary keys along, drops take them away`() {
        val replay = SchemaReplay()
        replay.applyChanges(
            "V1.sql", 1,
            listOf(
                create("users", "id"),
                create("orders", "id", "user_id", keys = listOf(ForeignKey("orders", listOf("user_id"), "users", 1))),
                create("notes", "id", "order_id"),
                SchemaChange.AddForeignKey(ForeignKey("notes", listOf("order_id"), "orders", 9, "fk_note")),
            ),
        )
        replay.applyChanges(
            "V2.sql", 2,
            listOf(
                SchemaChange.RenameTable("users", "Members", 1),
                SchemaChange.RenameColumn("orders", "user_id", "Member_ID", 2),
                SchemaChange.RenameColumn("members", "id", "uid", 3),
            ),
        )
        // Table ids are the lower-cased name, while name keeps the case given in RenameTable;
        // renaming members.id to uid also renames it in the primary key.
        assertEquals(listOf("members", "orders", "notes"), replay.tables().map { it.id })
        assertEquals(listOf("Members", "orders", "notes"), replay.tables().map { it.name })
        assertEquals(listOf("uid"), replay.tables().first().primaryKey)
        // Keys follow the renames: the orders key now targets members, through member_id, which is
        // also lower-cased.
        assertEquals(listOf("orders(member_id)->members", "notes(order_id)->orders"), replay.keys())

        // Dropping fk_note by name removes the notes key. Dropping members removes the table and
        // the orders key that targets it.
        replay.applyChanges("V3.sql", 3, listOf(SchemaChange.DropConstraint("notes", "fk_note", 1), SchemaChange.DropTable("members", 2)))
        assertEquals(emptyList<String>(), replay.keys())
        assertEquals(listOf("members"), replay.droppedTableNames)
        assertEquals(listOf("Dropped foreign key fk_note"), replay.tables().last().changes.map { it.text })

        // A key added in this migration is removed again when its column is dropped.
        replay.applyChanges(
            "V4.sql", 4,
            listOf(SchemaChange.AddForeignKey(ForeignKey("notes", listOf("order_id"), "orders", 1)), SchemaChange.DropColumn("notes", "order_id", 2)),
        )
        assertEquals(emptyList<String>(), replay.keys())
        assertEquals(listOf("id"), replay.tables().last().columns.map { it.name })
    }
}
