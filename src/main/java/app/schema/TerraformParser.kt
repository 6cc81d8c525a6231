/*
 * Turns Terraform source text into TfBlock records, each carrying its attributes and the
 * references it makes to other blocks. parseBlocks registers the grammar, parses the text and
 * passes each top-level block node to parseBlock. parseBlock produces one TfBlock per recognised
 * block, or one per attribute for `locals`. Attribute values are shortened by expressionText, and
 * references are found by collectRefs, which hands each expression node to refOf. A parse failure
 * yields an empty list instead of an error.
 */
package app.schema

import com.altatix.diagram.infra.TfBlock
import com.altatix.diagram.infra.TfRef

/**
 * Extracts infrastructure blocks from `.tf` sources and tracks every
 * reference one block makes to the identifiers another block owns.
 */
object TerraformParser {
    /**
     * Only these header words, plus `locals`, produce blocks; any other top-level block, such as
     * `provider`, is dropped.
     */
    private val blockKinds = setOf("resource", "data", "module", "variable", "output")

    /** Reference roots that are expression machinery, never infrastructure. */
    private val reservedWords =
        setOf("each", "count", "self", "path", "terraform", "true", "false", "null")

    fun parseBlocks(
        path: String,
        source: String,
    ): List<TfBlock> {
        // Registration runs on every call, before SyntaxParser.parse is asked for the "terraform"
        // grammar.
        ParserRegistry.register(listOf("terraform"))
        // runCatching turns any exception from the parser into an empty result, and a tree without
        // a body does the same.
        val file = runCatching { SyntaxParser.parse("terraform", source) }.getOrNull() ?: return emptyList()
        val body = file.root.child("body") ?: return emptyList()
        return body.children
            .filter { it.type == "block" }
            .flatMap { parseBlock(file, path, it) }
    }

    private fun parseBlock(
        file: SourceFile,
        path: String,
        node: SyntaxNode,
    ): List<TfBlock> {
        // Nodes without an identifier cannot be blocks.
        val name = node.child("identifier")?.let { file.text(it) } ?: return emptyList()
        // The first identifier is the block's own keyword, so drop(1) keeps only the header
        // labels; `resource "aws_instance" "web"` gives ["aws_instance", "web"].
        val labels =
            node.children
                .filter { it.type == "string_lit" || it.type == "identifier" }
                .drop(1)
                .map { stringValue(file, it) }
        val bodyNode = node.child("body")
        val children = bodyNode?.children.orEmpty()
        val attrs = children.filter { it.type == "attribute" }

        // Each local becomes its own block of kind "local", labelled with its name, with its
        // references tagged by that name and no repeat expression.
        if (name == "locals") {
            return attrs.map { attr ->
                val local = attr.child("identifier")?.let { file.text(it) }.orEmpty()
                TfBlock(
                    kind = "local",
                    labels = listOf(local),
                    file = path,
                    line = attr.startLine,
                    endLine = attr.endLine,
                    refs = collectRefs(file, attr, local),
                    attributes = mapOf(local to expressionText(file, attr)),
                    repeat = null,
                )
            }
        }

        if (name !in blockKinds) return emptyList()

        // LinkedHashMap keeps attributes in source order; a repeated key keeps its first position
        // but takes the last value.
        val attributes = LinkedHashMap<String, String>()
        for (attr in attrs) {
            val key = attr.child("identifier")?.let { file.text(it) }.orEmpty()
            attributes[key] = expressionText(file, attr)
        }
        // References come from both attributes and nested blocks, each tagged with its identifier,
        // so a reference inside a nested `lifecycle` block carries "lifecycle".
        val refs =
            children
                .filter { it.type == "attribute" || it.type == "block" }
                .flatMap { block ->
                    val id = block.child("identifier")?.let { file.text(it) }.orEmpty()
                    collectRefs(file, block, id)
                }
        // for_each is checked before count; `count = 3` yields "count = 3", with the value already
        // shortened by expressionText.
        val repeat =
            listOf("for_each", "count").firstNotNullOfOrNull { key ->
                attributes[key]?.let { "$key = $it" }
            }
        return listOf(
            TfBlock(
                kind = name,
                labels = labels,
                file = path,
                line = node.startLine,
                endLine = node.endLine,
                refs = refs,
                attributes = attributes,
                repeat = repeat,
            ),
        )
    }

    /** The value of a block header label: bare identifiers are their own text. */
    private fun stringValue(
        file: SourceFile,
        node: SyntaxNode,
    ): String =
        if (node.type == "string_lit") {
            // A quoted label is rebuilt from its template_literal parts only.
            node.children
                .filter { it.type == "template_literal" }
                .joinToString("") { file.text(it) }
        } else {
            file.text(node)
        }

    /** Attribute value text, whitespace-collapsed, unquoted when it is a plain string, and capped at 200 characters. */
    private fun expressionText(
        file: SourceFile,
        node: SyntaxNode,
    ): String {
        val value = node.child("expression")?.let { file.text(it) }.orEmpty()
        // Collapsing runs of whitespace makes multi-line expressions fit on one line before the
        // quote check and the cap.
        val collapsed = value.replace(Regex("\\s+"), " ").trim()
        // `"abc"` becomes abc, while `"${var.x}"` keeps its quotes because it interpolates.
        val text =
            if (collapsed.length >= 2 && collapsed.startsWith('"') && collapsed.endsWith('"') &&
                "\${" !in collapsed
            ) {
                collapsed.substring(1, collapsed.length - 1)
            } else {
                collapsed
            }
        // The cap applies after unquoting, so it counts only the visible text.
        return text.take(200)
    }

    /** Every dotted reference inside [node], tagging the attribute or nested block that holds it. */
    private fun collectRefs(
        file: SourceFile,
        node: SyntaxNode,
        fromAttr: String,
    ): List<TfRef> =
        node.childSequence()
            .filter { it.type == "expression" }
            .mapNotNull { expression -> refOf(file, fromAttr, node, expression) }
            .toList()

    /** Resolves one expression node into the reference it writes, or null when it writes none. */
    private fun refOf(
        file: SourceFile,
        fromAttr: String,
        root: SyntaxNode,
        expression: SyntaxNode,
    ): TfRef? {
        // Only expressions that begin with a plain variable can be references; literals and
        // function calls return null here.
        val variable = expression.children.firstOrNull() ?: return null
        if (variable.type != "variable_expr") return null
        val rootName = variable.child("identifier")?.let { file.text(it) } ?: return null
        // Attribute accesses are read only up to the first non-get_attr step, so `var.tags.env`
        // gives root "var" and parts [tags, env].
        val parts =
            expression.children
                .drop(1)
                .takeWhile { it.type == "get_attr" }
                .mapNotNull { it.child("identifier")?.let { id -> file.text(id) } }

        // The nearest enclosing attribute or object element names the attribute the reference comes from.
        val holder =
            expression.selfAndAncestors()
                .firstOrNull { it.type == "attribute" || it.type == "object_elem" }
        // With no enclosing attribute or object element, or one without a readable key, the inner
        // attribute falls back to the caller's tag.
        val attr =
            if (holder == null) {
                fromAttr
            } else {
                (
                    if (holder.type == "attribute") {
                        holder.child("identifier")
                    } else {
                        holder.field("key")?.childSequence()?.firstOrNull { child -> child.type == "identifier" }
                    }
                )?.let { file.text(it) } ?: fromAttr
            }

        // Key of the outermost object element wrapping the reference below [root].
        val objectElem =
            expression.selfAndAncestors()
                .takeWhile { ancestor -> ancestor !== root }
                .filter { it.type == "object_elem" }
                .lastOrNull()
        // For `tags = { Name = var.x }`, the outermost object element below root has the key
        // "Name".
        val key =
            objectElem?.field("key")?.childSequence()
                ?.firstOrNull { child -> child.type == "identifier" || child.type == "template_literal" }
                ?.let { file.text(it) }

        // field is set only for var and local references, taken from the second part;
        // `var.tags.env` gives "env".
        fun ref(
            kind: String,
            type: String,
            name: String,
            output: String? = null,
        ) = TfRef(
            attribute = fromAttr,
            inner = attr,
            kind = kind,
            type = type,
            name = name,
            output = output,
            line = expression.startLine,
            key = key,
            field = if (kind == "var" || kind == "local") parts.getOrNull(1) else null,
        )

        // `data.aws_ami.ubuntu.id` gives a data ref of type aws_ami named ubuntu, `module.vpc.id`
        // gives module vpc with output id, and a reference lacking the needed parts gives null.
        return when (rootName) {
            "var" -> parts.firstOrNull()?.let { ref("var", "", it) }
            "local" -> parts.firstOrNull()?.let { ref("local", "", it) }
            "module" -> parts.firstOrNull()?.let { ref("module", "", it, parts.getOrNull(1)) }
            "data" ->
                parts.takeIf { it.size >= 2 }
                    ?.let { ref("data", parts[0], parts[1]) }
            else ->
                when {
                    // Roots such as `each.value` or `count.index` are never references, and
                    // neither are roots without an underscore.
                    rootName in reservedWords -> null
                    // Any other root containing an underscore is read as a resource type.
                    parts.isNotEmpty() && rootName.contains('_') -> ref("resource", rootName, parts[0])
                    else -> null
                }
        }
    }
}
