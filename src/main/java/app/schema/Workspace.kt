package app.schema

import com.altatix.client.response.TypeLink
import java.nio.file.Path

/** The project folder the program reads: its files, their bytes and the state of its index. */
interface Workspace {
    /** The folder's absolute path; null when no folder is open. */
    fun rootPath(): Path?

    /** Every file under the root, as relative `/`-separated paths. */
    fun fetchTree(): FileTree

    /** The bytes of one file, given by its relative path. */
    fun readBytes(path: String): ByteArray

    /** The index's state: a [IndexState.snapshot] that changes with the files, and whether it is partial. */
    fun currentState(): IndexState

    /** The type references of the code files that lead to a class declared in another file. */
    fun getTypeLinks(): List<TypeLink>

    /** The class-like declaration whose symbol id is [id]; null when there is none. */
    fun classOf(id: String): WorkspaceClass?

    /** The declarations, class-like and callable, of one code file. */
    fun symbolsIn(file: String): List<WorkspaceSymbol>
}

/** The files of a [Workspace]. */
data class FileTree(val files: List<String>)

/** The state of a [Workspace]'s index. */
data class IndexState(val snapshot: String?, val partial: Boolean)

/** A declaration of a code file in a [Workspace]; [callable] for functions, methods and constructors. */
data class WorkspaceSymbol(
    val id: String,
    val name: String,
    val kind: String,
    val signature: String,
    val language: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
)

/** A class-like declaration of a [Workspace]. */
data class WorkspaceClass(val symbol: WorkspaceSymbol)
