/*
 * Replays parsed schema changes, migration by migration, into an in-memory model of tables and
 * foreign keys that a diagram can be drawn from. Callers feed each migration's changes to
 * applyChanges in order, then read tables(), foreignKeys(), droppedTableNames and skippedChanges.
 * Each change either replaces a table with an updated copy through setTable, or edits the
 * foreign-key list. In both cases note() may append a DatabaseChange history entry to the table.
 * Changes that name a table the replay does not hold yet are recorded as skipped instead of
 * applied.
 */
package com.altatix.diagram.schema

import com.altatix.client.response.DatabaseChange
import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable

class SchemaReplay {
    /**
     * Keyed by table id, in creation order, which tables() keeps; a rename rebuilds the map so the
     * table keeps its slot.
     */
    private val tables = linkedMapOf<String, DatabaseTable>()
    private val foreignKeys = mutableListOf<Key>()
    private val droppedTables = mutableListOf<String>()
    private val skipped = mutableListOf<String>()

    /**
     * Hands out the backing list itself, so later applyChanges calls show through, unlike
     * foreignKeys().
     */
    val droppedTableNames: List<String>
        get() = droppedTables

    val skippedChanges: List<String>
        get() = skipped

    /**
     * Changes are applied in list order, and every non-create change relies on earlier calls or
     * changes having created its table; migration is stamped on created tables and compared in
     * note().
     */
    fun applyChanges(file: String, migration: Int, changes: List<SchemaChange>) {
        changes.forEach { change ->
            val target = change.targetTable()
            // CreateTable has no target, so it always gets past this check.
            if (target != null && target !in tables) {
                // Record references to tables that are not known at this point
                if (change !is SchemaChange.DropTable) {
                    skipped += "$target (${file.substringAfterLast('/')}:${change.line})"
                }
                return@forEach
            }

            when (change) {
                is SchemaChange.CreateTable -> {
                    // A second create of an existing id is ignored, and so are its foreign keys.
                    if (change.table.id !in tables) {
                        tables[change.table.id] = change.table.copy(migration = migration)
                        foreignKeys += change.keys.map { Key(it, file) }
                    }
                }

                is SchemaChange.DropTable -> {
                    // remove returns null for an unknown table, so drops of missing tables leave
                    // no trace.
                    if (tables.remove(change.table) != null) {
                        droppedTables += change.table
                        // Keys on either end of the dropped table go with it, so no key points at
                        // a table that was dropped.
                        foreignKeys.removeAll { it.key.from == change.table || it.key.target == change.table }
                    }
                }

                is SchemaChange.AddColumn -> {
                    val table = tables[change.table] ?: return@forEach
                    // Column names compare case-insensitively, so adding "Email" to a table with
                    // "email" does nothing.
                    if (table.columns.any { it.name.equals(change.column.name, true) }) return@forEach
                    val columns = table.columns + change.column
                    val primaryKey =
                        if (change.column.primaryKey) table.primaryKey + change.column.name.lowercase() else table.primaryKey
                    setTable(change.table, migration, file, change.line, "Added ${change.column.name} ${change.column.type}") {
                        copy(columns = columns, primaryKey = primaryKey)
                    }
                }

                is SchemaChange.DropColumn -> {
                    val table = tables[change.table] ?: return@forEach
                    if (table.columns.none { it.name.equals(change.column, true) }) return@forEach
                    val columns = table.columns.filterNot { it.name.equals(change.column, true) }
                    val primaryKey = table.primaryKey - change.column
                    setTable(change.table, migration, file, change.line, "Dropped ${change.column}") {
                        copy(columns = columns, primaryKey = primaryKey)
                    }
                    // Only keys declared from this table that list the dropped column are removed.
                    foreignKeys.removeAll { it.key.from == change.table && change.column in it.key.columns }
                }

                is SchemaChange.RenameColumn -> {
                    val table = tables[change.table] ?: return@forEach
                    if (table.columns.none { it.name.equals(change.column, true) }) return@forEach
                    // The column keeps the casing given in the change, while primary-key and
                    // foreign-key lists get the lowercased name.
                    val renamed = change.to.lowercase()
                    setTable(change.table, migration, file, change.line, "Renamed ${change.column} to ${change.to}") {
                        copy(
                            columns = columns.map {
                                if (it.name.equals(change.column, true)) it.copy(name = change.to) else it
                            },
                            primaryKey = primaryKey.map { if (it == change.column) renamed else it },
                        )
                    }
                    // Only keys declared from this table have their column lists rewritten.
                    foreignKeys.replaceAll {
                        if (it.key.from != change.table) {
                            it
                        } else {
                            it.copy(
                                key = it.key.copy(
                                    columns = it.key.columns.map { column ->
                                        if (column == change.column) renamed else column
                                    },
                                ),
                            )
                        }
                    }
                }

                is SchemaChange.AlterColumn -> {
                    val table = tables[change.table] ?: return@forEach
                    if (table.columns.none { it.name.equals(change.column, true) }) return@forEach
                    // The message lists only the given parts, e.g. type "int" with nullable true
                    // gives "Changed x: type int, nullable".
                    setTable(
                        change.table,
                        migration,
                        file,
                        change.line,
                        "Changed ${change.column}: ${listOfNotNull(
                            change.type?.let { "type $it" },
                            change.nullable?.let { if (it) "nullable" else "required" },
                        ).joinToString(", ")}",
                    ) {
                        copy(
                            columns = columns.map { column ->
                                if (!column.name.equals(change.column, true)) {
                                    column
                                } else {
                                    column.copy(
                                        type = change.type ?: column.type,
                                        nullable = if (column.primaryKey) false else change.nullable ?: column.nullable,
                                    )
                                }
                            },
                        )
                    }
                }

                is SchemaChange.RenameTable -> {
                    // The id becomes the lowercased new name, while name keeps the given casing.
                    val table = tables[change.table] ?: return@forEach
                    val to = change.to.lowercase()
                    // The history entry is appended directly, not through note(), so it is
                    // recorded even in the table's creation migration.
                    val renamed = table.copy(
                        id = to,
                        name = change.to,
                        changes = table.changes + DatabaseChange(migration, file, change.line, "Renamed from ${table.name}"),
                    )
                    // Rebuild the map so the renamed table keeps its position
                    val replacement = tables.map { (name, value) ->
                        if (name == change.table) Pair(to, renamed) else Pair(name, value)
                    }
                    // Clear then putAll keeps order, e.g. a, b, c with b renamed to d becomes a,
                    // d, c.
                    tables.clear()
                    tables.putAll(replacement)
                    // Both ends of every key are rewritten, so keys into the renamed table follow
                    // it.
                    foreignKeys.replaceAll {
                        it.copy(
                            key = it.key.copy(
                                from = if (it.key.from == change.table) to else it.key.from,
                                target = if (it.key.target == change.table) to else it.key.target,
                            ),
                        )
                    }
                }

                is SchemaChange.AddPrimaryKey -> {
                    if (change.table !in tables) return@forEach
                    setTable(change.table, migration, file, change.line, "Primary key (${change.columns.joinToString()})") {
                        copy(
                            columns = columns.map { column ->
                                if (change.columns.contains(column.name.lowercase())) {
                                    column.copy(nullable = false, primaryKey = true)
                                } else {
                                    column
                                }
                            },
                            primaryKey = change.columns,
                        )
                    }
                }

                is SchemaChange.AddForeignKey -> {
                    // Only the source table must exist; the target is not checked.
                    if (change.key.from !in tables) return@forEach
                    foreignKeys += Key(change.key, file)
                    note(change.key.from, migration, file, change.line, "Foreign key (${change.key.columns.joinToString()}) → ${change.key.target}")
                }

                is SchemaChange.DropConstraint -> {
                    // removeAll reports whether any key matched, so the note is written only when
                    // one was removed.
                    if (foreignKeys.removeAll { it.key.from == change.table && it.key.name == change.name }) {
                        note(change.table, migration, file, change.line, "Dropped foreign key ${change.name}")
                    }
                }
            }
        }
    }

    /**
     * Returns a snapshot in map order.
     */
    fun tables(): List<DatabaseTable> = tables.values.toList()

    /**
     * Returns a copy, so later applyChanges() calls don't alter a list already handed out.
     */
    fun foreignKeys(): List<Key> = foreignKeys.toList()

    private fun setTable(
        table: String,
        migration: Int,
        file: String,
        line: Int,
        message: String,
        update: DatabaseTable.() -> DatabaseTable,
    ) {
        // A no-op when the table is missing, so neither update nor note runs.
        val value = tables[table] ?: return
        tables[table] = value.update()
        note(table, migration, file, line, message)
    }

    // Tables created by the same migration get no change entries
    private fun note(
        table: String,
        migration: Int,
        file: String,
        line: Int,
        message: String,
    ) {
        val value = tables[table] ?: return
        // E.g. a table created in migration 3 gets no entry for a column added in migration 3, but
        // does for one added in migration 4.
        if (value.migration == migration) return
        tables[table] = value.copy(
            changes = value.changes + DatabaseChange(migration, file, line, message),
        )
    }

    /**
     * Gives the table a change must find in the map before it is applied; for a foreign key that
     * is its source table.
     */
    private fun SchemaChange.targetTable(): String? = when (this) {
        is SchemaChange.CreateTable -> null
        is SchemaChange.DropTable -> table
        is SchemaChange.RenameTable -> table
        is SchemaChange.AddColumn -> table
        is SchemaChange.DropColumn -> table
        is SchemaChange.RenameColumn -> table
        is SchemaChange.AlterColumn -> table
        is SchemaChange.AddPrimaryKey -> table
        is SchemaChange.AddForeignKey -> key.from
        is SchemaChange.DropConstraint -> table
    }

    /**
     * Pairs a foreign key with the file that declared it.
     */
    data class Key(
        val key: ForeignKey,
        val file: String,
    )
}
