package app.schema

/** Paths of the project tree, given as relative `/`-separated paths with "" for the top level. */
object ProjectPaths {
    /**
     * Whether [dir] lies in the tree: [listed] holds for it or one of its ancestors, or the climb
     * reaches the top level "", which holds every path (a tree that lists files only names no
     * directory).
     */
    fun anyAncestor(dir: String, listed: (String) -> Boolean): Boolean =
        generateSequence(dir) { it.takeIf(String::isNotEmpty)?.substringBeforeLast('/', "") }
            .any { it.isEmpty() || listed(it) }
}
