package app.schema

import com.altatix.cache.KeptAnswers
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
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

    /**
     * Each type reference to a name the file doesn't declare, linked to the class of that name in
     * the same language family, in the file's own folder first.
     */
    override fun getTypeLinks(): List<TypeLink> {
        val sources = fetchTree().files.mapNotNull { parsed(it) }
        val classes = sources.flatMap { source -> source.symbols.filter { !it.callable } }
        return sources.flatMap { source ->
            val family = familyOf(source.path)
            val folder = source.path.substringBeforeLast('/', "")
            source.typeRefs.mapNotNull { ref ->
                classes.filter { it.name == ref.name && it.path != source.path && familyOf(it.path) == family }
                    .minWithOrNull(compareBy({ it.path.substringBeforeLast('/', "") != folder }, { it.path }))
                    ?.let { TypeLink(source.path, it.path, it.id, ref.kind, ref.line, ref.name) }
            }
        }
    }

    override fun classOf(id: String): WorkspaceClass? =
        fetchTree().files.firstNotNullOfOrNull { file ->
            parsed(file)?.symbols?.firstOrNull { !it.callable && it.id == id }
        }?.let { WorkspaceClass(symbolOf(it)) }

    override fun symbolsIn(file: String): List<WorkspaceSymbol> = parsed(file)?.symbols.orEmpty().map(::symbolOf)

    /** The parse of a code file; null for other files. */
    private fun parsed(file: String): ParsedSource? {
        val language = Language.detect(file.substringAfterLast('/')) { "" } ?: return null
        if (language in Language.MARKUP) return null
        return SourceParser.parse(file, language, String(readBytes(file), Charsets.UTF_8))
    }

    /** Kotlin, Java and Scala name each other's classes, as TypeScript and JavaScript do. */
    private fun familyOf(file: String): String =
        when (val id = Language.detect(file.substringAfterLast('/')) { "" }?.id) {
            "kotlin", "java", "scala" -> "jvm"
            "typescript", "tsx", "javascript" -> "js"
            else -> id.orEmpty()
        }

    private fun symbolOf(s: ParsedSymbol) =
        WorkspaceSymbol(s.id, s.name, s.kind, s.signature, s.language, s.path, s.startLine, s.endLine, s.callable)

    private fun walk(): List<Pair<String, BasicFileAttributes>> =
        Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() }
                .map { root.relativize(it).joinToString("/") to Files.readAttributes(it, BasicFileAttributes::class.java) }
                .toList()
                .sortedBy { it.first }
        }
}
