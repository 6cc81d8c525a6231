package app.schema

import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseRoot
import com.altatix.client.response.PythonMigration
import com.altatix.client.response.PythonMigrationHistory
import com.altatix.client.response.PythonMigrations
import com.altatix.diagram.schema.python.migration.DjangoMigrationReader
import com.altatix.diagram.schema.python.migration.MigrationNode
import com.altatix.diagram.schema.python.model.ModelTable
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

// Builds the python section of the database tree: model tables and alembic/django
// migrations, grouped by the project root they belong to.
class PythonSchemaSource(
  private val source: SchemaReader,
  private val modelReaders: List<ModelTableBuilder> = listOf(
    SqlAlchemyReader(),
    SqlAlchemyReader(FlaskSqlAlchemyDetector()),
    SqlModelExtractor(),
    DjangoSchemaConverter(),
  ),
  private val migrationReaders: List<MigrationNodeBuilder> = listOf(
    AlembicMigrationParser(),
    DjangoMigrationReader(),
  ),
  scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : MigrationDiagramSource {

  constructor(workspace: Workspace) : this(TreeFileSource(workspace))

  /**
   * Entries are weighed by estimatedBytes, and maxWeight is 32 MiB (33554432 bytes).
   */
  private val snapshotCache: CachedLoader<String, DatabaseSizeEstimator> = CachedLoader(
    scope,
    MemoryPolicy(8L, cacheTtl, maxWeight = 33554432L),
    weigher = { snapshot -> snapshot.estimatedBytes },
  )

  // Registers the snapshot cache under its section name.
  fun registerSection(registry: SectionRegistry) {
    registry.register("Database · Python models", snapshotCache)
  }

  override suspend fun listDatabaseRoots(): List<DatabaseRoot> = loadSnapshot().roots

  /**
   * Leading and trailing slashes are dropped, so "/a/b/" finds "a/b", and "/" finds the top-level
   * root "".
   */
  override suspend fun getDatabaseDiagram(path: String): DatabaseDiagram? = loadSnapshot().diagrams[path.trim('/')]

  override suspend fun getPythonMigrations(path: String): PythonMigrations? = loadSnapshot().migrations[path.trim('/')]

  // `candidates` are the .py files outside ignored directories. The cache key is resolved
  // from them plus the project marker files; without a key the snapshot is built uncached.
  private suspend fun loadSnapshot(): DatabaseSizeEstimator {
    val allFiles = source.listSchemaNames()
    // The hash set gives constant-time lookups for the marker and ancestor checks in
    // findProjectRoot.
    val files = allFiles.toHashSet()
    val candidates = allFiles
      .filter { it.endsWith(".py") && it.split('/').none(::isIgnoredPath) }
      .sorted()
    val markers = allFiles.filter { it.substringAfterLast('/') in projectMarkerFiles }
    // With no key the snapshot is rebuilt on every call and never cached. The key is resolved from
    // the sorted candidates plus the marker files, so adding a marker file yields a new snapshot.
    val key = source.resolveRevision(candidates + markers) ?: return buildCatalog(candidates, files)
    return snapshotCache.load(key) {
      buildCatalog(candidates, files)
    }
  }

  // Reads the candidate files in parallel and keeps only those that mention a framework name.
  private suspend fun buildCatalog(candidates: List<String>, files: Set<String>): DatabaseSizeEstimator {
    val modules = coroutineScope {
      // Reads run one per file on the IO dispatcher. A failing read cancels the rest of the batch
      // through coroutineScope.
      candidates.map { file ->
        async(AppDispatchers.io()) {
          val text = source.readSchema(file)
          // The prefilter is a plain case-sensitive substring test, and files that fail it are
          // never parsed.
          if (frameworkNames.none { it in text }) null else PyModule.parse(file, text)
        }
      }.awaitAll().filterNotNull()
    }
    // Runs off the caller's thread, on the default dispatcher.
    return withContext(Dispatchers.Default) {
      val tables = modelReaders.flatMap { it.buildModelTables(modules) }
      val migrations = migrationReaders.flatMap { it.buildMigrationNodes(modules) }

      // Project roots are memoized per directory for this pass.
      val projectRootCache = HashMap<String, String>()
      fun projectRootOf(file: String): String {
        val dir = file.substringBeforeLast('/', "")
        // The cache is keyed by directory, so files in the same directory share one root lookup.
        return projectRootCache.getOrPut(dir) { findProjectRoot(dir, files) }
      }
      val tablesByRoot = tables.groupBy { projectRootOf(it.file) }
      val migrationsByRoot = migrations.groupBy { projectRootOf(it.file) }
      val roots = (tablesByRoot.keys + migrationsByRoot.keys).sorted()

      val diagrams = roots.associateWith { root ->
        buildDiagram(root, tablesByRoot[root].orEmpty(), migrationsByRoot[root].orEmpty())
      }
      val migrationsByTarget = roots.associateWith { root ->
        buildMigrationHistories(root, migrationsByRoot[root].orEmpty())
      }
      val rootRows = roots.map { root ->
        val rootTables = tablesByRoot[root].orEmpty()
        val rootMigrations = migrationsByRoot[root].orEmpty()
        DatabaseRoot(
          dir = root,
          fileCount = (rootTables.map { it.file } + rootMigrations.map { it.file }).distinct().size,
          tables = rootTables.size,
          migrations = rootMigrations.size,
          frameworks = (rootTables.map { it.framework } + rootMigrations.map { toolLabels.getValue(it.tool) })
            .distinct(),
          language = "python",
        )
      }
        .sortedWith(compareByDescending<DatabaseRoot> { it.tables }.thenByDescending { it.migrations }.thenBy { it.dir })
      DatabaseSizeEstimator(rootRows, diagrams, migrationsByTarget)
    }
  }

  // The diagram is drawn from the models only; migrations are listed separately.
  private fun buildDiagram(path: String, tables: List<ModelTable>, migrations: List<MigrationNode>): DatabaseDiagram {
    val frameworks = tables.map { it.framework }
    val tools = migrations.map { toolLabels.getValue(it.tool) }
    val notes = buildList {
      if (tables.isEmpty() && migrations.isNotEmpty()) {
        add("No models were found here, only migrations: they are listed under Migrations.")
      }
      if (migrations.isNotEmpty()) {
        // One migration reads "1 migration is"; three read "3 migrations are".
        add("Drawn from the models as the code declares them now; ${migrations.size} migration${if (migrations.size == 1) " is" else "s are"} listed under Migrations.")
      }
    }
    val diagram = ModelDiagramBuilder.buildDiagram(
      name = path,
      files = tables.map { it.file }.distinct(),
      models = tables,
      dialects = (frameworks + tools).distinct(),
      extraNotes = notes,
    )
    // When there are no tables, the builder's notes are replaced with exactly these notes.
    return if (tables.isEmpty()) diagram.copy(notes = notes) else diagram
  }

  // Groups migrations by tool (alembic also by history), sorted by that key, and numbers
  // them in one continuous sequence across all groups.
  private fun buildMigrationHistories(path: String, migrations: List<MigrationNode>): PythonMigrations {
    val warnings = mutableListOf<String>()
    // Numbering is shared across all groups. An alembic group of 3 takes 1..3, and a following
    // django group of 2 takes 4..5.
    var lastNumber = 0
    // Every alembic history gets its own group, such as "alembic:main", while django is one group.
    // The sorted map puts the "alembic:" groups before "django".
    val histories = migrations
      .groupBy { if (it.tool == "alembic") "alembic:${it.history}" else it.tool }
      .toSortedMap()
      .flatMap { (_, nodes) ->
        val sorted = MigrationSorter.sortNodes(nodes)
        if (sorted.unresolvedEdges.isNotEmpty()) {
          warnings += "Waits for migrations not in this folder (another app's, Django's own): ${sorted.unresolvedEdges.joinToString()}."
        }
        if (sorted.leftoverIds.isNotEmpty()) {
          warnings += "These wait for each other in a cycle and are listed last: ${sorted.leftoverIds.joinToString()}."
        }
        // Numbers are assigned in topological order before the split by history, so numbers inside
        // one history may have gaps.
        sorted.orderedNodes
          .map { it to ++lastNumber }
          .groupBy { it.first.history }
          .map { (history, rows) ->
            val ids = rows.map { it.first.id }
            PythonMigrationHistory(
              tool = rows.first().first.tool,
              history = history,
              dir = rows.first().first.dir,
              migrations = rows.map { (node, number) ->
                val dependents = sorted.dependents[node.id].orEmpty()
                // A node is a merge when it has more than one parent, a branch point when it has
                // more than one dependent, and a head when it has none.
                PythonMigration(
                  node.id,
                  number,
                  node.file,
                  node.line,
                  node.label,
                  node.parents,
                  node.dependsOn,
                  node.parents.size > 1,
                  dependents.size > 1,
                  dependents.isEmpty(),
                  node.operations,
                )
              },
              heads = ids.filter { sorted.dependents[it].isNullOrEmpty() },
            )
          }
      }
    return PythonMigrations(path, histories, warnings)
  }

  companion object {
    private val cacheTtl: Duration = Duration.ofMinutes(30)

    // A file is parsed only if its source contains one of these substrings.
    private val frameworkNames = listOf("sqlalchemy", "sqlmodel", "django", "alembic", ".Model", ".Table(")

    // Files that mark a directory as a Python project root.
    private val projectMarkerFiles = setOf(
      "pyproject.toml", "setup.py", "setup.cfg", "manage.py", "requirements.txt", "alembic.ini",
    )
    private val toolLabels = mapOf("alembic" to "Alembic", "django" to "Django")

    // A path segment in this set, or starting with a dot, excludes the file.
    private val ignoredDirs = setOf(
      "venv",
      "env",
      "site-packages",
      "node_modules",
      "__pycache__",
      "build",
      "dist",
    )

    /**
     * This check is applied to each path segment, so a dot-prefixed directory anywhere in the path
     * excludes the file.
     */
    private fun isIgnoredPath(path: String) = path.startsWith('.') || path in ignoredDirs

    // Nearest directory, starting with `start` itself, that holds a project marker file and
    // passes the ancestor check against the known files; "" when none does.
    private fun findProjectRoot(start: String, files: Set<String>): String {
      var dir: String? = start
      while (dir != null) {
        // At the top level, markers are looked up by bare name, such as "pyproject.toml".
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        if (projectMarkerFiles.any { prefix + it in files } && ProjectPaths.anyAncestor(dir) { it in files }) {
          return dir
        }
        // The search climbs one level at a time: "a/b" goes to "a", then "" (the top level), then
        // stops.
        dir = if (dir.isEmpty()) null else dir.substringBeforeLast('/', "")
      }
      return ""
    }
  }
}
