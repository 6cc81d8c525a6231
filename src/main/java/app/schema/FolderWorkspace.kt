package app.schema

import com.altatix.cache.KeptAnswers
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes

/** The [Workspace] over one folder on disk. */
class FolderWorkspace(root: Path) : Workspace {
    private val root: Path = root.toAbsolutePath().normalize()

    override fun rootPath(): Path = root

    override fun fetchTree(): FileTree = FileTree(walk().map { it.first })

    override fun readBytes(path: String): ByteArray {
        val file = root.resolve(path).normalize()
        require(file.startsWith(root)) { "Outside the workspace: $path" }
        return file.readBytes()
    }

    /** The snapshot is a hash of every file's path, size and modification time. */
    override fun currentState(): IndexState =
        IndexState(KeptAnswers.key(root.toString(), *walk().map { (path, attrs) ->
            "$path:${attrs.size()}:${attrs.lastModifiedTime().toMillis()}"
        }.toTypedArray()), partial = false)

    private fun walk(): List<Pair<String, BasicFileAttributes>> =
        Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() }
                .map { root.relativize(it).joinToString("/") to Files.readAttributes(it, BasicFileAttributes::class.java) }
                .toList()
                .sortedBy { it.first }
        }
}
