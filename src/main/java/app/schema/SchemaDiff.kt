/*
 * Builds a migration diagram from the schemas before and after the migration, the DDL changes and
 * the per-statement effects. planTables picks every table the migration touches, gives each a
 * status (created, dropped, renamed, changed, indexed or data), attaches its index and row
 * operations, and adds direct foreign-key neighbours as context. buildEdges takes that list and
 * keeps the new schema's foreign keys between tables that are not dropped. planSteps merges
 * changes and effects into one list ordered by source line. The two id-keyed table maps are built
 * once at construction, and the input lists are only read.
 */
package app.schema

import com.altatix.client.migration.MigrationIndex
import com.altatix.client.migration.MigrationRows
import com.altatix.client.migration.MigrationStep
import com.altatix.client.migration.MigrationTable
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.schema.SchemaChange
import com.altatix.diagram.schema.SchemaReplay
import com.altatix.diagram.schema.StatementEffect

/** Turns two schema replays and the changes between them into migration tables, edges and steps. */
class SchemaDiff(
    private val oldSchema: SchemaReplay,
    private val newSchema: SchemaReplay,
    private val changes: List<SchemaChange>,
    private val effects: List<StatementEffect>
) {

    /**
     * Id-keyed lookups used by every method; associateBy keeps the last table when two share an
     * id.
     */
    private val oldTables = oldSchema.tables().associateBy { it.id }
    private val newTables = newSchema.tables().associateBy { it.id }

    /**
     * Tables worth drawing.
     *
     * Only the tables a migration touches are shown — created, dropped, renamed, altered by DDL,
     * or touched by index or data statements — plus their direct FK neighbours as context.
     *
     * Each table carries the index/data operations that touch it.
     */
    fun planTables(): List<MigrationTable> {
        // Keyed by the lowercased new name and holding the old table reference, so a lookup by the
        // new id finds the pre-rename table.
        val renamed = changes.filterIsInstance<SchemaChange.RenameTable>()
            .associate { it.to.lowercase() to it.table }

        // Only DDL targets go here; planTables later treats tables outside this set as touched
        // only by index or data statements.
        val affected = mutableSetOf<String>()
        for (change in changes) when (change) {
            is SchemaChange.CreateTable -> affected.add(change.table.id)
            is SchemaChange.RenameTable -> affected.add(change.to.lowercase())
            is SchemaChange.AddForeignKey -> affected.add(change.key.from)
            is SchemaChange.DropTable -> affected.add(change.table)
            is SchemaChange.AddColumn -> affected.add(change.table)
            is SchemaChange.DropColumn -> affected.add(change.table)
            is SchemaChange.RenameColumn -> affected.add(change.table)
            is SchemaChange.AlterColumn -> affected.add(change.table)
            is SchemaChange.AddPrimaryKey -> affected.add(change.table)
            is SchemaChange.DropConstraint -> affected.add(change.table)
        }
        // DML can name a table no DDL ever touched. An old name that was renamed away is drawn
        // under its new id only.
        val touched = (affected + effects.mapNotNull { it.table }.filter { it in newTables || it in oldTables }).distinct()
            .filterNot { it in renamed.values && it !in newTables }

        // Example: a rename of users to accounts puts accounts in touched and maps it to users, so
        // new is read under accounts and old under users.
        val migration = touched.mapNotNull { id ->
            val new = newTables[id]
            val old = oldTables[renamed[id] ?: id]
            // Branch order matters: dropped and created are decided before the DDL or DML split,
            // so a table created in the same migration never reads as data.
            when {
                new == null && old != null -> MigrationTable(old, "dropped")
                // The id is in neither schema, so nothing is drawn.
                new == null -> null
                old == null -> MigrationTable(new, "created")
                // Present in both schemas but never named by a DDL change.
                id !in affected -> {
                    // Not restructured: touched only by index or data statements.
                    val hasRowStatements = effects.any { it.table == id && it is StatementEffect.Rows }
                    MigrationTable(new, if (hasRowStatements) "data" else "indexed")
                }
                else -> diffTable(old, new, renamed[id])
            }
        }.map { table ->
            // Attach the index/data operations that touch this table.
            table.copy(indexes = indexesFor(table.table.id), rows = rowsFor(table.table.id))
        }

        // Direct FK neighbours of a migration table, shown as context. Only direct neighbours.
        val migrated = migration.map { it.table.id }.toSet()
        // Example: with orders migrated, a key from orders to customers adds customers as context;
        // a key between two migrated tables adds nothing, and a neighbour missing from the new
        // schema is discarded by mapNotNull.
        val context = newSchema.foreignKeys()
            .map { it.key }
            .flatMap { key ->
                when {
                    key.from in migrated && key.target !in migrated -> listOf(key.target)
                    key.target in migrated && key.from !in migrated -> listOf(key.from)
                    else -> emptyList()
                }
            }
            .distinct()
            .mapNotNull { newTables[it] }
            .map { MigrationTable(it, "context") }

        // Migration tables come first, in touched order, followed by context tables.
        return migration + context
    }

    /**
     * Matches on exact table id, so an index whose table is null only shows up through
     * orphanIndexes.
     */
    private fun indexesFor(table: String): List<MigrationIndex> =
        effects.filterIsInstance<StatementEffect.Index>()
            .filter { it.table == table }
            .map { it.toIndex() }

    /**
     * Copies each row effect's fields across unchanged.
     */
    private fun rowsFor(table: String): List<MigrationRows> =
        effects.filterIsInstance<StatementEffect.Rows>()
            .filter { it.table == table }
            .map { MigrationRows(it.kind, it.line, it.columns, it.rows, it.where, it.from) }

    private fun StatementEffect.Index.toIndex() =
        MigrationIndex(name, columns, unique, dropped, line)

    /** Index operations whose table couldn't be determined. */
    fun orphanIndexes(): List<MigrationIndex> =
        effects.filterIsInstance<StatementEffect.Index>().filter { it.table == null }.map { it.toIndex() }

    /**
     * renamedFrom is the old table reference when the table was renamed, otherwise null.
     */
    private fun diffTable(oldT: DatabaseTable, newT: DatabaseTable, renamedFrom: String?): MigrationTable {
        // Column renames are taken whether they were recorded under the table's new id or its old
        // one.
        val renameMap = changes.filterIsInstance<SchemaChange.RenameColumn>()
            .filter { it.table == newT.id || it.table == renamedFrom }
            .associate { it.to.lowercase() to it.column.lowercase() }   // new name -> old name

        // `oldT` is the table before the migration; renamed columns are looked up under their old names.
        val oldC = oldT.columns.associateBy { it.name.lowercase() }
        // A linked map keeps the new table's column order; unchanged columns get no entry.
        val status = linkedMapOf<String, String?>()
        for (column in newT.columns) {
            val key = column.name.lowercase()
            // For a renamed column, the prior column is fetched under its old name, so the prior
            // entry for c is old column b.
            val prior = oldC[renameMap[key] ?: key]
            when {
                // A rename takes precedence, so a renamed column whose type also changed is still
                // marked only as renamed.
                key in renameMap -> status[key] = "renamed"
                prior == null -> status[key] = "added"
                // Only type, nullability and primary-key flag count as a change.
                prior.type != column.type || prior.nullable != column.nullable || prior.primaryKey != column.primaryKey -> status[key] = "changed"
            }
        }
        // Old columns with no counterpart among the new ones, renamed columns mapped back to their old names.
        val keptOldNames = newT.columns.map { (renameMap[it.name.lowercase()] ?: it.name.lowercase()) }.toSet()
        // Example: old (a, b), new (c), rename b→c gives keptOldNames = {b}, so only a is dropped.
        val dropped = oldT.columns.filter { it.name.lowercase() !in keptOldNames }

        // oldName prefers the old table's display name and falls back to the raw reference when
        // the old table is not found.
        return MigrationTable(newT, if (renamedFrom != null) "renamed" else "changed", status, dropped, oldName = renamedFrom?.let { oldTables[it]?.name ?: it })
    }

    /** The new schema's foreign keys between planned tables that aren't dropped. */
    fun buildEdges(tables: List<MigrationTable>): List<DatabaseEdge> {
        // Context tables count as endpoints here, so keys to neighbour tables are drawn.
        val keys = tables.filter { it.status != "dropped" }.map { it.table.id }.toSet()
        // The id joins source, line and position, so it stays unique even when two keys share a
        // line.
        val edges = newSchema.foreignKeys()
            .filter { it.key.from in keys && it.key.target in keys }
            .mapIndexed { i, (key, source) ->
                DatabaseEdge("$source:${key.line}:$i", key.from, key.target, key.columns, source, key.line)
            }
        // Keeps the first edge for each from, to and columns triple.
        return edges.distinctBy { "${it.from}:${it.to}:${it.columns}" }
    }

    fun planSteps(): List<MigrationStep> {
        // DDL steps come first, so on equal lines the stable sort keeps them ahead of statement
        // steps.
        val ddl = schemaChangeSteps()
        val dml = effects.map { it.toStep() }
        return (ddl + dml).sortedBy { it.line }
    }

    /**
     * A row kind other than delete, insert or update is described as emptying the table.
     */
    private fun StatementEffect.toStep(): MigrationStep = when (this) {
        is StatementEffect.Index -> {
            // With no name the text would read "Drops index  on t", and the replace collapses the
            // double space.
            if (dropped) MigrationStep(line, "drop", "Drops index ${name ?: ""}${table?.let { " on $it" } ?: ""}".replace("  ", " "))
            else MigrationStep(line, "add", "${if (unique) "Unique index" else "Index"} on $table (${columns.joinToString()})${name?.let { " · $it" } ?: ""}")
        }
        is StatementEffect.Rows -> when (kind) {
            "delete" -> MigrationStep(line, "drop", "Deletes from $table${where?.let { " where $it" } ?: ": every row"}")
            "insert" -> MigrationStep(line, "add", if (from != null) "Copies rows into $table from $from" else if (rows != null) "Inserts $rows row${if (rows == 1) "" else "s"} into $table" else "Inserts rows into $table")
            "update" -> MigrationStep(line, "change", "Updates $table: sets ${columns.joinToString()}${where?.let { " where $it" } ?: " on every row"}")
            else -> MigrationStep(line, "drop", "Empties $table")
        }
    }

    /**
     * One step per change, in the order the changes are given, before planSteps sorts by line.
     */
    private fun schemaChangeSteps(): List<MigrationStep> = changes.map { change ->
        when (change) {
            is SchemaChange.CreateTable -> MigrationStep(change.line, "add", "Creates ${change.table.name} (${change.table.columns.size} column${if (change.table.columns.size == 1) "" else "s"})")
            is SchemaChange.DropTable -> MigrationStep(change.line, "drop", "Drops ${change.table}")
            is SchemaChange.RenameTable -> MigrationStep(change.line, "change", "Renames ${change.table} to ${change.to}")
            is SchemaChange.AddColumn -> MigrationStep(change.line, "add", "Adds ${change.table}.${change.column.name} ${change.column.type}${if (change.column.nullable) "" else ", required"}")
            is SchemaChange.DropColumn -> MigrationStep(change.line, "drop", "Drops ${change.table}.${change.column}")
            is SchemaChange.RenameColumn -> MigrationStep(change.line, "change", "Renames ${change.table}.${change.column} to ${change.to}")
            is SchemaChange.AlterColumn -> {
                // Only the attributes the change sets are listed, nullable or required depending
                // on the flag.
                val bits = listOfNotNull(change.type?.let { "type $it" }, change.nullable?.let { if (it) "nullable" else "required" })
                // When neither type nor nullability is set, the text ends right after the colon.
                MigrationStep(change.line, "change", "Changes ${change.table}.${change.column}: ${bits.joinToString(", ")}")
            }
            is SchemaChange.AddPrimaryKey -> MigrationStep(change.line, "change", "Primary key of ${change.table}: ${change.columns.joinToString()}")
            is SchemaChange.AddForeignKey -> MigrationStep(change.line, "add", "${change.key.from} (${change.key.columns.joinToString()}) → ${change.key.target}")
            is SchemaChange.DropConstraint -> MigrationStep(change.line, "drop", "Drops constraint ${change.name} on ${change.table}")
        }
    }

}
