/*
 * Finds module-level variables assigned a call that resolves to flask_sqlalchemy.SQLAlchemy. It
 * then follows import aliases in other modules until no new name turns up, for at most four
 * passes. filterNodes returns copies of the modules with those names aliased, and the other checks
 * are asked about modules through refersTo on that alias. Table names come from toSnakeCase.
 */
package app.schema

class FlaskSqlAlchemyDetector : ConstraintChecker {
    override fun getFramework() = "Flask-SQLAlchemy"

    /**
     * Gives every name bound to a SQLAlchemy() instance, directly or through imports, the alias
     * "flask_sqlalchemy.SQLAlchemy()", which isAllowed and isTableCall resolve against.
     */
    override fun filterNodes(modules: List<PyModule>): List<PyModule> {
        // seedRelations pairs a dotted module path with a db name defined or re-imported there.
        // discoveredBindings lists, per module, the names that will get the synthetic alias.
        val seedRelations = HashSet<Pair<String, String>>()
        val discoveredBindings = HashMap<PyModule, MutableSet<String>>()

        modules.forEach { module ->
            val dbNames = findDbVariables(module)
            if (dbNames.isNotEmpty()) {
                discoveredBindings.getOrPut(module) { HashSet() }.addAll(dbNames)
                dbNames.forEach { name ->
                    seedRelations.add(Pair(toModulePath(module.moduleName), name))
                }
            }
        }

        // With no SQLAlchemy() assignment anywhere there is nothing to propagate, so the input
        // list comes back as is.
        if (seedRelations.isEmpty()) {
            return modules
        }

        // Follow imports of the db object across modules for a limited number of passes
        for (pass in 1 until 5) {
            // Set when any module gains a binding in this pass. If a pass adds nothing, later
            // passes could not add anything either, so the loop stops early.
            var hasNewBindings = false

            modules.forEach { module ->
                module.aliases.forEach { (alias, importPath) ->
                    if (discoveredBindings[module]?.contains(alias) == true) return@forEach

                    // "..models.db" gives sourcePath "models" and importedName "db"; an import path
                    // without a dot is skipped.
                    val sourcePath = importPath.substringBeforeLast('.', "").trimStart('.')
                    val importedName = importPath.substringAfterLast('.')

                    if (sourcePath.isNotEmpty()) {
                        // Wrapping both paths in dots matches whole segments only. With
                        // definedPath "app.models" and sourcePath "models", ".app.models."
                        // contains ".models." and matches, but sourcePath "odels" would not.
                        val matches = seedRelations.any { (definedPath, definedName) ->
                            definedName == importedName &&
                                ".$definedPath.".contains(".$sourcePath.")
                        }

                        if (matches) {
                            discoveredBindings.getOrPut(module) { HashSet() }.add(alias)
                            // The alias becomes a seed in its own right, so a module importing it
                            // from this module can match in a later pass or later in this one.
                            seedRelations.add(Pair(toModulePath(module.moduleName), alias))
                            hasNewBindings = true
                        }
                    }
                }
            }

            if (!hasNewBindings) break
        }

        // Modules without bindings are returned as the same instance. In Map plus the right side
        // wins, so an alias such as "db" that pointed at "..models.db" now points at the synthetic
        // target.
        return modules.map { module ->
            val newNames = discoveredBindings[module] ?: return@map module

            val addedAliases = newNames.associateWith { "flask_sqlalchemy.SQLAlchemy()" }

            return@map PyModule(
                module.moduleName,
                module.tree,
                module.aliases + addedAliases,
                module.wildcardImports,
                module.classes,
            )
        }
    }

    override fun collectNames(modules: List<PyModule>): Set<String> = emptySet()

    override fun extractEntries(resolver: ReferenceResolver): Set<ReferenceResolver.ApiBinding> = emptySet()

    /**
     * The allowed set is ignored, and only Model reached through a db binding is accepted.
     */
    override fun isAllowed(module: PyModule, node: SyntaxNode, allowed: Set<String>): Boolean {
        return module.refersTo(node, "flask_sqlalchemy.SQLAlchemy()", "Model")
    }

    override fun isAllowedFor(module: PyModule, node: SyntaxNode?, name: String): Boolean {
        // A name counts when reached through a db binding, as in db.Column, or imported from
        // sqlalchemy directly.
        return module.refersTo(node, "flask_sqlalchemy.SQLAlchemy()", name) ||
            module.refersTo(node, "sqlalchemy", name)
    }

    override fun isTableCall(module: PyModule, node: SyntaxNode): Boolean {
        // The callee of the call is checked, not the call node, so db.Table(...) matches.
        return module.refersTo(node.childByFieldName("function"), "flask_sqlalchemy.SQLAlchemy()", "Table")
    }

    override fun normalizeName(name: String): String? = toSnakeCase(name)

    /**
     * Only top-level assignments whose value is a call are inspected, and the call must resolve to
     * flask_sqlalchemy.SQLAlchemy.
     */
    private fun findDbVariables(module: PyModule): List<String> {
        val names = mutableListOf<String>()

        for (stmt in module.statements) {
            val assignment = PythonSyntaxHelper.parseAssignment(module.tree, stmt) ?: continue
            val value = assignment.value ?: continue
            if (value.type() != "call") continue

            if (module.refersTo(value.childByFieldName("function"), "flask_sqlalchemy", "SQLAlchemy")) {
                names.add(assignment.name)
            }
        }

        return names
    }

    private fun toModulePath(path: String): String {
        // "app/models/__init__.py" becomes "app.models", and "app/db.py" becomes "app.db".
        return path.removeSuffix(".py").removeSuffix("/__init__").replace('/', '.')
    }

    companion object {
        fun toSnakeCase(name: String): String {
            val result = StringBuilder()

            for (index in name.indices) {
                val char = name[index]

                // An underscore goes before an uppercase letter that follows a lowercase letter or
                // a digit, or before an uppercase letter that is not first and is followed by a
                // lowercase one. "HTTPResponse" gives "http_response", and "UserV2Item" gives
                // "user_v2_item".
                val isUpperBoundary = char.isUpperCase() && (
                        name.getOrNull(index - 1)?.let { previous -> previous.isLowerCase() || previous.isDigit() } == true ||
                            (index > 0 && name.getOrNull(index + 1)?.isLowerCase() == true)
                    )

                if (isUpperBoundary) {
                    result.append('_')
                }
                result.append(char.lowercaseChar())
            }

            // Removes every leading underscore, including ones already in the input name.
            return result.toString().trimStart('_')
        }
    }
}
