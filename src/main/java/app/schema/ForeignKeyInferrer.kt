package app.schema

import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable

/**
 * Heuristic FK inference by column naming.
 *
 * Columns named `<name>Id`/`<name>_id` (1..N tokens) strip mechanically to `<name>` and
 * resolve a plain or plural target TABLE (`shipment_id` -> `shipments`,
 * `delivery_address_id` -> `delivery_addresses`). Only tables with a primary key or an
 * `id` column can be targets. Single-column primary keys and columns already covered by
 * an existing edge are skipped.
 */
object ForeignKeyInferrer {

    /**
     * The lazy group leaves any single underscore before the suffix to `_?`, so `shipment_id` and
     * `shipmentId` both capture `shipment`. A bare `id` column never matches, because the group
     * needs at least one character.
     */
    private val idSuffixRegex = Regex("^(.+?)_?(?:id|Id|ID)$")

    fun inferEdges(tables: List<DatabaseTable>, existingEdges: List<DatabaseEdge>): List<DatabaseEdge> {
        // Only tables with a primary key or an `id` column can be targets. Sources are still drawn
        // from every table in the loop below.
        val tableList = tables.filter { it.primaryKey.isNotEmpty() || it.columns.any { c -> c.name.equals("id", ignoreCase = true) } }
        val byTableId = tableList.associateBy { it.id }
        val coveredColumns = existingEdges.flatMap { e -> e.columns.map { "${e.from}:$it" } }.toSet()
        val inferred = mutableListOf<DatabaseEdge>()

        for (source in tables) {
            for (column in source.columns) {
                val colName = column.name.lowercase()
                // Members of a composite primary key are still checked, since each of them may
                // reference another table.
                if (column.primaryKey && source.primaryKey.size == 1) continue
                if ("${source.id}:$colName" in coveredColumns) continue

                // Mechanical `Xid`/`X_id` strip -> candidate table.
                val prefix = idSuffixRegex.find(column.name)?.groupValues?.get(1)
                    ?.toSnakeCase()?.trimEnd('_')?.takeIf { it.isNotEmpty() } ?: continue
                // Self-references are skipped. The first hit in most-specific-first order wins.
                val target = candidateTableNames(prefix).firstOrNull { it in byTableId && it != source.id } ?: continue
                inferred += DatabaseEdge(
                    "name:${source.id}:$colName",
                    source.id,
                    target,
                    listOf(colName),
                    source.file,
                    source.line,
                    "name",
                )
            }
        }
        return inferred
    }

    /**
     * Candidate table names for a (possibly multi-token) prefix, most specific first:
     * the full prefix, then with leading tokens dropped one by one
     * (destination_warehouse -> destination_warehouse, warehouse).
     * Each is also tried plural: shipment -> shipments/shipmentes, address -> addresses.
     */
    private fun candidateTableNames(prefix: String): List<String> {
        val tokens = prefix.split('_').filter { it.isNotEmpty() }
        // `destination_warehouse` yields the bases `destination_warehouse` and then `warehouse`.
        val bases = tokens.indices.map { tokens.drop(it).joinToString("_") }
        return bases.flatMap { pluralForms(it) }
    }

    /** Plural + singular variants (`shipment` -> shipments, address -> addresses, city -> cities). */
    private fun pluralForms(singular: String): List<String> {
        // The unchanged name comes first, so a table with exactly that name beats any plural form.
        val forms = mutableListOf(singular, singular + "s", singular + "es")
        if (singular.endsWith("y")) forms += singular.dropLast(1) + "ies"
        return forms
    }

    /**
     * `deliveryAddress` becomes `delivery_address`.
     */
    private fun String.toSnakeCase(): String =
        replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
}
