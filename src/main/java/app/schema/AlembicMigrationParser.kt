/*
 * Turns parsed Python modules that sit directly inside a directory named `versions` into migration
 * nodes and drops every other module. For each kept module, the top-level assignments are indexed
 * by name and a string `revision` is required. `down_revision` and `depends_on` are turned into
 * string lists. If there is an `upgrade()` function, it supplies both the reported line and the
 * operation list. The label is the first non-blank docstring line, or else the file name without
 * `.py`.
 */
package app.schema

import com.altatix.diagram.schema.python.migration.MigrationNode

/**
 * Builds [MigrationNode]s from Alembic revision files.
 *
 * 1. Discover revision files under any `versions/` directory.
 * 2. Parse the revision metadata from assignments such as `revision`,
 *    `down_revision`, and `depends_on`.
 * 3. Extract Alembic operations inside `upgrade()` by reusing
 *    [AlembicOperationParser].
 */
class AlembicMigrationParser : MigrationNodeBuilder {

    /**
     * Copied into the `tool` field of every node this builder returns.
     */
    val tool: String = "alembic"

    override fun buildMigrationNodes(modules: List<PyModule>): List<MigrationNode> {
        return modules.mapNotNull { module ->
            val packagePath = module.moduleName.substringBeforeLast('/', missingDelimiterValue = "")
            // Only the last path segment is compared, so a file in `versions/sub/` gets `sub` and
            // is skipped.
            val parentDir = packagePath.substringAfterLast('/')
            if (parentDir != VERSIONS_DIR_NAME) return@mapNotNull null

            buildNode(module, packagePath)
        }
    }

    private fun buildNode(module: PyModule, packagePath: String): MigrationNode? {
        // Only top-level statements are scanned, and when a name is assigned twice `associateBy`
        // keeps the last assignment.
        val assignments = module.statements.mapNotNull { PythonSyntaxHelper.parseAssignment(module.tree, it) }
        val assignmentsByName = assignments.associateBy { it.name }

        val revision = PythonSyntaxHelper.extractStringValue(
            module.tree,
            assignmentsByName[REVISION_ASSIGNMENT]?.value
        ) ?: return null
        // Matches only a top-level function definition whose name text is exactly `upgrade`.
        val upgradeFn = module.statements.find {
            it.type() == "function_definition" &&
                it.childByFieldName("name")?.let(module::textOf) == "upgrade"
        }

        val docstring = readModuleDocstring(module)
        // A docstring of "\n  Add users table\n\nRevision ID" gives the label "Add users table".
        val migrationName = docstring
            ?.lineSequence()
            ?.map(String::trim)
            ?.firstOrNull(String::isNotEmpty)
            ?: module.moduleName.substringAfterLast('/').removeSuffix(".py")

        // The line is the end line of upgrade(), or of the `revision` assignment when there is no
        // upgrade(). getValue throws if that assignment is absent.
        val endLine = upgradeFn?.endLine()
            ?: assignmentsByName.getValue(REVISION_ASSIGNMENT).endLine
        // A merge revision with a tuple `down_revision` gives several parents, and `None` gives
        // none.
        val downRevision = readStringList(module, assignmentsByName[DOWN_REVISION_ASSIGNMENT]?.value)
        val dependsOn = readStringList(module, assignmentsByName[DEPENDS_ON_ASSIGNMENT]?.value)
        val operations = upgradeFn?.let { AlembicOperationParser.extractOperations(module, it) }
            ?: emptyList()

        // `history` and `dir` both get the package path, so all revisions in one `versions`
        // directory share one history.
        return MigrationNode(
            tool = tool,
            history = packagePath,
            dir = packagePath,
            id = revision,
            file = module.moduleName,
            line = endLine,
            label = migrationName,
            parents = downRevision,
            dependsOn = dependsOn,
            operations = operations
        )
    }

    private fun readModuleDocstring(module: PyModule): String? {
        val firstStatement = module.statements.firstOrNull() ?: return null
        // Only a string expression that is the very first statement counts as the docstring.
        if (firstStatement.type() != "string") return null
        return PythonSyntaxHelper.extractStringValue(module.tree, firstStatement)
    }

    private fun readStringList(module: PyModule, expression: SyntaxNode?): List<String> {
        val expr = expression ?: return emptyList()
        return when (expr.type()) {
            "none" -> emptyList()
            "list", "tuple" -> expr.children().mapNotNull {
                PythonSyntaxHelper.extractStringValue(module.tree, it)
            }
            else -> listOfNotNull(PythonSyntaxHelper.extractStringValue(module.tree, expr))
        }
    }

    companion object {
        private const val VERSIONS_DIR_NAME = "versions"
        private const val REVISION_ASSIGNMENT = "revision"
        private const val DOWN_REVISION_ASSIGNMENT = "down_revision"
        private const val DEPENDS_ON_ASSIGNMENT = "depends_on"
    }
}
