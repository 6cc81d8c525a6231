package app.schema

/**
 * One node of a parsed syntax tree: its type, its children with the grammar field each one
 * fills, and where it lies in the source (lines and columns count from 1, bytes from 0).
 * The node holds its whole subtree, so it stays usable after the parser is gone. Its
 * [children] are the named ones; punctuation and keywords are reached through fields only.
 */
class SyntaxNode(
    val type: String,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
    private val startColumn: Int,
    private val named: Boolean,
    val isExtra: Boolean,
    /** Every child, named or not. */
    private val allChildren: List<SyntaxNode>,
    /** The field name of each of [allChildren]; null where a child fills none. */
    private val fieldNames: List<String?>,
) {
    private var parent: SyntaxNode? = null

    init {
        allChildren.forEach { it.parent = this }
    }

    /** The named children, extras such as comments included. */
    val children: List<SyntaxNode> = allChildren.filter { it.named }

    val kind: String get() = type
    val nodeType: String get() = type

    val namedChildren: List<SyntaxNode> get() = children
    val firstNamedChild: SyntaxNode? get() = children.firstOrNull()

    /** The elements of a list, tuple or argument list: its children that are not extras. */
    val items: List<SyntaxNode> get() = children.filter { !it.isExtra }

    fun type(): String = type
    fun kind(): String = type
    fun isNamed(): Boolean = named

    @JvmName("isExtraNode")
    fun isExtra(): Boolean = isExtra

    fun isComment(): Boolean = type == "comment"

    fun children(): List<SyntaxNode> = children
    fun namedChildren(): List<SyntaxNode> = namedChildren
    fun firstChild(): SyntaxNode? = children.firstOrNull()
    fun parent(): SyntaxNode? = parent

    /**
     * The child in the grammar field [name]; where the node has no such field, its first child
     * of type [name].
     */
    fun child(name: String): SyntaxNode? =
        allChildren.indices.firstOrNull { fieldNames[it] == name }?.let(allChildren::get)
            ?: allChildren.firstOrNull { it.type == name }

    fun childByField(name: String): SyntaxNode? = child(name)
    fun childByFieldName(name: String): SyntaxNode? = child(name)
    fun field(name: String): SyntaxNode? = child(name)

    /** Every child in the grammar field [name], in source order. */
    fun childrenByField(name: String): List<SyntaxNode> = allChildren.filterIndexed { i, _ -> fieldNames[i] == name }

    fun startLine(): Int = startLine
    fun endLine(): Int = endLine
    fun startColumn(): Int = startColumn
    fun endByte(): Int = endByte

    /** The position that orders this node among the nodes of its file: its end byte. */
    fun span(): Int = endByte

    /** Every named node below this one, in source order (depth first). */
    fun childSequence(): Sequence<SyntaxNode> =
        children.asSequence().flatMap { sequenceOf(it) + it.childSequence() }

    fun descendants(): List<SyntaxNode> = childSequence().toList()

    /** This node, then its parent, and so on up to the root. */
    fun selfAndAncestors(): Sequence<SyntaxNode> = generateSequence(this) { it.parent }

    fun chain(): Sequence<SyntaxNode> = selfAndAncestors()

    override fun toString(): String = "$type@$startLine"
}
