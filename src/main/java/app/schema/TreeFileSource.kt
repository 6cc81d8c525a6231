package app.schema

import com.altatix.cache.KeptAnswers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * [SchemaReader] backed by the project file tree, reached through [Workspace].
 */
class TreeFileSource(private val workspace: Workspace) : SchemaReader {

    override suspend fun listSchemaNames(): List<String> {
        workspace.rootPath() ?: return emptyList()
        return workspace.fetchTree().files
    }

    override suspend fun readSchema(name: String): String {
        val root = workspace.rootPath() ?: return ""
        // Reject names that resolve outside the workspace root.
        resolveWithin(root, name) ?: return ""
        // Any load or UTF-8 decode failure also yields "", indistinguishable from a rejected name.
        return runCatching { String(workspace.readBytes(name), Charsets.UTF_8) }.getOrDefault("")
    }

    override suspend fun resolveRevision(names: List<String>): String? {
        val root = workspace.rootPath() ?: return null
        // Stat the files on Dispatchers.IO; cancellation interrupts the blocking work.
        return runInterruptible(Dispatchers.IO) { describeFiles(names, root, ::resolveWithin) }
    }

    /** Resolve [file] against the workspace [root], rejecting anything that escapes it; null = reject. */
    private fun resolveWithin(root: Path, file: String): Path? {
        // A malformed name can make resolve throw; that is treated as a rejection. An absolute
        // name replaces the root and then fails the check below.
        val resolved = runCatching { root.resolve(file).normalize() }.getOrNull() ?: return null
        // Both sides are normalized so ".." segments are compared after collapsing.
        // Path.startsWith matches whole name components, so "/rootx" does not count as inside
        // "/root".
        return if (resolved.startsWith(root.normalize())) resolved else null
    }

    /** Builds a cache key from the root and each file's "name:size:mtime", using -1 where unknown. */
    private fun describeFiles(
        files: List<String>,
        root: Path,
        resolve: (Path, String) -> Path?,
    ): String {
        val parts = files.map { file ->
            // Per-file fail-soft: a path that resolves but can't be stat'd
            // must not throw out of the whole describe.
            val path = resolve(root, file)
            val attrs = path?.let { runCatching { Files.readAttributes(it, BasicFileAttributes::class.java) }.getOrNull() }
            "$file:${attrs?.size() ?: -1}:${attrs?.lastModifiedTime()?.toMillis() ?: -1}"
        }
        return KeptAnswers.key(root.toString(), *parts.toTypedArray())
    }
}
