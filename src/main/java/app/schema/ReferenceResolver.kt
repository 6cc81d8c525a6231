/*
 * Indexes every class of the given modules by simple name and resolves base-class expressions to
 * those classes. It looks first within the same module, then matches the reference's package
 * prefix against module paths. Ancestor walks build on that resolution with a depth-first search.
 * anyBaseMatches applies a caller's test to each base expression along the chain.
 */
package app.schema

/**
 * Resolves base-class references and provides ancestor queries over the analyzed modules.
 */
class ReferenceResolver(modules: List<PyModule>) {
    class ApiBinding(
        val module: PyModule,
        val pyClass: PyClass
    )

    val bindings: List<ApiBinding> = modules.flatMap { module ->
        module.classes.map { ApiBinding(module, it) }
    }
    private val bindingsByName: Map<String, List<ApiBinding>> = bindings.groupBy { it.pyClass.name }

    fun resolveBinding(module: PyModule, base: SyntaxNode): ApiBinding? {
        val qualified = module.qualifiedName(base) ?: return null
        val tail = qualified.substringAfterLast('.')
        // Only the last dotted segment selects candidates, and the prefix narrows them later.
        val candidates = bindingsByName[tail] ?: return null

        // Prefer exact module match before heuristics; a class is never its own base.
        candidates.firstOrNull { it.module === module && base !in it.pyClass.bases }?.let { return it }

        // Leading dots of relative references are trimmed. Example: "pkg.models.User" gives
        // "pkg.models", which matches pkg/models/__init__.py because its path becomes
        // ".pkg.models.". A bare "User" takes the first candidate in module order.
        val scopePrefix = qualified.substringBeforeLast('.', "").trimStart('.')
        if (scopePrefix.isEmpty()) {
            return candidates.first()
        }

        return candidates.firstOrNull { binding ->
            val fullName = ".${binding.module.moduleName.toModulePath()}."
            // If no module path contains the prefix, the result is null.
            fullName.contains(".$scopePrefix.")
        }
    }

    fun resolveBases(binding: ApiBinding): List<ApiBinding> =
        binding.pyClass.bases.mapNotNull { resolveBinding(binding.module, it) }

    fun ancestors(binding: ApiBinding): List<ApiBinding> {
        val visited = LinkedHashSet<ApiBinding>()
        // Bases are pushed in reverse so the first base is popped first, which gives a
        // left-to-right preorder. The set drops repeats and keeps discovery order.
        val stack = ArrayDeque<ApiBinding>(resolveBases(binding).asReversed())
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            // A cycle leading back to the start never lists the binding as its own ancestor.
            if (current === binding) continue
            if (visited.add(current)) {
                resolveBases(current).asReversed().forEach(stack::addLast)
            }
        }
        return visited.toList()
    }

    fun anyBaseMatches(binding: ApiBinding, predicate: (PyModule, SyntaxNode) -> Boolean): Boolean {
        // The binding's own bases are tested too, not just its ancestors'.
        val ancestry = buildList {
            add(binding)
            addAll(ancestors(binding))
        }
        return ancestry.any { candidate ->
            candidate.pyClass.bases.any { base -> predicate(candidate.module, base) }
        }
    }

    private fun String.toModulePath(): String =
        this.removeSuffix(".py")
            .removeSuffix("/__init__")
            .replace('/', '.')
}
