package app.schema

import com.altatix.client.response.FlowNode
import com.altatix.sourceparser.Language

/**
 * The functions of a folder's code, with their owner, file and lines, and the calls between
 * them: what [SequenceDiagramBuilder] checks a model's answer against.
 */
class FlowGraph(val model: Model) {

    /** The graph's functions and calls. */
    data class Model(val nodes: List<FlowNode>, val edges: List<Edge>)

    /** A call from one function to another, made at [line] of the caller's file. */
    data class Edge(val from: String, val to: String, val type: String, val line: Int)

    private val nodesById = model.nodes.associateBy { it.id }

    fun findNode(id: String): FlowNode? = nodesById[id]

    /** The calls a function makes ([outgoing]) or the calls made to it. */
    fun edgesOf(id: String, outgoing: Boolean): List<Edge> =
        model.edges.filter { (if (outgoing) it.from else it.to) == id }

    companion object {
        private val callPattern = Regex("""(\w+)\s*\(""")

        /**
         * Parses every code file of the workspace. A call is a name written before `(` that some
         * function bears, on a line of the innermost function covering it, other than that name's
         * own declaration line.
         */
        fun of(workspace: Workspace): FlowGraph {
            val sources = workspace.fetchTree().files.mapNotNull { path ->
                val text = runCatching { String(workspace.readBytes(path), Charsets.UTF_8) }.getOrNull()
                    ?: return@mapNotNull null
                val language = Language.detect(path.substringAfterLast('/')) { text }
                    ?.takeIf { it !in Language.MARKUP } ?: return@mapNotNull null
                SourceParser.parse(path, language, text) to text
            }
            val nodes = sources.flatMap { (source, _) ->
                source.symbols.filter { it.callable }.map {
                    FlowNode(it.id, it.kind, it.name, it.owner, it.path, it.startLine, it.endLine)
                }
            }
            val nodesByName = nodes.groupBy { it.label }
            val edges = sources.flatMap { (source, text) ->
                val inFile = nodes.filter { it.file == source.path }
                text.lines().flatMapIndexed { index, lineText ->
                    val line = index + 1
                    val caller = inFile.filter { line in it.startLine..it.endLine }
                        .minByOrNull { it.endLine - it.startLine } ?: return@flatMapIndexed emptyList()
                    callPattern.findAll(lineText).flatMap { match ->
                        val name = match.groupValues[1]
                        if (inFile.any { it.label == name && it.startLine == line }) emptySequence()
                        else nodesByName[name].orEmpty().asSequence().map { Edge(caller.id, it.id, "call", line) }
                    }.toList()
                }
            }
            return FlowGraph(Model(nodes, edges))
        }
    }
}
