package app.schema

/**
 * Helpers for reading Python AST nodes into the simpler values the parsers need.
 */
object PythonSyntaxHelper {
    /**
     * These kinds are excluded from positional arguments, so `*args` and `**kw` are never counted.
     */
    private val argumentTypes = setOf("keyword_argument", "list_splat", "dictionary_splat")

    /**
     * The non-extra children of a block, with each expression statement unwrapped
     * to the expression it holds.
     */
    fun unwrapExpressionStatements(node: SyntaxNode): List<SyntaxNode> =
        node.children()
            .filter { !it.isExtra }
            .map { child ->
                if (child.kind() == "expression_statement") {
                    // An expression statement with no child is kept as it is.
                    child.firstChild() ?: child
                } else {
                    child
                }
            }

    /**
     * A string literal's value, if it is a constant literal; otherwise `null`
     * (interpolated f-strings are not constants).
     */
    fun extractStringValue(source: SourceFile, node: SyntaxNode?): String? {
        if (node == null) return null
        return when (node.kind()) {
            "string" -> {
                if (node.children().any { it.kind() == "interpolation" }) {
                    null
                } else {
                    // Escape sequences are kept as their source text, not decoded, so `"a\nb"`
                    // yields a backslash followed by `n`.
                    node.children()
                        .filter { it.kind() == "string_content" || it.kind() == "escape_sequence" }
                        .joinToString("") { toText(source, it) }
                }
            }
            "concatenated_string" -> {
                // The non-local `return null` inside the map means one non-constant part, such as
                // an f-string, makes the whole concatenation `null`, not just that part.
                val parts = node.children()
                    .filter { !it.isExtra }
                    .map { extractStringValue(source, it) ?: return null }
                parts.joinToString("")
            }
            else -> null
        }
    }

    /**
     * Strip the wrappers a type annotation can carry (`Optional`, `Union[x, None]`,
     * `x | None`, `Annotated`, `Mapped`, …) down to the type underneath. Returns the
     * underlying type plus whether a None-accepting wrapper was stripped.
     */
    fun unwrapAnnotation(source: SourceFile, originalType: SyntaxNode): Pair<SyntaxNode, Boolean> {
        var node = originalType
        var optional = false
        // Every `continue` moves to a child node, so the loop always ends.
        while (true) {
            val inner = node.firstChild()
            if (node.kind() == "type" && inner != null) {
                // a `type` wrapper: drill into the real type expression
                node = inner
                continue
            }

            val name: String?
            val args: List<SyntaxNode>

            if (node.kind() == "generic_type" || node.kind() == "subscript") {
                var value = node.childByField("value")
                if (value == null) {
                    value = node.children().firstOrNull { it.kind() == "identifier" }
                }
                name = value?.let { getDottedName(source, it) }

                args = if (node.kind() == "subscript") {
                    node.childrenByField("subscript")
                } else {
                    node.children()
                        .firstOrNull { it.kind() == "type_parameter" }
                        ?.namedChildren()
                        ?.filter { !it.isExtra }
                        ?: emptyList()
                }
            } else if (node.kind() == "binary_operator" || node.kind() == "union_type") {
                // the `X | None` union syntax
                val operands = if (node.kind() == "binary_operator") {
                    listOfNotNull(node.childByField("left"), node.childByField("right"))
                } else {
                    node.namedChildren().filter { !it.isExtra }
                }
                val nonNoneOperands = operands.filter { !isNoneType(it) }
                // Unwraps only when at least one None was removed and something else remains;
                // `None | None` and `int | str` are returned as they stand.
                if (nonNoneOperands.size != operands.size && nonNoneOperands.isNotEmpty()) {
                    optional = true
                    // A binary operator has only two operands, so `int | str | None` parses as
                    // `(int | str) | None`: this step keeps `int | str` as optional, and the next
                    // pass stops on it because it has no None.
                    node = nonNoneOperands.first()
                    continue
                } else {
                    return Pair(node, optional)
                }
            } else {
                return Pair(node, optional)
            }

            // A subscript whose value isn't a plain or dotted name, such as `f()[x]`, ends
            // unwrapping here.
            if (name == null) return Pair(node, optional)

            when (name) {
                // the wrapped type is the first argument
                "Annotated", "Mapped" -> {
                    // A wrapper with no arguments is returned itself rather than failing.
                    node = args.firstOrNull() ?: return Pair(node, optional)
                }
                // Optional[X]: unwrap X and mark it optional
                "Optional" -> {
                    optional = true
                    node = args.firstOrNull() ?: return Pair(node, optional)
                }
                "Union" -> {
                    val nonNoneArgs = args.filter { !isNoneType(it) }
                    // Only a Union of exactly one type plus None is unwrapped; `Union[int, str,
                    // None]` is returned whole, and `optional` stays as it was.
                    if (nonNoneArgs.size == 1 && nonNoneArgs.size != args.size) {
                        optional = true
                        node = nonNoneArgs.first()
                    } else {
                        return Pair(node, optional)
                    }
                }
                else -> return Pair(node, optional)
            }
        }
    }

    /**
     * Render an expression for storage: a constant string is shown as its value, an
     * attribute as its final segment, a call as its callee followed by its argument
     * list (omitted when empty), and anything else verbatim.
     */
    fun getCallOrExpressionText(source: SourceFile, node: SyntaxNode): String {
        return when (node.kind()) {
            "string" -> extractStringValue(source, node) ?: source.text(node)
            "call" -> {
                val fn = node.childByField("function")
                // Only an attribute callee is shortened to its last segment; any other callee is
                // kept verbatim.
                val calleeText = if (fn?.kind() == "attribute") getDottedName(source, fn) else fn?.let { source.text(it) }
                // Empty parentheses are dropped, so `Field()` becomes `Field` and
                // `models.CharField(max_length=5)` becomes `CharField(max_length=5)`.
                val argsText = node.childByField("arguments")?.let { source.text(it) } ?: ""
                (calleeText ?: "") + if (argsText == "()") "" else argsText
            }
            "attribute" -> getDottedName(source, node) ?: source.text(node)
            else -> source.text(node)
        }
    }

    class Assignment(
        val name: String,
        val type: SyntaxNode?,
        val value: SyntaxNode?,
        val endLine: Int,
    )

    /**
     * A plain `name = value` assignment, or `null` if the node isn't one.
     */
    fun parseAssignment(source: SourceFile, node: SyntaxNode): Assignment? {
        if (node.kind() != "assignment") return null
        val left = node.childByField("left") ?: return null
        /**
         * Tuple, attribute and subscript targets are not plain assignments.
         */
        if (left.kind() != "identifier") return null
        /**
         * An annotation wrapped in a `type` node is reduced to the expression inside it.
         */
        val typeNode = node.childByField("type")?.let { if (it.kind() == "type") it.firstChild() else it }
        return Assignment(source.text(left), typeNode, node.childByField("right"), node.endLine())
    }

    /** `name=value` arguments of a call, as a map keyed by argument name. */
    fun getKeywordArguments(source: SourceFile, node: SyntaxNode): Map<String, SyntaxNode> {
        val keywordArgs = node.childByField("arguments")
            ?.children()
            ?.filter { it.kind() == "keyword_argument" }
            ?: return emptyMap()
        return keywordArgs.mapNotNull { arg ->
            val name = arg.childByField("name")?.let { source.text(it) }
            val value = arg.childByField("value")
            // Arguments without a name or value are skipped; with a repeated name, the later value
            // wins in `toMap`.
            if (name != null && value != null) name to value else null
        }.toMap()
    }

    /** Plain positional arguments of a call (empty if it has no argument list). */
    fun getPositionalArguments(node: SyntaxNode): List<SyntaxNode> =
        node.childByField("arguments")
            ?.namedChildren()
            ?.filter { !it.isExtra && it.kind() !in argumentTypes }
            ?: emptyList()

    /** A boolean literal node → `true` / `false`; `null` for anything else. */
    fun parseBoolean(node: SyntaxNode?): Boolean? = when (node?.kind()) {
        "true" -> true
        "false" -> false
        else -> null
    }

    /** The name being called: `Foo` for both `Foo(...)` and `models.Foo(...)`. */
    fun getCalleeName(source: SourceFile, node: SyntaxNode): String? =
        getDottedName(source, node.childByField("function"))

    /** `identifier` → its text; `models.Foo` → `Foo`; anything else → `null`. */
    fun getDottedName(source: SourceFile, node: SyntaxNode?): String? {
        if (node == null) return null
        return when (node.kind()) {
            "identifier" -> source.text(node)
            "attribute" -> {
                // only the final segment (the `attribute` field) is kept
                val attribute = node.childByField("attribute") ?: return null
                source.text(attribute)
            }
            else -> null
        }
    }

    private fun toText(source: SourceFile, node: SyntaxNode): String = source.text(node)

    private fun isNoneType(node: SyntaxNode): Boolean {
        if (node.kind() == "none") return true
        // Type-parameter arguments arrive wrapped in a `type` node, so None is looked for one
        // level down as well.
        if (node.kind() == "type") return node.firstChild()?.kind() == "none"
        return false
    }
}
