package app.schema

/**
 * A parsed source text and its syntax tree; the text of a node is its byte range of the
 * UTF-8 source.
 */
class SourceFile(
    private val bytes: ByteArray,
    val root: SyntaxNode,
) {
    val syntaxTree: SyntaxNode get() = root

    fun root(): SyntaxNode = root

    fun textOf(node: SyntaxNode): String =
        String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    fun text(node: SyntaxNode): String = textOf(node)
}
