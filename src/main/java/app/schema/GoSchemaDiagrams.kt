/*
 * Builds database diagrams for a repository from two kinds of input: Go files that
 * GoSchemaConverter recognises as schema definitions, and SQL migrations selected by sqlc config
 * files. Both are keyed by the nearest go.mod or go.work directory. buildSnapshot first filters
 * the full file list. It then asks the source for a revision over the inputs and, when one exists,
 * memoises the whole Snapshot per revision in the cache. buildDiagrams parses Go files
 * concurrently and takes sqlc diagrams from loadDiagramMap. It merges both per module root, and
 * mergeDiagrams is the one place where diagrams are combined.
 */
package app.schema

import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseRoot
import com.altatix.diagram.schema.JSqlSchemaReader
import com.altatix.diagram.schema.SchemaReplay
import com.altatix.diagram.schema.go.GoSchemaFileResult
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
 * Builds database diagrams for a Go repository from its Go model files and from the SQL
 * migrations referenced by sqlc configs, grouped by Go module root.
 *
 * Migrations are replayed in order through one [SchemaReplay], so later changes apply to the
 * schema built by earlier ones.
 */
class GoSchemaDiagrams(
    private val source: SchemaReader,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : DatabaseDiagramSource {
    /**
     * Reads files from the workspace tree through TreeFileSource.
     */
    constructor(workspace: Workspace) : this(TreeFileSource(workspace))

    /**
     * Snapshots are keyed by the revision string. The policy caps the cache at 8 snapshots, a 15
     * minute lifetime and a total weight of 16 MiB, where weight comes from
     * Snapshot.estimateWeight.
     */
    private val cache =
        CachedLoader<String, Snapshot>(
            scope,
            MemoryPolicy(maxEntries = 8, ttl = CACHE_TTL, maxWeight = 16_777_216L),
            weigher = { snapshot: Snapshot -> snapshot.estimateWeight() },
        )
    private val schemaReader = JSqlSchemaReader(DialectRegistry.rules)
    private val migrationOrder = FlywayMigrationOrder(GoMigrationOrder())

    /**
     * Exposes the cache under a section label so the registry can see or manage it.
     */
    fun register(registry: SectionRegistry) {
        registry.register("Database · Go models", cache)
    }

    /**
     * Every call goes through buildSnapshot, so it is served from the cache only when a revision
     * can be resolved.
     */
    override suspend fun listDatabaseRoots(): List<DatabaseRoot> = buildSnapshot().roots

    /**
     * Slashes are trimmed because keys are module roots such as "svc/api" with no leading or
     * trailing slash. The repository root is the empty key, so "/" also finds it.
     */
    override suspend fun getDatabaseDiagram(path: String): DatabaseDiagram? = buildSnapshot().diagrams[path.trim('/')]

    private suspend fun buildSnapshot(): Snapshot {
        val all = source.listSchemaNames()
        val allSet = all.toHashSet()
        // Test files and any path with an ignored or dot-prefixed segment are excluded, and the
        // result is sorted so later grouping is stable.
        val go = all.filter { path ->
            path.endsWith(".go") &&
                !path.endsWith("_test.go") &&
                path.split('/').none(::isIgnoredDir)
        }.sorted()
        val sqlcConfigs = all.filter { path ->
            path.substringAfterLast('/') in sqlcConfigFiles &&
                path.split('/').none(::isIgnoredDir)
        }.sorted()
        // SQL files are collected only when an sqlc config exists, since migrations are read only
        // through those configs.
        val sql = if (sqlcConfigs.isEmpty()) {
            emptyList()
        } else {
            all
                .filter { path ->
                    path.endsWith(".sql", ignoreCase = true) &&
                        path.split('/').none(::isIgnoredDir)
                }
                .sorted()
        }
        // Module files are not filtered by ignored directories, so findModuleRoot can still see
        // them.
        val modFiles = all.filter { path -> path.substringAfterLast('/') in goModuleFiles }
        // The revision is resolved over every file that can change the result. A null revision
        // means the diagrams are rebuilt on each call without caching.
        val revision = source.resolveRevision(go + sqlcConfigs + sql + modFiles)
        if (revision != null) return cache.load(revision) { buildDiagrams(go, sqlcConfigs, sql, allSet) }
        return buildDiagrams(go, sqlcConfigs, sql, allSet)
    }

    private suspend fun buildDiagrams(
        goFiles: List<String>,
        sqlcFiles: List<String>,
        migrationFiles: List<String>,
        allFiles: Set<String>,
    ): Snapshot {
        // Each Go file is read and detected in its own coroutine on the IO dispatcher.
        // coroutineScope waits for all of them, and files the converter does not recognise become
        // null and are dropped.
        val loaded = coroutineScope {
            goFiles.map { path ->
                async(AppDispatchers.io()) {
                    val text = source.readSchema(path)
                    GoSchemaConverter.detectSchema(path, text)?.let { path to it }
                }
            }.awaitAll().filterNotNull()
        }

        val sqlcDiagrams = loadDiagramMap(sqlcFiles, migrationFiles, allFiles)
        return withContext(Dispatchers.Default) {
            val grouped = linkedMapOf<String, MutableList<Pair<String, GoSchemaFileResult>>>()
            loaded.forEach { (path, result) ->
                grouped.getOrPut(findModuleRoot(path.substringBeforeLast('/', ""), allFiles)) { mutableListOf() }.add(path to result)
            }

            // Both key sets are unioned, so a module with only Go models, only sqlc migrations, or
            // both yields one root.
            val roots = (grouped.keys + sqlcDiagrams.keys).sorted()
            val diagrams = linkedMapOf<String, DatabaseDiagram>()
            val summaries = roots.mapNotNull { dir ->
                val parsed = grouped[dir].orEmpty()
                val ormDiagram =
                    if (parsed.isEmpty()) {
                        null
                    } else {
                        GoSchemaConverter.buildDiagram(dir, parsed.map { it.first }, parsed.map { it.second })
                    }
                // Either side may be missing. The root is skipped only when neither produced a
                // diagram or the merged one has no tables.
                val diagram = mergeDiagrams(dir, ormDiagram, sqlcDiagrams[dir]) ?: return@mapNotNull null
                if (diagram.tables.isEmpty()) return@mapNotNull null
                diagrams[dir] = diagram
                DatabaseRoot(dir, diagram.files.size, diagram.tables.size, 0, diagram.dialects, "go")
            }.sortedWith(compareByDescending<DatabaseRoot> { it.tables }.thenBy { it.dir })
            Snapshot(summaries, diagrams)
        }
    }

    private suspend fun loadDiagramMap(
        sqlcFiles: List<String>,
        migrationFiles: List<String>,
        allFiles: Set<String>,
    ): Map<String, DatabaseDiagram> {
        // With no config or no SQL file there is nothing to replay.
        if (sqlcFiles.isEmpty() || migrationFiles.isEmpty()) return emptyMap()
        val diagrams = linkedMapOf<String, DatabaseDiagram>()
        sqlcFiles.forEach { cfgPath ->
            val raw = source.readSchema(cfgPath)
            val configs = SqlcConfigReader.parseConfig(cfgPath, raw)
            if (configs.isEmpty()) return@forEach

            val moduleRoot = findModuleRoot(cfgPath.substringBeforeLast('/', ""), allFiles)
            val selected = linkedSetOf<String>()
            // Every sqlc diagram carries the "sqlc" dialect plus each non-blank engine named by
            // its configs.
            val dialects = linkedSetOf("sqlc")
            configs.forEach { cfg ->
                if (cfg.engine.isNotBlank()) dialects.add(cfg.engine)
                cfg.schemaPaths.forEach { schemaPath ->
                    val normalized = joinSchemaPath(cfgPath.substringBeforeLast('/', ""), schemaPath)
                    migrationFiles.forEach { file ->
                        if (file == normalized || file.startsWith("$normalized/")) selected.add(file)
                    }
                }
            }

            // migrationOrder puts the selected files in apply order. Down migrations are removed
            // so that only forward changes are replayed.
            val ordered = migrationOrder.filterNames(selected.toList())
                .filterNot { it.lowercase().endsWith(".down.sql") }
            if (ordered.isEmpty()) return@forEach

            val replay = SchemaReplay()
            // Steps are numbered from 1 in replay order, so a later file's changes land on the
            // schema left by earlier ones.
            ordered.forEachIndexed { index, file ->
                val text = source.readSchema(file)
                val read = schemaReader.loadSchema(file, text)
                replay.applyChanges(file, index + 1, read.changes)
            }

            val tables = replay.tables()
            if (tables.isEmpty()) return@forEach

            // Keep only foreign keys whose both ends are known tables.
            val tableIds = tables.map { it.id }.toSet()
            val edges = replay.foreignKeys().mapNotNull { fk ->
                if (fk.key.from !in tableIds || fk.key.target !in tableIds) return@mapNotNull null
                // The edge id combines ends and columns, for example "orders->users:user_id", so
                // repeated declarations collapse into one edge.
                val id = "${fk.key.from}->${fk.key.target}:${fk.key.columns.joinToString(",")}"
                DatabaseEdge(id, fk.key.from, fk.key.target, fk.key.columns, fk.file, fk.key.line, "declared")
            }.distinctBy { it.id }
            // The config file is listed with its migrations as the diagram's sources.
            val files = (listOf(cfgPath) + ordered).distinct().sorted()
            val diagram = DatabaseDiagram(
                dir = moduleRoot,
                files = files,
                migrations = emptyList(),
                tables = tables.sortedBy { it.name },
                edges = edges,
                dialects = dialects.sorted(),
            )
            // Several configs in one module accumulate into a single diagram through
            // mergeDiagrams.
            diagrams[moduleRoot] = mergeDiagrams(moduleRoot, diagrams[moduleRoot], diagram) ?: diagram
        }
        return diagrams
    }

    /**
     * Returns null only when both inputs are null. When tables or edges share an id, the copy from
     * first is kept.
     */
    private fun mergeDiagrams(
        id: String,
        first: DatabaseDiagram?,
        second: DatabaseDiagram?,
    ): DatabaseDiagram? =
        when {
            first == null -> second
            second == null -> first
            else -> DatabaseDiagram(
                dir = id,
                files = (first.files + second.files).distinct().sorted(),
                migrations = emptyList(),
                tables = (first.tables + second.tables).distinctBy { it.id }.sortedBy { it.name },
                edges = (first.edges + second.edges).distinctBy { it.id },
                dialects = (first.dialects + second.dialects).distinct().sorted(),
            )
        }

    /**
     * For example, parent "" and "./schema/" give "schema", while parent "db" and "queries" give
     * "db/queries".
     */
    private fun joinSchemaPath(parent: String, path: String): String {
        val clean = path.trim().removePrefix("./").trimEnd('/')
        return if (parent.isEmpty()) clean else "$parent/$clean"
    }

    // Walks up from start to the nearest directory holding go.mod or go.work; "" is the repository root.
    private fun findModuleRoot(start: String, files: Set<String>): String {
        var current = start
        while (true) {
            val mod = if (current.isEmpty()) "go.mod" else "$current/go.mod"
            val work = if (current.isEmpty()) "go.work" else "$current/go.work"
            if (mod in files || work in files) return current
            // The empty string is checked once as the repository root before stopping, so "a/b"
            // tries "a/b", then "a", then "".
            if (current.isEmpty()) return ""
            current = current.substringBeforeLast('/', "")
        }
    }

    /**
     * Applied to every path segment, including the file name, so ".git" and a file named ".x.go"
     * are both excluded.
     */
    private fun isIgnoredDir(name: String): Boolean = name in ignoredDirs || name.startsWith(".")

    /**
     * Holds the sorted root summaries and the diagrams keyed by the same directory strings.
     */
    private class Snapshot(
        val roots: List<DatabaseRoot>,
        val diagrams: Map<String, DatabaseDiagram>,
    ) {
        // This is a rough size estimate for the cache's weight cap. For example, 10 tables and 4
        // edges give 1024 + 5120 + 512 = 6656.
        fun estimateWeight(): Long = 1024 + diagrams.values.sumOf { it.tables.size * 512L + it.edges.size * 128L }
    }

    companion object {
        private val goModuleFiles = setOf("go.mod", "go.work")
        private val sqlcConfigFiles = setOf("sqlc.yaml", "sqlc.yml", "sqlc.json")
        /**
         * Each name is matched against whole path segments, not prefixes.
         */
        private val ignoredDirs = setOf("vendor", "node_modules", "build", "dist", "testdata")
        private val CACHE_TTL = Duration.ofMinutes(15)
    }
}
