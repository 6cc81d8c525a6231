/*
 * Builds a summary of one Python class definition from its syntax node. parseClass reads the class
 * name and splits the superclass list into positional bases and keyword arguments. It keeps the
 * body statements after PythonSyntaxHelper.unwrapExpressionStatements and records the line span.
 * getClassBody later searches those stored body statements for a nested class by name.
 */
package app.schema

/**
 * A parsed Python class, with its base classes, class keywords,
 * direct body statements and line span.
 */
class PyClass(
    private val file: String,
    val name: String,
    val bases: List<SyntaxNode>,
    val keywords: Map<String, SyntaxNode>,
    val body: List<SyntaxNode>,
    val startLine: Int,
    val endLine: Int,
) {
    /** The body statements of the class named [name] that is defined directly in this class's body. */
    fun getClassBody(source: SourceFile, name: String): List<SyntaxNode> {
        // Only body nodes whose type is exactly class_definition are checked, so other node types
        // such as decorated_definition are skipped; when two nested classes share a name, the
        // first one wins.
        val classNode = body.firstOrNull { node ->
            node.type == "class_definition" && node.child("name")?.let(source::textOf) == name
        }
        // A missing class or a class without a body node yields an empty list, never null.
        return classNode?.child("body")?.let(PythonSyntaxHelper::unwrapExpressionStatements).orEmpty()
    }

    companion object Factory {
        fun parseClass(file: String, source: SourceFile, node: SyntaxNode): PyClass? {
            // A class node with no name child produces no PyClass at all.
            val name = node.child("name")?.let(source::textOf) ?: return null
            val superclasses = node.child("superclasses")
                ?.namedChildren()
                ?.filterNot { it.isComment() }
                .orEmpty()
            // Entries such as metaclass=Meta in the superclass list become keywords rather than
            // bases.
            val keywordNodes = superclasses.filter { it.type == "keyword_argument" }
            // Entries missing a name or value are dropped, and a repeated key keeps its last value
            // because toMap overwrites.
            val keywords = keywordNodes.mapNotNull { keyword ->
                val key = keyword.child("name")?.let(source::textOf) ?: return@mapNotNull null
                val value = keyword.child("value") ?: return@mapNotNull null
                key to value
            }.toMap()
            val bases = superclasses.filter { it.type != "keyword_argument" }
            val body = node.child("body")?.let(PythonSyntaxHelper::unwrapExpressionStatements).orEmpty()
            // A decorated class starts at its decorators.
            val owner = node.parent()?.takeIf { it.type == "decorated_definition" } ?: node
            return PyClass(
                file = file,
                name = name,
                bases = bases,
                keywords = keywords,
                body = body,
                startLine = owner.startLine(),
                endLine = node.endLine(),
            )
        }
    }
}
