package com.altatix.diagram.schema

import app.schema.CachedLoader
import app.schema.DialectRegistry
import app.schema.FileSchemaLoader
import app.schema.ForeignKeyInferrer
import app.schema.MigrationPictureSource
import app.schema.NameFilter
import app.schema.SchemaDiff
import app.schema.SectionRegistry
import app.schema.SqlDialect
import app.schema.SqlSourceIndex
import app.schema.ValueProvider
import app.schema.Workspace
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.migration.MigrationPicture
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseMigration
import com.altatix.client.response.DatabaseRoot
import com.altatix.diagram.schema.migration.FlywayMigrationOrder
import com.altatix.diagram.schema.migration.GoMigrationOrder
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Default [MigrationPictureSource]: reads SQL files from [sources] and builds
 * database roots, diagrams and migration pictures from them.
 */
class DefaultDatabaseManager(
    private val sources: ValueProvider,
    private val dialects: List<SqlDialect> = DialectRegistry.rules,
    private val reader: FileSchemaLoader = JSqlSchemaReader(dialects),
    private val migrations: NameFilter = FlywayMigrationOrder(GoMigrationOrder()),
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : MigrationPictureSource {

    /** Reads the SQL sources of [workspace] through [SqlSourceIndex]. */
    constructor(workspace: Workspace) : this(SqlSourceIndex(workspace))

    /**
     * Entries are keyed by content hash, so the TTL and size only bound memory and never let stale
     * text through.
     */
    private val parsedCache: CachedLoader<Parsed, SchemaEntry> =
        CachedLoader(scope, MemoryPolicy(4_000, PARSED_TTL))

    private val diagramCache: CachedLoader<Asked, Boxed> =
        CachedLoader(scope, MemoryPolicy(64, DIAGRAM_TTL))

    /** Registers every cache this manager owns. */
    fun registerCaches(registry: SectionRegistry) {
        registry.register("Database · parsed SQL", parsedCache)
        registry.register("Database · diagrams", diagramCache)
    }

    /**
     * Memoises [block] under the current source revision. Without a known
     * revision the block runs uncached.
     */
    private suspend fun <T> cachedCall(key: String, block: suspend () -> T): T {
        // The revision is part of the key, so a new revision never reuses older answers.
        val revision = sources.fetchRevision() ?: return block()
        // Boxing lets null answers and answers of different types share one cache.
        val boxed = diagramCache.load(Asked(revision, key)) { Boxed(block()) }
        // Each key prefix is produced by only one caller, so the stored value always has that
        // caller's type.
        @Suppress("UNCHECKED_CAST")
        return boxed.value as T
    }

    /** Cache key: the source revision and the question asked. */
    private data class Asked(val version: String, val what: String)
    /**
     * The value may be null, but the cache only holds non-null boxes.
     */
    private class Boxed(val value: Any?)

    /** One parsed file, with the dialects its text matched. */
    private class SchemaEntry(val schema: FileSchema, val dialects: List<String>)

    /** Cache key: a file and the hash of its text. */
    private data class Parsed(val file: String, val hash: String)

    /** Parse a batch of files concurrently. */
    private suspend fun loadFiles(names: List<String>): Map<String, SchemaEntry> =
        coroutineScope {
            names.map { name ->
                async(Dispatchers.Default) {
                    val text = sources.fetchValue(name)
                    // The text's hash is part of the key, so an edited file is parsed again while
                    // unchanged files are reused. The text is still fetched every time.
                    name to parsedCache.load(Parsed(name, KeptAnswers.hashOf(text))) {
                        SchemaEntry(reader.loadSchema(name, text), DialectRegistry.matchingLabels(text, dialects))
                    }
                }
            }.awaitAll().toMap()
        }

    /**
     * Every database root with its file, table and migration counts and the
     * dialects of its files. Complete roots come first.
     */
    override suspend fun listDatabaseRoots(): List<DatabaseRoot> = cachedCall("roots") {
        val groups = sources.listSchemaGroups()
        // Every file of every group is parsed once up front, so the lookups below always find
        // their entry.
        val parsedBySource = loadFiles(groups.values.flatten())
        groupRoots(groups.keys)
            .map { root ->
                val under = collectUnder(root, groups)
                // A root that is not a folder of its own is complete only when all its migrations are accepted.
                val complete = root in groups || migrations.filterNames(under).all(migrations::accepts)
                val tables = under.sumOf { parsedBySource.getValue(it).schema.tables.size }
                val effective = under.count { migrations.accepts(it) }
                val dialectLabels = under.flatMap { parsedBySource.getValue(it).dialects }.distinct()
                complete to DatabaseRoot(root, under.size, tables, effective, dialectLabels)
            }
            .sortedWith(
                compareByDescending<Pair<Boolean, DatabaseRoot>> { it.first }
                    .thenByDescending { it.second.fileCount }
                    .thenBy { it.second.dir },
            )
            .map { it.second }
    }

    /**
     * The database root that [path] belongs to: the deepest root above it,
     * widened to enclosing roots while all their migrations are accepted.
     */
    override suspend fun findRootOf(path: String): String? = cachedCall("root of $path") {
        val groups = sources.listSchemaGroups()
        val roots = groupRoots(groups.keys)
            .filter { isUnder(path, it) }
            .sortedWith(compareByDescending<String> { if (it.isEmpty()) 0 else it.split('/').size })
        val deepest = roots.firstOrNull() ?: return@cachedCall null
        var current = deepest
        // Roots are tried from deepest to shallowest, and widening stops at the first root that
        // has an unaccepted migration.
        for (candidate in roots.drop(1)) {
            if (!migrations.filterNames(collectUnder(candidate, groups)).all(migrations::accepts)) break
            current = candidate
        }
        current
    }

    override suspend fun getDatabaseDiagram(path: String): DatabaseDiagram? {
        // Trimming makes "/db/" and "db" share one cache entry.
        val folder = path.trim('/')
        return cachedCall("diagram of $folder") { loadDiagram(folder) }
    }

    private suspend fun loadDiagram(folder: String): DatabaseDiagram? {
        val groups = sources.listSchemaGroups()
        // Every file under this folder.
        val members = collectUnder(folder, groups)
        // A folder with no files has no diagram.
        if (members.isEmpty()) return null

        val parsedBySource = loadFiles(members)
        val versioned = migrations.filterNames(members)

        // Replay the migrations in order to get the resulting tables and foreign keys.
        val replay = SchemaReplay()
        // Migration numbers start at 1 and follow the filter's order.
        versioned.forEachIndexed { i, name ->
            replay.applyChanges(name, i + 1, parsedBySource.getValue(name).schema.toSchemaChanges())
        }

        val migrationRecords = versioned.mapIndexed { i, name ->
            DatabaseMigration(
                name, i + 1,
                name.removePrefix(if (folder.isEmpty()) "" else "$folder/"),
                parsedBySource.getValue(name).schema.tableNames(),
            )
        }

        val tables = replay.tables()
        val ids = tables.map { it.id }.toSet()

        // The index keeps edge ids unique when a source line declares several keys. A target
        // outside the replayed tables becomes "?". Of edges with the same ends and columns, the
        // first is kept.
        val declared = replay.foreignKeys()
            .mapIndexed { i, (key, source) ->
            DatabaseEdge(
                "$source:${key.line}:$i", key.from,
                key.target.takeIf { it in ids } ?: "?",
                key.columns,
                source, key.line,
            )
        }.distinctBy { "${it.from}:${it.to}:${it.columns}" }

        // Relations inferred from column names, drawn next to the declared ones.
        val inferred = ForeignKeyInferrer.inferEdges(tables, declared)
        // Declared edges come first, so they are drawn before the inferred ones.
        val edges = declared + inferred

        // Dialects are gathered from all files under the folder, including those the filter leaves
        // out.
        val dialectLabels = members.flatMap { name -> parsedBySource.getValue(name).dialects }.distinct()
        val notes = buildList {
            if (tables.isEmpty()) add("No CREATE TABLE statements were recognized.")
            if (replay.droppedTableNames.isNotEmpty()) {
                add("Dropped by a later migration and not shown: ${replay.droppedTableNames.distinct().joinToString()}.")
            }
            if (replay.skippedChanges.isNotEmpty()) {
                // At most eight skipped changes are listed, and an ellipsis marks the rest.
                add("Changes to tables not created by then were skipped, as the database would refuse them: " +
                    replay.skippedChanges.take(8).joinToString() +
                    (if (replay.skippedChanges.size > 8) ", …" else "") + ".")
            }
            if (inferred.isNotEmpty()) add("${inferred.size} relation${if (inferred.size == 1) " is" else "s are"} inferred from column names (dashed): the SQL declares no foreign key for ${if (inferred.size == 1) "it" else "them"}.")
            if (edges.any { it.to == "?" }) add("Some foreign-key targets are not declared under this folder and remain visible as unknown.")
            if (dialectLabels.isEmpty()) add("Dialect: generic SQL. Add a vendor-specific keyword or migration header to label the dialect.")
        }

        return DatabaseDiagram(folder, versioned, migrationRecords, tables, edges, dialectLabels, notes)
    }

    /** Diff and plan for one file against the migrations before it in its root. */
    override suspend fun getMigrationPicture(path: String, sql: String): MigrationPicture {
        // With no enclosing root, the file's own folder is used as the base.
        val base = findRootOf(path) ?: path.substringBeforeLast('/', "")
        val groups = sources.listSchemaGroups()
        // The file is added so it gets ordered even if it is not yet listed under the base.
        val under = collectUnder(base, groups) + path
        val applied = migrations.filterNames(under.distinct())
        val isAcceptedMigration = migrations.accepts(path)
        // A file the filter does not accept is compared against an empty schema.
        val prior = if (isAcceptedMigration) applied.takeWhile { it != path } else emptyList()

        val parsedBySource = loadFiles(prior)
        // The target is parsed from the given text, not the stored file, and bypasses the parse
        // cache.
        val (target, marks) = withContext(Dispatchers.Default) {
            reader.loadSchema(path, sql) to DialectRegistry.matchingLabels(sql, dialects)
        }
        // Baseline and current are replayed separately because current is changed by the target
        // file below, and the diff needs the untouched state to compare against.
        val baseline = SchemaReplay().also { replay ->
            prior.forEachIndexed { i, name ->
                replay.applyChanges(name, i + 1, parsedBySource.getValue(name).schema.toSchemaChanges())
            }
        }
        val current = SchemaReplay().also { replay ->
            prior.forEachIndexed { i, name ->
                replay.applyChanges(name, i + 1, parsedBySource.getValue(name).schema.toSchemaChanges())
            }
        }
        val targetChanges = target.toSchemaChanges()
        current.applyChanges(path, prior.size + 1, targetChanges)
        val diff = SchemaDiff(baseline, current, targetChanges, target.effects)
        val tables = diff.planTables()
        val mainline = applied.filter(migrations::accepts)
        val position = mainline.indexOf(path)
        val order = position.takeIf { isAcceptedMigration && it >= 0 }?.plus(1)
        // Position 0 and position -1 both have no previous migration.
        val previous = mainline.getOrNull(position - 1)?.takeIf { position > 0 }
        // Without the position check, a path missing from the mainline (position -1) would report
        // the first migration as the one after it.
        val next = mainline.getOrNull(position + 1)?.takeIf { position >= 0 }
        return MigrationPicture(
            base, path, order, mainline.size,
            previous, next,
            tables, diff.buildEdges(tables), diff.planSteps(),
            marks,
            diff.orphanIndexes(),
        )
    }

    /** The file's recorded changes, or a table creation for each of its tables if it records none. */
    private fun FileSchema.toSchemaChanges(): List<SchemaChange> =
        changes.ifEmpty {
            // Each table keeps the foreign keys declared from it.
            tables.map { table ->
                SchemaChange.CreateTable(
                    table,
                    foreignKeys.filter { it.from == table.id },
                    table.line,
                )
            }
        }

    /** Tables a file touches, in order, with no repeats. */
    private fun FileSchema.tableNames(): List<String> =
        toSchemaChanges().mapNotNull {
            when (it) {
                is SchemaChange.CreateTable -> it.table.name
                is SchemaChange.AddForeignKey -> it.key.from
                is SchemaChange.DropTable -> it.table
                is SchemaChange.RenameTable -> it.table
                is SchemaChange.AddColumn -> it.table
                is SchemaChange.DropColumn -> it.table
                is SchemaChange.RenameColumn -> it.table
                is SchemaChange.AlterColumn -> it.table
                is SchemaChange.AddPrimaryKey -> it.table
                is SchemaChange.DropConstraint -> it.table
            }
        }.distinct()

    companion object {
        // How long parsed files and computed answers are kept.
        private val PARSED_TTL: Duration = Duration.ofMinutes(30)
        // Answers expire sooner than parsed files, which are cheap to reuse.
        private val DIAGRAM_TTL: Duration = Duration.ofMinutes(10)

        // "a/b" gives "a", "a" gives "", and "" gives null, which ends the ancestor sequence.
        private fun parentPath(path: String): String? =
            path.takeUnless { it.isEmpty() }?.substringBeforeLast('/', "")

        private fun collectUnder(
            path: String,
            groups: Map<String, List<String>>,
        ): List<String> =
            groups
                .filterKeys { key -> isUnder(key, path) }
                .values
                .flatten()

        private fun isUnder(
            path: String,
            root: String,
        ): Boolean = root.isEmpty() || path == root || path.startsWith("$root/")

        // A root is a folder with SQL files, or a parent folder of two or more of
        // them; folders covering the same files count once, as the longest path.
        private fun groupRoots(keys: Set<String>): List<String> {
            // Candidates are every folder with files plus all its ancestors up to "". With keys
            // db/a and db/b, both db and "" cover {db/a, db/b}, so only db is kept and the roots
            // are db/a, db/b and db.
            val candidates = keys + keys
                .flatMap { key -> generateSequence(key, ::parentPath).drop(1) }
                .toSet()
            return candidates
                .associateWith { root -> keys.filter { isUnder(it, root) }.toSet() }
                .filter { it.key in keys || it.value.size >= 2 }
                .map { (root, under) -> root to under }
                .groupBy({ (_, under) -> under }, { (root, _) -> root })
                .mapNotNull { (_, roots) -> roots.maxByOrNull(String::length) }
        }
    }
}
