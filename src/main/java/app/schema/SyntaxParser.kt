package app.schema

import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor

/**
 * Parses source text of one language ("python", "go", "yaml", "terraform") into a [SourceFile]
 * with the grammar [ParserRegistry] holds for it.
 */
object SyntaxParser {
    fun parse(language: String, text: String): SourceFile =
        SourceFile(text.toByteArray(Charsets.UTF_8), ParserRegistry.grammar(language)(text))
}

/** A tree-sitter grammar: parses a text and copies the tree into [SyntaxNode]s. */
internal class TreeSitterGrammar(private val language: TSLanguage) : (String) -> SyntaxNode {
    override fun invoke(text: String): SyntaxNode {
        // A parser holds per-parse state, so each parse gets its own.
        val parser = TSParser()
        parser.setLanguage(language)
        val tree = parser.parseString(null, text) ?: throw IllegalStateException("tree-sitter gave no tree")
        return copy(TSTreeCursor(tree.rootNode))
    }

    private fun copy(cursor: TSTreeCursor): SyntaxNode {
        val node = cursor.currentNode()
        val children = ArrayList<SyntaxNode>()
        val fields = ArrayList<String?>()
        if (cursor.gotoFirstChild()) {
            do {
                fields += cursor.currentFieldName()
                children += copy(cursor)
            } while (cursor.gotoNextSibling())
            cursor.gotoParent()
        }
        // tree-sitter counts rows and columns from 0; the nodes count them from 1. A node that
        // ends with a line break ends on the line of that break.
        val end = node.endPoint
        return SyntaxNode(
            type = node.type,
            startByte = node.startByte,
            endByte = node.endByte,
            startLine = node.startPoint.row + 1,
            endLine = if (end.column == 0 && node.endByte > node.startByte) end.row else end.row + 1,
            startColumn = node.startPoint.column + 1,
            named = node.isNamed,
            isExtra = node.isExtra,
            allChildren = children,
            fieldNames = fields,
        )
    }
}
