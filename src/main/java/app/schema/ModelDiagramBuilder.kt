/*
 * Builds a database diagram from recognized models. Each model first gets a unique lowercase table
 * id, and those ids are indexed by table name and by model class. Each model reference is then
 * resolved through the indexes into an edge, with "?" for targets that match nothing. Repeated
 * edges are dropped and notes are added last, so the indexes must be complete before any edge is
 * made.
 */
package app.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.schema.python.model.ModelTable
import com.altatix.diagram.schema.python.model.ModelTarget

/**
 * Turns recognized models into a [DatabaseDiagram]: tables and relationship
 * edges, resolving each reference to the table it actually points at.
 *
 * Tables that share a name get a numbered suffix (`name#2`) so that each keeps
 * its own entry, and references are resolved by table name or by model class,
 * preferring a class from the same app.
 */
object ModelDiagramBuilder {
    fun buildDiagram(
        name: String,
        files: List<String>,
        models: List<ModelTable>,
        dialects: List<String>,
        extraNotes: List<String>,
    ): DatabaseDiagram {
        val baseCounts = HashMap<String, Int>()
        val namedModels = models.map { model ->
            val base = model.name.lowercase()
            // merge counts each lowercase name as it is met, so for models "User" then "user" the
            // first keeps "user" and the second becomes "user#2".
            val n = baseCounts.merge(base, 1, Int::plus)!!
            (if (n == 1) base else "$base#$n") to model
        }

        val tableByName = HashMap<String, String>()
        val tableByClass = HashMap<String, MutableList<Pair<String, ModelTable>>>()
        val tableByClassCI = HashMap<String, MutableList<Pair<String, ModelTable>>>()
        for ((tableName, model) in namedModels) {
            // putIfAbsent keeps the first id for a shared lowercase name, so a table-name
            // reference to "user" resolves to "user", never to "user#2".
            tableByName.putIfAbsent(model.name.lowercase(), tableName)
            model.model?.let {
                tableByClass.getOrPut(it) { ArrayList() } += tableName to model
                tableByClassCI.getOrPut(it.lowercase()) { ArrayList() } += tableName to model
            }
        }
        fun resolve(target: ModelTarget): String = when (target) {
            is ModelTarget.Table -> tableByName[target.name.lowercase()] ?: "?"
            is ModelTarget.Class -> {
                // An exact-case class match is tried first; the lowercase index is consulted only
                // when the exact name has no entry at all.
                val hits = tableByClass[target.name] ?: tableByClassCI[target.name.lowercase()]
                // Among the hits, one whose app equals the target's app wins; otherwise the
                // earliest declared model is used, and "?" when there are no hits.
                hits?.firstOrNull { it.second.app == target.app }?.first ?: hits?.first()?.first ?: "?"
            }
            is ModelTarget.Unknown -> "?"
        }

        val edges = ArrayList<DatabaseEdge>()
        for ((tableName, model) in namedModels) {
            // The reference index i keeps edge ids distinct when one line of one file holds
            // several references.
            model.references.forEachIndexed { i, ref ->
                edges += DatabaseEdge(
                    id = "${model.file}:${ref.line}:$tableName:$i",
                    from = tableName,
                    to = resolve(ref.target),
                    columns = listOf(ref.column.lowercase()),
                    file = model.file,
                    line = ref.line,
                )
            }
        }
        // Drop duplicate edges between the same tables over the same columns.
        val uniqueEdges = edges.distinctBy { "${it.from}:${it.to}:${it.columns}" }

        val tables = namedModels.map { (tableName, model) ->
            DatabaseTable(
                id = tableName,
                name = model.name,
                columns = model.columns.map { DatabaseColumn(it.name, it.type, it.nullable, it.default, it.primaryKey) },
                primaryKey = model.columns.filter { it.primaryKey }.map { it.name },
                file = model.file,
                line = model.line,
                endLine = model.endLine,
                model = model.model,
            )
        }
        // The count runs over the input models, one per implicit model, so each implicit join
        // table is counted once.
        val implicitCount = models.count { it.implicit }
        val notes = buildList {
            if (models.isEmpty()) {
                add("No models were recognized: SQLAlchemy, Flask-SQLAlchemy, SQLModel and Django models are read from the code.")
            }
            if (implicitCount > 0) {
                add("$implicitCount join table${if (implicitCount == 1) " is" else "s are"} made by Django for many-to-many fields with no through model; each is drawn at its field.")
            }
            // The check runs on the deduplicated edges and fires if any one target is unresolved.
            if (uniqueEdges.any { it.to == "?" }) {
                add("Some keys point to tables this code does not declare (Django's auth_user, another package's models), drawn as unknown.")
            }
        }
        // Notes made here follow the caller's extraNotes, and the third argument is always an
        // empty list.
        return DatabaseDiagram(name, files, emptyList(), tables, uniqueEdges, dialects, extraNotes + notes)
    }
}
