package app.schema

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
}

/** The files of a [Workspace]. */
data class FileTree(val files: List<String>)

/** The state of a [Workspace]'s index. */
data class IndexState(val snapshot: String?, val partial: Boolean)
