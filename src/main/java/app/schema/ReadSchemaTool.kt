/*
 * Answers an agent's schema request by choosing a SQL folder, loading the diagram the migration
 * source builds for it, and rendering it as text. run first checks that any SQL folder exists. It
 * then resolves the root argument, or the first listed root. Without a table it returns a summary
 * of all tables; with one, it finds that table and renders it in full along with its source
 * location. The companion Formatter holds the lookup and both text layouts, joining tables, edges
 * and migrations by table id and migration order. Failures are thrown as ToolException with a
 * message and a hint.
 */
package app.schema

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseTable
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads the database schema as the migration files define it: every table, its
 * columns with their types and what each points to, the migrations that
 * changed it and where it is created.
 */
class ReadSchemaTool(private val source: MigrationPictureSource) : AgentTool {

    override val name = "read_schema"

    override val title = "Reading the schema"

    override val description = "Read the database schema from the folder's SQL files, migrations applied in order. " +
        "Without `table`: every table with its column count and the tables it points to. " +
        "With `table`: its columns and types, primary key, the tables it points to and that point to it (declared in SQL, or inferred from a column name), " +
        "the migrations that changed it, and where it is created. Never live data."

    override val schema = JsonObjectSchema.builder()
        .addStringProperty(
            "root",
            "The SQL folder, as the user's context names it. Default: the main one.",
        )
        .addStringProperty(
            "table",
            "A table name, to read that table in full.",
        )
        .build()

    override suspend fun run(args: JsonNode, context: ToolContext): ToolOutput {
        val roots = source.listDatabaseRoots()
        if (roots.isEmpty()) {
            throw ToolException(
                "No SQL files were found in this folder.",
                "the project may keep its schema elsewhere (an ORM's entities); search_code for them.",
            )
        }

        val wanted = ArgReader.optionalString(args, "root")
        // Leading and trailing slashes are stripped, so "/db/" matches a root listed as "db"; with
        // no root argument the first listed root is used.
        val dir = wanted?.trim('/') ?: roots.first().dir
        // A null diagram means no SQL was found under that dir; the hint names at most eight roots
        // and shows an empty dir as "(whole folder)".
        val diagram = source.getDatabaseDiagram(dir) ?: run {
            val known = roots.take(8).joinToString { it.dir.ifEmpty { "(whole folder)" } }
            throw ToolException(
                "No SQL is under $dir.",
                "the SQL folders are: $known.",
            )
        }

        // With no table argument the summary is returned early, and the followup points to the
        // per-table call.
        val tableName = ArgReader.optionalString(args, "table")
            ?: return ToolOutput(
                content = Formatter.formatSummary(diagram),
                summary = "${diagram.tables.size} tables",
                followup = "read_schema with a table reads it in full.",
            )

        val table = Formatter.findTable(diagram, tableName) ?: throw ToolException(
            "No table named $tableName in $dir.",
            "read_schema without a table lists them.",
        )
        // The location spans line to endLine of the table's creating statement, so the caller can
        // open it directly.
        return ToolOutput(
            content = Formatter.formatTable(diagram, table),
            summary = table.name,
            locations = listOf(
                CodeLocation(table.file, table.line, table.endLine, table.name),
            ),
        )
    }

    companion object Formatter {

        /**
         * The display name is tried first, ignoring case; failing that, the id is compared with
         * the text after the last dot, lowercased, so "public.Users" finds a table whose id is
         * "users".
         */
        fun findTable(diagram: DatabaseDiagram, name: String): DatabaseTable? =
            diagram.tables.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: diagram.tables.firstOrNull { it.id == name.substringAfterLast('.').lowercase() }

        fun formatSummary(diagram: DatabaseDiagram): String = buildString {
            // Edges with source "name" were guessed from column names rather than declared in SQL,
            // so they are counted separately for the header.
            val inferred = diagram.edges.count { it.source == "name" }
            val where = diagram.dir.ifEmpty { "the whole folder" }
            appendLine(
                "Schema of $where: ${diagram.tables.size} tables and ${diagram.edges.size} relations" +
                    (if (inferred > 0) " ($inferred inferred from column names, not declared)" else "") +
                    ", from ${diagram.migrations.size} SQL files applied in order.",
            )

            // Edges refer to tables by id, so ids are mapped to display names; an id with no table
            // falls back to the raw id.
            val names = diagram.tables.associate { it.id to it.name }
            // Tables are listed alphabetically, and distinct collapses several references to one
            // table, so created_by and updated_by both pointing at users give a single "→ users".
            diagram.tables.sortedBy { it.name }.forEach { table ->
                val points = diagram.edges
                    .filter { it.from == table.id }
                    .map { names[it.to] ?: it.to }
                    .distinct()
                appendLine(
                    "- ${table.name} (${table.columns.size} columns)" +
                        if (points.isNotEmpty()) " → " + points.joinToString() else "",
                )
            }
            diagram.notes.forEach { appendLine("Note: $it") }
        }.trimEnd()

        fun formatTable(diagram: DatabaseDiagram, table: DatabaseTable): String = buildString {
            val names = diagram.tables.associate { it.id to it.name }
            // The creating migration is matched by its order number; with no match or no label,
            // the " by ..." clause is left out.
            val born = diagram.migrations.firstOrNull { it.order == table.migration }
            val by = born?.label?.let { " by $it" }.orEmpty()
            appendLine("Table ${table.name}, created at ${table.file}:${table.line}-${table.endLine}$by.")
            appendLine("Columns:")
            table.columns.forEach { column ->
                val edge = diagram.edges.firstOrNull {
                    it.from == table.id && column.name.lowercase() in it.columns
                }
                // Primary key takes precedence, so a non-null primary key column is shown only as
                // "primary key", never also as "required".
                val role = when {
                    column.primaryKey -> ", primary key"
                    !column.nullable -> ", required"
                    else -> ""
                }
                val default = column.default?.let { ", default $it" }.orEmpty()
                val points = edge?.let {
                    // An edge whose target id matches no table in the diagram is printed as
                    // pointing to "an undeclared table".
                    val target = names[it.to] ?: "an undeclared table"
                    " → $target" + (if (it.source == "name") " (inferred from the name)" else " (declared at ${it.file}:${it.line})")
                }.orEmpty()
                appendLine("  ${column.name} ${column.type}$role$default$points")
            }

            // These are incoming edges; a self-reference, where from and to are the same id,
            // appears both here and on its column.
            val pointers = diagram.edges.filter { it.to == table.id }
            if (pointers.isNotEmpty()) {
                appendLine(
                    "Pointed to by: " + pointers.joinToString { edge ->
                        val source = names[edge.from] ?: edge.from
                        source + "." + edge.columns.joinToString(",") + (if (edge.source == "name") " (inferred)" else "")
                    },
                )
            }
            if (table.changes.isNotEmpty()) {
                appendLine("Changed by later migrations:")
                table.changes.forEach { change ->
                    val label = diagram.migrations.firstOrNull { it.order == change.migration }?.label
                        ?: change.file
                    appendLine("  $label: ${change.text} (${change.file}:${change.line})")
                }
            }
        }.trimEnd()
    }
}
