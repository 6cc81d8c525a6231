/*
 * Lists workspace .sql files grouped by folder, reads one as UTF-8 text, and derives a revision
 * key from the root path and snapshot.
 */
package app.schema

// Reads SQL scripts out of a workspace directory tree, grouping them by containing folder.
internal class SqlSourceIndex(private val source: Workspace) : ValueProvider {
    override suspend fun listSchemaGroups(): Map<String, List<String>> {
        if (source.rootPath() == null) return emptyMap()
        // Top-level files group under the empty key.
        return source.fetchTree()
            .files
            .filter { it.endsWith(".sql", ignoreCase = true) }
            .groupBy { it.substringBeforeLast('/', "") }
    }

    /**
     * A failed read yields an empty string.
     */
    override suspend fun fetchValue(path: String) =
        runCatching { source.readBytes(path).toString(Charsets.UTF_8) }
            .getOrDefault("")

    override suspend fun fetchRevision(): String? {
        val root = source.rootPath() ?: return null
        val snapshot = runCatching { source.currentState() }.getOrNull() ?: return null
        // Partial snapshots give null.
        return snapshot.snapshot?.takeUnless { snapshot.partial }?.let { "$root|$it" }
    }
}
