/*
 * Builds migration graph nodes from Python modules that sit directly in a "migrations" package and
 * define a class named Migration whose base refers to Django's Migration. readMigration turns each
 * module into a node plus its raw replaces and run_before lists. buildMigrationNodes then resolves
 * __first__ and __latest__ references and replaced ids across the whole set, and adds run_before
 * links to the nodes they name. References within the same app become parents, and references to
 * other apps become dependsOn.
 */
package com.altatix.diagram.schema.python.migration

import app.schema.MigrationNodeBuilder
import app.schema.MigrationOperationParser
import app.schema.SyntaxNode
import app.schema.PyModule
import app.schema.PythonSyntaxHelper

class DjangoMigrationReader : MigrationNodeBuilder {
    private data class Read(val node: MigrationNode, val replaces: List<String>, val runBefore: List<String>)

    val tool = "django"

    override fun buildMigrationNodes(modules: List<PyModule>): List<MigrationNode> {
        val reads = modules.mapNotNull { readMigration(it) }
        // Ids are sorted as strings, so __first__ picks the smallest name and __latest__ the
        // largest, e.g. "blog.0001_initial" before "blog.0002_add".
        val idsByApp = reads.groupBy { it.node.history }.mapValues { (_, group) -> group.map { it.node.id }.sorted() }
        val knownIds = reads.mapTo(HashSet()) { it.node.id }
        // The first migration that declares a replacement wins.
        val replacedByMap = HashMap<String, String>()
        for (read in reads) {
            for (replaced in read.replaces) {
                replacedByMap.putIfAbsent(replaced, read.node.id)
            }
        }
        fun resolve(ref: String) = resolveDependency(idsByApp, knownIds, replacedByMap, ref)
        // Inverts run_before: if blog.0003 lists shop.0001, the map gets shop.0001 -> [blog.0003],
        // so shop.0001 will depend on blog.0003.
        val runBeforeById = reads.flatMap { read -> read.runBefore.map { resolve(it) to read.node.id } }
            .groupBy({ it.first }, { it.second })
        return reads.map { read ->
            val node = read.node
            val app = node.history
            val runAfter = runBeforeById[node.id].orEmpty()
            val mergedParents =
                (node.parents.map(::resolve) + runAfter.filter { appLabel(it) == app }).distinct() - node.id
            val mergedDependsOn =
                (node.dependsOn.map(::resolve) + runAfter.filter { appLabel(it) != app }).distinct() - node.id
            node.copy(parents = mergedParents, dependsOn = mergedDependsOn)
        }
    }

    private fun readMigration(module: PyModule): Read? {
        // For "blog/migrations/0002_add.py" this gives ["blog", "migrations"], so the app is
        // "blog" and the id is "blog.0002_add".
        val packageParts = module.moduleName.split('/').dropLast(1)
        if (packageParts.lastOrNull() != "migrations") return null
        // The package's __init__.py also passes the "migrations" check above, so it is excluded
        // here.
        if (module.moduleName.endsWith("/__init__.py")) return null
        val migrationClass = module.classes.firstOrNull { cls ->
            cls.name == "Migration" && cls.bases.any { module.refersTo(it, "django", "Migration") }
        } ?: return null
        val appName = packageParts.dropLast(1).lastOrNull() ?: return null
        val migrationName = module.moduleName.substringAfterLast('/').removeSuffix(".py")
        val fields =
            migrationClass.body.mapNotNull { PythonSyntaxHelper.parseAssignment(module.tree, it) }.associateBy { it.name }
        val dependencies = readStringList(fields, module, "dependencies")
        val operationsValue = fields["operations"]?.value
        val node = MigrationNode(
            tool = tool,
            history = appName,
            dir = packageParts.joinToString("/"),
            id = "$appName.$migrationName",
            file = module.moduleName,
            line = fields["operations"]?.endLine ?: migrationClass.startLine,
            label = migrationName,
            parents = dependencies.filter { appLabel(it) == appName },
            dependsOn = dependencies.filter { appLabel(it) != appName },
            operations = operationsValue?.let { MigrationOperationParser.parseOperations(module, it) } ?: emptyList(),
        )
        return Read(node, readStringList(fields, module, "replaces"), readStringList(fields, module, "run_before"))
    }

    private fun appLabel(ref: String) = ref.substringBefore('.')

    private fun dependencyOf(module: PyModule, expr: SyntaxNode): String? = when (expr.kind) {
        "call" -> if (PythonSyntaxHelper.getCalleeName(module.tree, expr) == "swappable_dependency") "AUTH_USER_MODEL" else null
        "tuple", "list" -> {
            val parts = expr.items.mapNotNull { PythonSyntaxHelper.extractStringValue(module.tree, it) }
            // Only entries with exactly two string items form an "app.name" ref; anything else is
            // dropped.
            if (parts.size == 2) "${parts[0]}.${parts[1]}" else null
        }

        else -> null
    }

    private fun resolveDependency(
        idsByApp: Map<String, List<String>>,
        knownIds: Set<String>,
        replacedByMap: Map<String, String>,
        ref: String,
    ): String {
        val app = ref.substringBefore('.')
        val name = ref.substringAfter('.')
        val resolved = when (name) {
            "__first__" -> idsByApp[app]?.firstOrNull() ?: ref
            "__latest__" -> idsByApp[app]?.lastOrNull() ?: ref
            else -> ref
        }
        // A ref that matches no known migration is redirected to the migration that replaces it,
        // or otherwise kept unchanged.
        return if (resolved in knownIds) resolved else replacedByMap[resolved] ?: resolved
    }

    private fun readStringList(
        fields: Map<String, PythonSyntaxHelper.Assignment>,
        module: PyModule,
        key: String,
    ): List<String> =
        fields[key]?.value?.items?.mapNotNull { dependencyOf(module, it) } ?: emptyList()
}
