/*
 * Parses HCL text into SyntaxNode trees by recursive descent over its UTF-8 bytes, with every
 * method moving one shared cursor, pos. configFile reads a body of attributes and blocks.
 * Expressions descend through conditional, binary by precedence, unary and term. A composite node
 * takes its byte range from its first and last children, and lines and columns come from the table
 * of line starts.
 */
package app.schema

/**
 * Stand-in for an HCL tree-sitter grammar, which is not served for Java: a small parser of HCL
 * native syntax (.tf files) that builds the syntax tree such a grammar gives. A `config_file`
 * holds a `body` of `attribute`s (identifier `=` expression) and `block`s (identifier, labels as
 * `string_lit` or identifier, `block_start`, `body`, `block_end`). An `expression` lists its term
 * flat: `variable_expr` (identifier) followed by `get_attr` (`.` identifier), `index` and `splat`
 * steps; or a `literal_value`, `template_expr`, `collection_value` (`tuple`, or `object` of
 * `object_elem`s with fields `key` and `val`), `function_call`, `for_expr`, `conditional` or
 * `operation`, whose operands are expressions again. Quoted text is a `string_lit` or
 * `quoted_template` of `template_literal`, `template_interpolation` and `template_directive`
 * parts. Comments are left out. Text the parser does not understand fails the whole parse.
 */
object HclStandIn {
    fun parse(text: String): SyntaxNode = Parser(text.toByteArray(Charsets.UTF_8)).configFile()

    private class Parser(private val src: ByteArray) {
        private var pos = 0
        private val lineStarts: IntArray =
            (listOf(0) + src.indices.filter { src[it] == '\n'.code.toByte() }.map { it + 1 }).toIntArray()

        fun configFile(): SyntaxNode {
            val body = body()
            skipTrivia()
            if (pos < src.size) fail("an attribute or a block")
            return node("config_file", 0, src.size, listOfNotNull(body))
        }

        /** Attributes and blocks up to a `}` or the end of the text; null when there are none. */
        private fun body(): SyntaxNode? {
            val items = ArrayList<SyntaxNode>()
            while (true) {
                skipTrivia()
                if (pos >= src.size || peek() == '}') break
                items += attributeOrBlock()
            }
            return if (items.isEmpty()) null else tree("body", items)
        }

        private fun attributeOrBlock(): SyntaxNode {
            val name = identifier() ?: fail("an identifier")
            skipTrivia()
            if (peek() == '=' && peek(1) != '=') {
                return tree("attribute", listOf(name, token("=", 1), expression()))
            }
            val parts = arrayListOf(name)
            while (true) {
                skipTrivia()
                parts += when {
                    peek() == '"' -> quoted().takeIf { it.type == "string_lit" } ?: fail("a plain label")
                    else -> identifier() ?: break
                }
            }
            if (peek() != '{') fail("`=` or `{`")
            parts += token("block_start", 1, named = true)
            body()?.let { parts += it }
            if (peek() != '}') fail("`}`")
            parts += token("block_end", 1, named = true)
            return tree("block", parts)
        }

        fun expression(): SyntaxNode {
            val condition = binary(1)
            skipTrivia()
            if (peek() != '?') return condition
            val question = token("?", 1)
            val consequence = expression()
            skipTrivia()
            if (peek() != ':') fail("`:`")
            val colon = token(":", 1)
            return tree("expression", listOf(tree("conditional", listOf(condition, question, consequence, colon, expression()))))
        }

        private fun binary(minPrecedence: Int): SyntaxNode {
            var left = unary()
            while (true) {
                val save = pos
                skipTrivia()
                val op = OPERATORS.entries.firstOrNull { startsWith(it.key) }
                if (op == null || op.value < minPrecedence) {
                    pos = save
                    return left
                }
                val operator = token(op.key, op.key.length)
                val right = binary(op.value + 1)
                left = tree("expression", listOf(tree("operation", listOf(tree("binary_operation", listOf(left, operator, right))))))
            }
        }

        private fun unary(): SyntaxNode {
            skipTrivia()
            if (peek() != '-' && peek() != '!') return term()
            val operator = token(peek().toString(), 1)
            return tree("expression", listOf(tree("operation", listOf(tree("unary_operation", listOf(operator, unary()))))))
        }

        /** One term and its `.attr`, `[index]` and splat steps, flat under one expression. */
        private fun term(): SyntaxNode {
            skipTrivia()
            val items = ArrayList<SyntaxNode>()
            val c = peek()
            when {
                c.isDigit() -> items += tree("literal_value", listOf(number()))
                c == '"' -> quoted().let { items += tree(if (it.type == "string_lit") "literal_value" else "template_expr", listOf(it)) }
                startsWith("<<") -> items += tree("template_expr", listOf(heredoc()))
                c == '[' -> items += if (forFollows()) tree("for_expr", listOf(forExpression('[', ']'))) else tree("collection_value", listOf(tuple()))
                c == '{' -> items += if (forFollows()) tree("for_expr", listOf(forExpression('{', '}'))) else tree("collection_value", listOf(objectValue()))
                c == '(' -> {
                    items += token("(", 1)
                    items += expression()
                    items += expect(')')
                }
                else -> {
                    val name = identifier() ?: fail("an expression")
                    val word = text(name)
                    items += when {
                        word == "true" || word == "false" -> tree("literal_value", listOf(tree("bool_lit", listOf(name))))
                        word == "null" -> tree("literal_value", listOf(tree("null_lit", listOf(name))))
                        peek() == '(' -> functionCall(name)
                        else -> tree("variable_expr", listOf(name))
                    }
                }
            }
            while (true) {
                skipSpaces()
                items += when {
                    startsWith(".*") -> tree("splat", listOf(tree("attr_splat", listOf(token(".*", 2)))))
                    peek() == '.' && peek(1).isDigit() -> {
                        val dot = token(".", 1)
                        tree("index", listOf(tree("legacy_index", listOf(dot, number()))))
                    }
                    peek() == '.' && !startsWith("...") -> {
                        val dot = token(".", 1)
                        tree("get_attr", listOf(dot, identifier() ?: fail("an attribute name")))
                    }
                    peek() == '[' -> bracketStep()
                    else -> break
                }
            }
            return tree("expression", items)
        }

        private fun bracketStep(): SyntaxNode {
            val start = pos
            val open = token("[", 1)
            skipTrivia()
            if (peek() != '*') return tree("index", listOf(tree("new_index", listOf(open, expression(), expect(']')))))
            pos++
            expect(']')
            return tree("splat", listOf(node("full_splat", start, pos, emptyList())))
        }

        private fun functionCall(name: SyntaxNode): SyntaxNode {
            val parts = arrayListOf(name, token("(", 1))
            val arguments = ArrayList<SyntaxNode>()
            while (true) {
                skipTrivia()
                if (peek() == ')') break
                arguments += expression()
                skipTrivia()
                when {
                    peek() == ',' -> arguments += token(",", 1)
                    startsWith("...") -> arguments += tree("ellipsis", listOf(token("...", 3)))
                    peek() != ')' -> fail("`,` or `)`")
                }
            }
            if (arguments.isNotEmpty()) parts += tree("function_arguments", arguments)
            parts += token(")", 1)
            return tree("function_call", parts)
        }

        private fun tuple(): SyntaxNode {
            val parts = arrayListOf(token("[", 1))
            while (true) {
                skipTrivia()
                if (peek() == ']') break
                parts += expression()
                skipTrivia()
                if (peek() == ',') parts += token(",", 1) else if (peek() != ']') fail("`,` or `]`")
            }
            parts += token("]", 1)
            return tree("tuple", parts)
        }

        private fun objectValue(): SyntaxNode {
            val parts = arrayListOf(token("object_start", 1, named = true))
            while (true) {
                skipTrivia()
                if (peek() == '}') break
                val key = expression()
                skipTrivia()
                if (peek() != '=' && peek() != ':') fail("`=` or `:`")
                val separator = token(peek().toString(), 1)
                parts += tree("object_elem", listOf(key, separator, expression()), listOf("key", null, "val"))
                skipTrivia()
                if (peek() == ',') parts += token(",", 1)
            }
            parts += token("object_end", 1, named = true)
            return tree("object", parts)
        }

        private fun forFollows(): Boolean {
            val save = pos
            pos++
            skipTrivia()
            val word = identifier()?.let(::text)
            pos = save
            return word == "for"
        }

        /** `[for k, v in coll : value if cond]` or `{for k, v in coll : key => value... if cond}`. */
        private fun forExpression(open: Char, close: Char): SyntaxNode {
            val parts = arrayListOf(token(open.toString(), 1))
            val intro = arrayListOf(keyword("for"), name())
            skipTrivia()
            if (peek() == ',') {
                intro += token(",", 1)
                intro += name()
            }
            intro += keyword("in")
            intro += expression()
            intro += expect(':')
            parts += tree("for_intro", intro)
            parts += expression()
            if (open == '{') {
                skipTrivia()
                if (!startsWith("=>")) fail("`=>`")
                parts += token("=>", 2)
                parts += expression()
                skipTrivia()
                if (startsWith("...")) parts += tree("ellipsis", listOf(token("...", 3)))
            }
            skipTrivia()
            if (startsWith("if") && !isIdentifierPart(peek(2))) {
                parts += tree("for_cond", listOf(keyword("if"), expression()))
            }
            parts += expect(close)
            return tree(if (open == '[') "for_tuple_expr" else "for_object_expr", parts)
        }

        /** A quoted string: a `string_lit` when it is plain text, else a `quoted_template`. */
        private fun quoted(): SyntaxNode {
            val parts = arrayListOf(token("quoted_template_start", 1, named = true))
            parts += templateParts(src.size, quoted = true)
            if (peek() != '"') fail("a closing quote")
            parts += token("quoted_template_end", 1, named = true)
            val plain = parts.none { it.type == "template_interpolation" || it.type == "template_directive" }
            return tree(if (plain) "string_lit" else "quoted_template", parts)
        }

        /** `<<ID` or `<<-ID`, lines of template, then a line holding only ID. */
        private fun heredoc(): SyntaxNode {
            val marker = token("heredoc_start", if (peek(2) == '-') 3 else 2, named = true)
            val opening = identifier() ?: fail("a heredoc name")
            val name = text(opening)
            while (pos < src.size && peek() != '\n') pos++
            pos++
            var lineStart = pos
            while (true) {
                if (lineStart >= src.size) fail("the heredoc end $name")
                val lineEnd = indexOf('\n', lineStart)
                if (String(src, lineStart, lineEnd - lineStart, Charsets.UTF_8).trim() == name) break
                lineStart = lineEnd + 1
            }
            val parts = arrayListOf(marker, node("heredoc_identifier", opening.startByte, opening.endByte, emptyList()))
            parts += templateParts(lineStart, quoted = false)
            pos = lineStart
            skipSpaces()
            parts += node("heredoc_identifier", pos, pos + name.toByteArray().size, emptyList())
            pos += name.toByteArray().size
            return tree("heredoc_template", parts)
        }

        /** Literal text, `${...}` interpolations and `%{...}` directives up to [limit] or a closing quote. */
        private fun templateParts(limit: Int, quoted: Boolean): List<SyntaxNode> {
            val parts = ArrayList<SyntaxNode>()
            while (pos < limit && !(quoted && peek() == '"')) {
                parts += when {
                    startsWith("\${") -> interpolation()
                    startsWith("%{") -> directive()
                    else -> {
                        val start = pos
                        while (pos < limit && !(quoted && peek() == '"') && !startsWith("\${") && !startsWith("%{")) {
                            if (quoted && peek() == '\n') fail("a closing quote")
                            pos += when {
                                peek() == '\\' -> 2
                                startsWith("$\${") || startsWith("%%{") -> 3
                                else -> 1
                            }
                        }
                        node("template_literal", start, pos, emptyList())
                    }
                }
            }
            return parts
        }

        private fun interpolation(): SyntaxNode {
            val parts = arrayListOf(token("template_interpolation_start", 2, named = true))
            stripMarker()?.let { parts += it }
            parts += expression()
            skipTrivia()
            stripMarker()?.let { parts += it }
            if (peek() != '}') fail("`}`")
            parts += token("template_interpolation_end", 1, named = true)
            return tree("template_interpolation", parts)
        }

        private fun directive(): SyntaxNode {
            val parts = arrayListOf(token("template_directive_start", 2, named = true))
            stripMarker()?.let { parts += it }
            skipTrivia()
            val word = identifier() ?: fail("a template directive")
            parts += word
            when (text(word)) {
                "if" -> parts += expression()
                "for" -> {
                    while (true) {
                        val name = name()
                        if (text(name) == "in") break
                        parts += name
                        skipTrivia()
                        if (peek() == ',') parts += token(",", 1)
                    }
                    parts += expression()
                }
            }
            skipTrivia()
            stripMarker()?.let { parts += it }
            if (peek() != '}') fail("`}`")
            parts += token("template_directive_end", 1, named = true)
            return tree("template_directive", parts)
        }

        private fun stripMarker(): SyntaxNode? = if (peek() == '~') token("strip_marker", 1, named = true) else null

        private fun keyword(word: String): SyntaxNode {
            skipTrivia()
            val name = identifier()
            if (name == null || text(name) != word) fail("`$word`")
            return node(word, name.startByte, name.endByte, emptyList(), named = false)
        }

        private fun expect(c: Char): SyntaxNode {
            skipTrivia()
            if (peek() != c) fail("`$c`")
            return token(c.toString(), 1)
        }

        private fun name(): SyntaxNode {
            skipTrivia()
            return identifier() ?: fail("a name")
        }

        private fun identifier(): SyntaxNode? {
            if (!isIdentifierStart(peek())) return null
            val start = pos
            while (true) {
                while (isIdentifierPart(peek())) pos++
                if (startsWith("::") && isIdentifierStart(peek(2))) pos += 2 else break
            }
            return node("identifier", start, pos, emptyList())
        }

        private fun number(): SyntaxNode {
            val start = pos
            while (peek().isDigit()) pos++
            if (peek() == '.' && peek(1).isDigit()) {
                pos++
                while (peek().isDigit()) pos++
            }
            if ((peek() == 'e' || peek() == 'E') && (peek(1).isDigit() || (peek(1) in "+-" && peek(2).isDigit()))) {
                pos += 2
                while (peek().isDigit()) pos++
            }
            return node("numeric_lit", start, pos, emptyList())
        }

        /** Skips white space, line ends and `#`, `//` and `/* */` comments. */
        private fun skipTrivia() {
            while (pos < src.size) {
                when {
                    peek().isWhitespace() -> pos++
                    peek() == '#' || startsWith("//") -> pos = indexOf('\n', pos)
                    startsWith("/*") -> {
                        pos += 2
                        while (pos < src.size && !startsWith("*/")) pos++
                        pos = minOf(pos + 2, src.size)
                    }
                    else -> return
                }
            }
        }

        private fun skipSpaces() {
            while (peek() == ' ' || peek() == '\t') pos++
        }

        private fun isIdentifierStart(c: Char) = c.isLetter() || c == '_'

        private fun isIdentifierPart(c: Char) = isIdentifierStart(c) || c.isDigit() || c == '-'

        /** The byte at [offset] from the current position as a char; bytes of multi-byte characters read as letters. */
        private fun peek(offset: Int = 0): Char {
            val i = pos + offset
            if (i >= src.size) return '\u0000'
            val b = src[i].toInt()
            return if (b < 0) 'a' else b.toChar()
        }

        private fun startsWith(s: String) = s.indices.all { peek(it) == s[it] }

        private fun indexOf(c: Char, from: Int): Int =
            (from until src.size).firstOrNull { src[it] == c.code.toByte() } ?: src.size

        private fun text(node: SyntaxNode) = String(src, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

        private fun token(type: String, length: Int, named: Boolean = false): SyntaxNode {
            val token = node(type, pos, pos + length, emptyList(), named)
            pos += length
            return token
        }

        private fun tree(type: String, children: List<SyntaxNode>, fields: List<String?> = children.map { null }) =
            node(type, children.first().startByte, children.last().endByte, children, true, fields)

        private fun node(
            type: String,
            start: Int,
            end: Int,
            children: List<SyntaxNode>,
            named: Boolean = true,
            fields: List<String?> = children.map { null },
        ): SyntaxNode {
            val lineIndex = lineIndex(start)
            // isExtra is always false here and comments never reach the tree, whereas a
            // tree-sitter parse of HCL keeps comments in the tree as extra nodes.
            return SyntaxNode(
                type = type,
                startByte = start,
                endByte = end,
                startLine = lineIndex + 1,
                endLine = lineIndex(maxOf(start, end - 1)) + 1,
                startColumn = start - lineStarts[lineIndex] + 1,
                named = named,
                isExtra = false,
                allChildren = children,
                fieldNames = fields,
            )
        }

        private fun lineIndex(offset: Int): Int {
            val found = lineStarts.binarySearch(offset)
            return if (found >= 0) found else -found - 2
        }

        // The first unexpected character throws here, whereas tree-sitter never throws on bad
        // input and returns a tree holding ERROR or MISSING nodes instead.
        private fun fail(what: String): Nothing =
            throw IllegalArgumentException("HCL: expected $what at line ${lineIndex(pos) + 1}")

        companion object {
            /** Binary operators, longest first, with their precedence (higher binds tighter). */
            val OPERATORS = linkedMapOf(
                "||" to 1, "&&" to 2, "==" to 3, "!=" to 3, ">=" to 4, "<=" to 4, ">" to 4, "<" to 4,
                "+" to 5, "-" to 5, "*" to 6, "/" to 6, "%" to 6,
            )
        }
    }
}
