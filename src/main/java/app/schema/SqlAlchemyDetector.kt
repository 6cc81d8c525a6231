/*
 * Recognizes plain SQLAlchemy declarative models. collectNames gathers variables assigned from
 * declarative_base() or a registry's generate_base(), and isAllowed accepts a base class whose
 * last qualified segment is one of those names or that refers to DeclarativeBase or
 * DeclarativeBaseNoMeta. extractEntries keeps resolver bindings whose class inherits those two
 * bases directly or is decorated with as_declarative. Modules pass through filterNodes unchanged,
 * and normalizeName yields null.
 */
package app.schema

class SqlAlchemyDetector : ConstraintChecker {
    override fun getFramework() = "SQLAlchemy"

    override fun filterNodes(modules: List<PyModule>): List<PyModule> = modules

    override fun collectNames(modules: List<PyModule>): Set<String> {
        return modules.flatMap { findDeclarativeBaseNames(it) }.toSet()
    }

    override fun extractEntries(resolver: ReferenceResolver): Set<ReferenceResolver.ApiBinding> {
        return resolver.bindings.filter { isDeclarativeClass(it) }.toSet()
    }

    override fun isAllowed(module: PyModule, node: SyntaxNode, allowed: Set<String>): Boolean {
        // Only the last segment is compared, so "models.Base" matches a collected "Base"
        // regardless of which module defined it.
        val className = module.qualifiedName(node)?.substringAfterLast('.')
        if (className != null && className in allowed) return true
        return declarativeBaseNames.any { module.refersTo(node, "sqlalchemy", it) }
    }

    override fun isAllowedFor(module: PyModule, node: SyntaxNode?, name: String): Boolean {
        return module.refersTo(node, "sqlalchemy", name)
    }

    override fun isTableCall(module: PyModule, node: SyntaxNode): Boolean {
        return module.refersTo(node.childByFieldName("function"), "sqlalchemy", "Table")
    }

    override fun normalizeName(name: String): String? = null

    private fun isDeclarativeClass(binding: ReferenceResolver.ApiBinding): Boolean {
        val module = binding.module
        val pyClass = binding.pyClass

        // Only the two fixed sqlalchemy bases count here. Names gathered by collectNames are not
        // consulted.
        val explicitDeclarative = pyClass.bases.any { base ->
            declarativeBaseNames.any { module.refersTo(base, "sqlalchemy", it) }
        }
        if (explicitDeclarative) return true

        // A class decorated with @as_declarative also counts as a declarative base
        return module.statements.any { stmt ->
            if (stmt.type() != "decorated_definition") return@any false
            val definitionName = stmt.childByFieldName("definition")?.childByFieldName("name")
                ?.let { module.textOf(it) }
            definitionName == pyClass.name && stmt.children().any { decorator ->
                decorator.type() == "decorator" &&
                    decorator.descendants().any { child ->
                        module.refersTo(child, "sqlalchemy", "as_declarative")
                    }
            }
        }
    }

    private fun findDeclarativeBaseNames(module: PyModule): List<String> {
        val names = mutableListOf<String>()

        for (stmt in module.statements) {
            val assignment = PythonSyntaxHelper.parseAssignment(module.tree, stmt) ?: continue
            val value = assignment.value ?: continue
            if (value.type() != "call") continue

            val function = value.childByFieldName("function")
            // The second form needs a callee whose dotted name is generate_base, where the object
            // it is called on contains a reference to sqlalchemy registry, as in
            // registry().generate_base().
            val isDeclarativeBase = module.refersTo(function, "sqlalchemy", "declarative_base") ||
                (PythonSyntaxHelper.getDottedName(module.tree, function) == "generate_base" &&
                    function?.childByFieldName("object")?.descendants()?.any { child ->
                        module.refersTo(child, "sqlalchemy", "registry")
                    } == true)

            if (isDeclarativeBase) {
                names.add(assignment.name)
            }
        }

        return names
    }

    companion object {
        /**
         * These sqlalchemy names mark a declarative base when used as a base class, whether or not
         * collectNames found any assignments.
         */
        private val declarativeBaseNames = listOf(
            "DeclarativeBase",
            "DeclarativeBaseNoMeta",
        )
    }
}
