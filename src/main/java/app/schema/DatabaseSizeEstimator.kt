package app.schema

import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseRoot
import com.altatix.client.response.PythonMigrations

/** Database roots, diagrams and Python migrations, with an estimate of their size in memory. */
class DatabaseSizeEstimator(
    val roots: List<DatabaseRoot>,
    val diagrams: Map<String, DatabaseDiagram>,
    val migrations: Map<String, PythonMigrations>,
) {
    /** Rough byte estimate: a fixed overhead per item plus two bytes per string character. */
    val estimatedBytes: Long by lazy {
        var bytes = 0L
        diagrams.values.forEach { diagram ->
            bytes += diagram.tables.sumOf { table -> 96L + 2L * (table.name.length + table.file.length) + table.columns.sumOf { c -> 64L + 2L * (c.name.length + c.type.length) } }
            bytes += diagram.edges.sumOf { edge -> 96L + 2L * edge.id.length }
            bytes += diagram.notes.sumOf { 32L + 2L * it.length }
        }
        migrations.values.forEach { module ->
            bytes += module.histories.sumOf { history ->
                history.migrations.sumOf { migration ->
                    128L + 2L * (migration.id.length + migration.file.length + migration.label.length) + migration.operations.sumOf { op -> 64L + 2L * op.description.length }
                }
            }
        }
        // Each root counts a flat 128 bytes, whatever its contents. This sum is the lazily cached
        // result.
        bytes +(roots.size * 128L)
    }
}
