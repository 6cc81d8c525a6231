// Stand-in for the maker's multi-language source parser (not served): a small declaration scanner
// that finds the class-like declarations of a file, their callables, and the type references
// (supertype, property, parameter, return, construct) with their lines.
package app.schema

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.typeref.ParsedTypeRef

/** Parses one file into its declarations and type references. */
object SourceParser {
    fun parse(path: String, language: Language, text: String): ParsedSource {
        val style = styles[language.id] ?: return ParsedSource(path, emptyList(), emptyList(), emptyList())
        return Scan(path, language.id, style, text).run()
    }

    private enum class Blocks { BRACES, INDENT, END }
    private enum class Supers { COLON, EXTENDS, PARENS, RUBY, NONE }

    /** How a language writes comments, strings, blocks, declarations and constructions. */
    private class Style(
        val comments: List<String>,
        val quotes: String,
        val blocks: Blocks,
        val classWords: List<String>,
        val functionWord: String?,
        val supers: Supers,
        val construct: Regex,
        val typed: Boolean = false,
        val bareMethods: Boolean = false,
        val constructorName: String? = null,
    )

    private val C = listOf("//", "/*")
    private val NEW = Regex("""\bnew\s+\\?([A-Za-z_][\w.\\]*)""")
    private val UPPER_CALL = Regex("""(?<![\w.$@])([A-Z]\w*)\s*\(""")
    private val styles = mapOf(
        "kotlin" to Style(C, "\"", Blocks.BRACES, listOf("class", "interface", "object"), "fun", Supers.COLON, UPPER_CALL, constructorName = "constructor"),
        "java" to Style(C, "\"", Blocks.BRACES, listOf("class", "interface", "enum", "record"), null, Supers.EXTENDS, NEW, typed = true),
        "typescript" to Style(C, "\"'`", Blocks.BRACES, listOf("class", "interface", "enum"), "function", Supers.EXTENDS, NEW, bareMethods = true, constructorName = "constructor"),
        "tsx" to Style(C, "\"'`", Blocks.BRACES, listOf("class", "interface", "enum"), "function", Supers.EXTENDS, NEW, bareMethods = true, constructorName = "constructor"),
        "javascript" to Style(C, "\"'`", Blocks.BRACES, listOf("class"), "function", Supers.EXTENDS, NEW, bareMethods = true, constructorName = "constructor"),
        "python" to Style(listOf("#"), "\"'", Blocks.INDENT, listOf("class"), "def", Supers.PARENS, UPPER_CALL, constructorName = "__init__"),
        "go" to Style(C, "\"`", Blocks.BRACES, emptyList(), "func", Supers.NONE, Regex("""(?<![\w.])([A-Za-z_]\w*)\{"""), bareMethods = true),
        "csharp" to Style(C, "\"", Blocks.BRACES, listOf("class", "interface", "struct", "enum", "record"), null, Supers.COLON, NEW, typed = true),
        "swift" to Style(C, "\"", Blocks.BRACES, listOf("class", "struct", "enum", "protocol"), "func", Supers.COLON, UPPER_CALL, constructorName = "init"),
        "scala" to Style(C, "\"", Blocks.BRACES, listOf("class", "object", "trait", "enum"), "def", Supers.EXTENDS, UPPER_CALL, constructorName = "this"),
        "dart" to Style(C, "\"'", Blocks.BRACES, listOf("class", "enum"), null, Supers.EXTENDS, UPPER_CALL, typed = true),
        "php" to Style(C + "#", "\"'", Blocks.BRACES, listOf("class", "interface", "trait", "enum"), "function", Supers.EXTENDS, NEW, typed = true, constructorName = "__construct"),
        "ruby" to Style(listOf("#"), "\"'", Blocks.END, listOf("class"), "def", Supers.RUBY, Regex("""([A-Z]\w*)\.new\b"""), constructorName = "initialize"),
        "rust" to Style(C, "\"", Blocks.BRACES, listOf("struct", "enum", "trait"), "fn", Supers.COLON, Regex("""([A-Z]\w*)::new\b""")),
        "cpp" to Style(C + "#", "\"", Blocks.BRACES, listOf("class", "struct"), null, Supers.COLON, Regex("""\bnew\s+([\w:]+)|make_(?:unique|shared)<\s*([\w:]+)"""), typed = true),
    )

    private const val ALL_CLASS_WORDS = "class|interface|object|struct|enum|record|trait|protocol"
    private const val MODS = """(?:@?[\w.]+(?:\([^)\n]*\))?[ \t]+)*?"""
    private const val TYPED_MODS = "public|private|protected|internal|static|final|abstract|synchronized|native|default|" +
        "override|virtual|async|sealed|extern|unsafe|partial|new|readonly|inline|explicit|constexpr|friend|strictfp|" +
        "const|volatile|transient|late|mutable|required|external|factory"
    private const val TYPE = """((?:[\w.:?*&\[\]\\]|<[^\n()]*>)+)"""
    private val TYPED_METHOD = Regex(
        """^[ \t]*(?:(?:@[\w.]+(?:\([^)\n]*\))?|$TYPED_MODS)[ \t]+)*(?:<[^>\n]*>[ \t]+)?(?:$TYPE[ \t]+)?[*&]?([A-Za-z_]\w*)[ \t]*\(""",
        RegexOption.MULTILINE,
    )
    private val BARE_METHOD = Regex(
        """^[ \t]*(?:(?:@[\w.]+(?:\([^)\n]*\))?|$TYPED_MODS|get|set|declare|convenience)[ \t]+)*[*#]?([A-Za-z_$]\w*)[ \t]*(?:<[^>\n]*>)?[ \t]*\(""",
        RegexOption.MULTILINE,
    )
    private val GO_TYPE = Regex("""^[ \t]*type[ \t]+([A-Za-z_]\w*)(?:\[[^\]\n]*\])?[ \t]+(struct|interface)\b""", RegexOption.MULTILINE)
    private val TYPED_FIELD = Regex("""^[ \t]*(?:(?:@[\w.]+(?:\([^)\n]*\))?|$TYPED_MODS|var)[ \t]+)*$TYPE[ \t]+[*&]?\$?[A-Za-z_]\w*[ \t]*(?:[=;{,]|$)""")
    private val COLON_PROPERTY = Regex(
        """^[ \t]*(?:(?:@[\w.]+(?:\([^)\n]*\))?|$TYPED_MODS|open|lateinit|val|var|let|weak|lazy|pub(?:\([\w ]*\))?|mut)[ \t]+)*\$?[A-Za-z_]\w*[ \t]*[?!]?[ \t]*:(?!:)""",
    )
    private val GO_FIELD = Regex("""^[ \t]*[A-Za-z_]\w*(?:[ \t]*,[ \t]*[A-Za-z_]\w*)*[ \t]+(?=\S)""")
    private val GO_EMBEDDED = Regex("""^[ \t]*\*?[A-Za-z_][\w.]*[ \t]*$""")
    private val SELF_ANNOTATED = Regex("""^[ \t]*self\.\w+[ \t]*:""")
    private val SELF_ASSIGNED = Regex("""^[ \t]*self\.\w+[ \t]*=[ \t]*([A-Za-z_]\w*)[ \t]*$""")
    private val RUBY_OPENER = Regex("""^(?:(?:class|module|def|if|unless|while|until|case|begin|for)\b|.*\bdo\b(?:[ \t]*\|[^|]*\|)?$)""")
    private val RUBY_END = Regex("""\bend\b""")
    private val CONTINUATION = Regex("""^(?:[{:,]|->|(?:extends|implements|with|where|throws)\b)""")
    private val IDENT = Regex("""[A-Za-z_]\w*""")
    private val CHAIN = Regex("""\\?[A-Za-z_]\w*(?:(?:\.|::|\\)[A-Za-z_]\w*)*""")
    private val NOT_TYPES = setOf(
        "return", "new", "else", "throw", "case", "await", "yield", "delete", "goto", "import", "package",
        "using", "typedef", "namespace", "in", "is", "as", "echo", "print", "not", "and", "or", "class",
        "interface", "enum", "struct", "record",
    )
    private val CONTROL = setOf(
        "if", "for", "while", "switch", "catch", "when", "foreach", "sizeof", "return", "lock", "using", "fixed",
        "synchronized", "typeof", "super", "this", "function", "with", "elif", "until", "unless",
    )
    private val HOLDING_MODIFIERS = setOf("val", "var", "private", "public", "protected", "internal", "readonly")

    /** A declaration found in the file. */
    private class Decl(
        val name: String,
        val kind: String,
        val callable: Boolean,
        val start: Int,
        val nameEnd: Int,
        val headerEnd: Int,
        val end: Int,
        val bodyDepth: Int?,
        val owner: Decl?,
        val receiver: String?,
        val returnType: IntRange?,
    ) {
        val qualified: String = (owner?.qualified?.plus(".") ?: receiver?.plus(".") ?: "") + name
        val paramTypes = HashMap<String, IntRange>()
    }

    private class Candidate(
        val offset: Int,
        val name: String,
        val nameEnd: Int,
        val kind: String,
        val callable: Boolean,
        val bare: Boolean = false,
        val typed: Boolean = false,
        val receiver: String? = null,
        val returnType: IntRange? = null,
    )

    private class Scan(val path: String, val lang: String, val style: Style, val text: String) {
        val t = clean()
        val lineStarts = listOf(0) + t.indices.filter { t[it] == '\n' }.map { it + 1 }
        val depthAt = IntArray(t.length + 1).also { depth ->
            for (i in t.indices) depth[i + 1] = depth[i] + (if (t[i] == '{') 1 else if (t[i] == '}') -1 else 0)
        }
        val decls = ArrayList<Decl>()
        val refs = ArrayList<ParsedTypeRef>()

        fun run(): ParsedSource {
            for (c in candidates().sortedBy { it.offset }.distinctBy { it.offset }) accept(c)
            for (decl in decls) if (decl.callable) callableRefs(decl) else classRefs(decl)
            propertyRefs()
            for (m in style.construct.findAll(t)) {
                val group = (1 until m.groups.size).firstNotNullOfOrNull { m.groups[it] } ?: continue
                if (decls.none { group.range.first in it.start until it.headerEnd }) {
                    refs.add(ParsedTypeRef(group.value.split('.', ':', '\\').last(), "construct", lineOf(group.range.first)))
                }
            }
            val declared = decls.filter { !it.callable }.map { it.name }.toSet()
            val (own, other) = refs.distinct().partition { it.name in declared }
            return ParsedSource(path, decls.map(::symbol), other, own)
        }

        private fun symbol(d: Decl) = ParsedSymbol(
            id = "$path#" + d.qualified + if (d.callable) ":${lineOf(d.start)}" else "",
            name = d.name,
            kind = d.kind,
            signature = signature(d),
            language = lang,
            path = path,
            startLine = lineOf(d.start),
            endLine = lineOf(d.end),
            callable = d.callable,
            owner = d.receiver ?: d.owner?.name,
        )

        /** The header's text, after the annotation or decorator lines just above it. */
        private fun signature(d: Decl): String {
            var last = d.headerEnd - 1
            while (last > d.start && t[last].isWhitespace()) last--
            val above = ArrayList<String>()
            var line = lineOf(d.start) - 1
            while (line >= 1 && lineText(line).trim().let { it.startsWith("@") || it.startsWith("#[") }) {
                above.add(0, text.substring(lineStarts[line - 1], lineEnd(line)).trim())
                line--
            }
            return (above + text.substring(d.start, last + 1)).joinToString(" ").replace(Regex("\\s+"), " ").trim()
        }

        private fun candidates(): List<Candidate> = buildList {
            if (style.classWords.isNotEmpty()) {
                val words = style.classWords.joinToString("|")
                Regex("""^[ \t]*$MODS($words)[ \t]+(?!(?:$ALL_CLASS_WORDS)\b)([A-Za-z_]\w*)""", RegexOption.MULTILINE)
                    .findAll(t).forEach { add(classCandidate(it, it.groups[1]!!.value, it.groups[2]!!)) }
            }
            if (lang == "go") GO_TYPE.findAll(t).forEach { add(classCandidate(it, it.groups[2]!!.value, it.groups[1]!!)) }
            style.functionWord?.let { word ->
                Regex("""^[ \t]*$MODS$word\b[ \t]*(?:<[^>\n]*>[ \t]*)?(\([^)\n]*\)[ \t]*)?(?:[\w.<>?]+\.)?([A-Za-z_]\w*)""", RegexOption.MULTILINE)
                    .findAll(t).filter { it.groups[2]!!.value !in ALL_CLASS_WORDS.split('|') }.forEach { m ->
                        val receiver = m.groups[1]?.value?.takeIf { lang == "go" }
                            ?.replace(Regex("\\[[^]]*]"), "")?.let { r -> IDENT.findAll(r).lastOrNull()?.value }
                        add(callableCandidate(m, m.groups[2]!!, receiver = receiver))
                    }
            }
            if (style.typed && style.functionWord == null) {
                TYPED_METHOD.findAll(t).forEach { m ->
                    add(callableCandidate(m, m.groups[2]!!, typed = true, returnType = m.groups[1]?.range))
                }
            }
            if (style.blocks == Blocks.BRACES && (style.bareMethods || style.constructorName != null)) {
                BARE_METHOD.findAll(t).forEach { add(callableCandidate(it, it.groups[1]!!, bare = true)) }
            }
        }

        private fun classCandidate(m: MatchResult, kind: String, name: MatchGroup) =
            Candidate(firstNonBlank(m.range.first), name.value, name.range.last + 1, kind, callable = false)

        private fun callableCandidate(
            m: MatchResult, name: MatchGroup, bare: Boolean = false, typed: Boolean = false,
            receiver: String? = null, returnType: IntRange? = null,
        ) = Candidate(
            firstNonBlank(m.range.first), name.value, name.range.last + 1, "function", callable = true,
            bare = bare, typed = typed, receiver = receiver, returnType = returnType,
        )

        /**
         * Keeps a candidate unless it lies in a callable's body; bare and typed methods must stand
         * directly in a class body, and a typed one without a type must be the constructor.
         */
        private fun accept(c: Candidate) {
            if (decls.any { it.callable && c.offset > it.start && c.offset <= it.end }) return
            val holder = decls.filter { !it.callable && c.offset > it.start && c.offset <= it.end }.maxByOrNull { it.start }
            if (c.bare || c.typed) {
                if (holder?.bodyDepth != null && depthAt[c.offset] != holder.bodyDepth) return
                if (c.name in CONTROL) return
            }
            if (c.bare && (holder == null || !(style.bareMethods || c.name == style.constructorName))) return
            val type = c.returnType?.let { t.substring(it.first, it.last + 1) }
            if (c.typed && (type in NOT_TYPES || (type == null && c.name != holder?.name))) return
            val kind = when {
                !c.callable -> c.kind
                c.name == style.constructorName || (c.typed && type == null) -> "constructor"
                holder != null || c.receiver != null -> "method"
                else -> "function"
            }
            val (headerEnd, end, bodyOpen) = when (style.blocks) {
                Blocks.BRACES -> braceExtent(c.nameEnd, c.callable)
                Blocks.INDENT -> indentExtent(c.offset, c.nameEnd)
                Blocks.END -> endExtent(c.offset)
            }
            decls.add(
                Decl(
                    c.name, kind, c.callable, c.offset, c.nameEnd, headerEnd, end,
                    bodyOpen?.let { depthAt[it] + 1 }, holder, c.receiver, c.returnType,
                ),
            )
        }

        /** Header end, end and body brace of a declaration in a language of braces. */
        private fun braceExtent(from: Int, callable: Boolean): Triple<Int, Int, Int?> {
            var depth = 0
            var j = from
            while (j < t.length) {
                val c = t[j]
                when {
                    c == '(' || c == '[' -> depth++
                    c == ')' || c == ']' -> depth--
                    depth != 0 -> {}
                    c == '{' -> return Triple(j, matchingBrace(j), j)
                    c == ';' -> return Triple(j, j, null)
                    c == '=' && callable && (lang == "kotlin" || lang == "scala") &&
                        t.getOrNull(j + 1) !in listOf('=', '>') && t[j - 1] !in "=!<>" -> return Triple(j, expressionEnd(j + 1), null)
                    c == '=' && callable && (lang == "csharp" || lang == "dart") && t.getOrNull(j + 1) == '>' ->
                        return Triple(j, expressionEnd(j + 2), null)
                    c == '\n' && !continues(j) -> return Triple(j, j, null)
                }
                j++
            }
            return Triple(t.length, t.length, null)
        }

        private fun matchingBrace(open: Int): Int {
            for (j in open until t.length) if (depthAt[j + 1] == depthAt[open]) return j
            return t.length
        }

        /** Whether a header goes on past the line break at [j]. */
        private fun continues(j: Int): Boolean {
            val before = t.substring(lineStarts[lineOf(j) - 1], j).trimEnd()
            if (before.endsWith(",") || before.endsWith(":") || before.endsWith("->")) return true
            return CONTINUATION.toPattern().matcher(t).region(nextNonBlank(j), t.length).lookingAt()
        }

        /** The end of an expression body: the line break where its brackets close, unless a call chain goes on. */
        private fun expressionEnd(from: Int): Int {
            var j = from
            while (j < t.length && t[j].isWhitespace()) j++
            var depth = 0
            while (j < t.length) {
                when (t[j]) {
                    '(', '[', '{' -> depth++
                    ')', ']', '}' -> if (--depth < 0) return j - 1
                    '\n' -> if (depth == 0 && !nextNonBlank(j).let { t.startsWith(".", it) || t.startsWith("?.", it) }) return j
                }
                j++
            }
            return j
        }

        /** A Python header ends at its `:`; the body is every line indented deeper than the header. */
        private fun indentExtent(start: Int, from: Int): Triple<Int, Int, Int?> {
            var depth = 0
            var j = from
            while (j < t.length && !(depth == 0 && t[j] == ':')) {
                if (t[j] in "([{") depth++ else if (t[j] in ")]}") depth--
                j++
            }
            val headerLine = lineOf(j)
            if (j >= t.length || lineText(headerLine).substring(j - lineStarts[headerLine - 1] + 1).isNotBlank()) {
                return Triple(j, lineEnd(headerLine), null)
            }
            val indent = indentOf(lineOf(start))
            var last = headerLine
            for (line in headerLine + 1..lineStarts.size) {
                if (lineText(line).isBlank()) continue
                if (indentOf(line) <= indent) break
                last = line
            }
            return Triple(j, lineEnd(last), null)
        }

        /** A Ruby header is its line; the body runs to the `end` that closes it. */
        private fun endExtent(start: Int): Triple<Int, Int, Int?> {
            val first = lineOf(start)
            var depth = 0
            for (line in first..lineStarts.size) {
                val trimmed = lineText(line).trim()
                if (RUBY_OPENER.containsMatchIn(trimmed)) depth++
                depth -= RUBY_END.findAll(trimmed).count()
                if (depth <= 0) return Triple(lineEnd(first), lineEnd(line), null)
            }
            return Triple(lineEnd(first), t.length, null)
        }

        /** Supertypes from the header, and the parameters of a primary constructor. */
        private fun classRefs(d: Decl) {
            val header = masked(d.nameEnd, d.headerEnd)
            when (style.supers) {
                Supers.COLON -> header.indexOfColon()?.let { colon ->
                    val list = header.substring(colon + 1).substringBefore(" where ")
                    var at = colon + 1
                    for (part in list.split(',', '+')) {
                        CHAIN.findAll(part).firstOrNull { it.value !in setOf("public", "private", "protected", "virtual") }
                            ?.let { addChain(it, d.nameEnd + at, "supertype") }
                        at += part.length + 1
                    }
                }
                Supers.EXTENDS -> Regex("""\b(?:extends|implements|with)\b([^{]*?)(?=\b(?:extends|implements|with)\b|$)""")
                    .findAll(header).forEach { list ->
                        var at = list.groups[1]!!.range.first
                        for (part in list.groups[1]!!.value.split(',')) {
                            CHAIN.find(part)?.let { addChain(it, d.nameEnd + at, "supertype") }
                            at += part.length + 1
                        }
                    }
                Supers.PARENS -> parenGroup(d.nameEnd, d.headerEnd)?.let { (open, close) ->
                    for (part in splitTopLevel(open + 1, close)) {
                        if ('=' in t.substring(part.first, part.last + 1)) continue
                        CHAIN.find(t.substring(part.first, part.last + 1))?.let { addChain(it, part.first, "supertype") }
                    }
                }
                Supers.RUBY -> Regex("""^\s*<\s*""").find(header)?.let { lt ->
                    CHAIN.find(header, lt.range.last + 1)?.let { addChain(it, d.nameEnd, "supertype") }
                }
                Supers.NONE -> {}
            }
            if (style.supers != Supers.PARENS) {
                parenGroup(d.nameEnd, d.headerEnd)?.let { (open, close) -> parameterRefs(d, open, close, holding = true) }
            }
        }

        /** Parameter and return types of a callable; Python's `self.x` lines in its body hold types too. */
        private fun callableRefs(d: Decl) {
            val params = parenGroup(d.nameEnd, d.headerEnd)
            params?.let { (open, close) -> parameterRefs(d, open, close, holding = d.kind == "constructor") }
            val returnType = d.returnType ?: run {
                val after = (params?.second?.plus(1) ?: d.nameEnd).coerceAtMost(d.headerEnd)
                if (d.kind == "constructor") return@run null
                if (lang == "go") return@run after until d.headerEnd
                val rest = t.substring(after, d.headerEnd)
                val from = rest.indexOf("->").takeIf { it >= 0 }?.plus(2) ?: rest.indexOfColon()?.plus(1) ?: return@run null
                after + from until after + from + rest.substring(from).substringBefore(" where ").length
            }
            returnType?.let { refsIn(it, "return") }
            if (lang != "python" || d.owner == null) return
            for (line in lineOf(d.start) + 1..lineOf(d.end)) {
                val text = lineText(line)
                SELF_ANNOTATED.find(text)?.let { m ->
                    val from = lineStarts[line - 1] + m.range.last + 1
                    refsIn(from until from + text.substring(m.range.last + 1).substringBefore('=').length, "property")
                }
                SELF_ASSIGNED.find(text)?.let { m -> d.paramTypes[m.groupValues[1]]?.let { refsIn(it, "property", line) } }
            }
        }

        /** Types of the parameters between [open] and [close]; `val`, `var` or a visibility makes a held property. */
        private fun parameterRefs(d: Decl, open: Int, close: Int, holding: Boolean) {
            for (part in splitTopLevel(open + 1, close)) {
                val piece = t.substring(part.first, part.last + 1)
                val cut = Regex("""(?<![=!<>])=(?![=>])""").find(piece)?.range?.first ?: piece.length
                val head = piece.substring(0, cut)
                val type: IntRange
                val name: String?
                val colon = head.indexOfColon()
                when {
                    lang == "go" -> {
                        val m = Regex("""^\s*([A-Za-z_]\w*)\s+(?=\S)""").find(head)
                        type = part.first + (m?.range?.last?.plus(1) ?: 0) until part.first + cut
                        name = m?.groupValues?.get(1)
                    }
                    style.typed && colon == null -> {
                        val m = Regex("""\$?([A-Za-z_]\w*)\s*$""").find(head) ?: continue
                        type = part.first until part.first + m.range.first
                        name = m.groupValues[1]
                    }
                    colon != null -> {
                        type = part.first + colon + 1 until part.first + cut
                        name = IDENT.findAll(head.substring(0, colon)).lastOrNull()?.value
                    }
                    else -> continue
                }
                val words = IDENT.findAll(head.substring(0, colon ?: head.length)).map { it.value }.toSet()
                name?.let { d.paramTypes[it] = type }
                refsIn(type, if (holding && words.any { it in HOLDING_MODIFIERS }) "property" else "parameter")
            }
        }

        /** Field and property lines standing directly in a class body. */
        private fun propertyRefs() {
            val declLines = decls.map { lineOf(it.start) }.toSet()
            for (line in 1..lineStarts.size) {
                val text = lineText(line)
                if (text.isBlank() || line in declLines || style.blocks == Blocks.END) continue
                val holder = decls.filter { lineOf(it.start) < line && line <= lineOf(it.end) }.maxByOrNull { it.start } ?: continue
                val start = lineStarts[line - 1]
                if (holder.callable || (holder.bodyDepth != null && depthAt[start + indentOf(line)] != holder.bodyDepth)) continue
                when {
                    lang == "go" && GO_EMBEDDED.matches(text) -> refsIn(start until start + text.length, "supertype")
                    lang == "go" -> GO_FIELD.find(text)?.takeIf { holder.kind == "struct" }
                        ?.let { refsIn(start + it.range.last + 1 until start + text.length, "property") }
                    style.typed -> TYPED_FIELD.find(text)?.groups?.get(1)?.takeIf { it.value !in NOT_TYPES }
                        ?.let { refsIn(start + it.range.first..start + it.range.last, "property") }
                    else -> COLON_PROPERTY.find(text)?.let { m ->
                        val rest = text.substring(m.range.last + 1)
                        val type = rest.split(Regex("""[=;{]| by """))[0].trimEnd().removeSuffix(",")
                        refsIn(start + m.range.last + 1 until start + m.range.last + 1 + type.length, "property")
                    }
                }
            }
        }

        /** One ref per name in the original text of [range]; the line is the name's unless given. */
        private fun refsIn(range: IntRange, kind: String, line: Int? = null) {
            if (range.isEmpty()) return
            IDENT.findAll(text.substring(range.first, range.last + 1)).forEach {
                refs.add(ParsedTypeRef(it.value, kind, line ?: lineOf(range.first + it.range.first)))
            }
        }

        private fun addChain(m: MatchResult, base: Int, kind: String) {
            val name = m.value.split('.', ':', '\\').last()
            refs.add(ParsedTypeRef(name, kind, lineOf(base + m.range.last)))
        }

        /** The parentheses right after a name (past type parameters), when they open before [limit]. */
        private fun parenGroup(from: Int, limit: Int): Pair<Int, Int>? {
            var j = from
            while (j < limit && t[j].isWhitespace()) j++
            if (j < limit && t[j] == '<') {
                var depth = 0
                while (j < limit) {
                    if (t[j] == '<') depth++ else if (t[j] == '>' && t[j - 1] != '-' && --depth == 0) break
                    j++
                }
                j++
                while (j < limit && t[j].isWhitespace()) j++
            }
            if (j >= limit || t[j] != '(') return null
            var depth = 0
            for (k in j until t.length) {
                if (t[k] == '(') depth++ else if (t[k] == ')' && --depth == 0) return j to k
            }
            return null
        }

        /** Ranges between the commas that stand outside any bracket, from [from] to before [to]. */
        private fun splitTopLevel(from: Int, to: Int): List<IntRange> {
            val parts = ArrayList<IntRange>()
            var depth = 0
            var start = from
            for (j in from until to) {
                when (t[j]) {
                    '(', '[', '{', '<' -> depth++
                    ')', ']', '}' -> depth--
                    '>' -> if (t[j - 1] != '-') depth--
                    ',' -> if (depth == 0) { parts.add(start until j); start = j + 1 }
                }
            }
            parts.add(start until to)
            return parts.filter { t.substring(it.first, it.last + 1).isNotBlank() }
        }

        /** The text from [from] to [to] with parenthesised and type-argument parts blanked. */
        private fun masked(from: Int, to: Int): String {
            val out = StringBuilder(t.substring(from, to))
            var paren = 0
            var angle = 0
            for (i in out.indices) {
                val c = t[from + i]
                val inside = paren > 0 || angle > 0
                when {
                    c == '(' -> paren++
                    c == ')' && paren > 0 -> paren--
                    c == '<' && (inside || IDENT.matches(t[from + i - 1].toString()) || t[from + i - 1].isDigit()) -> angle++
                    c == '>' && angle > 0 && t[from + i - 1] != '-' -> angle--
                }
                if ((inside || paren > 0 || angle > 0) && c != '\n') out[i] = ' '
            }
            return out.toString()
        }

        /** The first `:` that is not half of `::`. */
        private fun String.indexOfColon(): Int? =
            indices.firstOrNull { this[it] == ':' && getOrNull(it + 1) != ':' && getOrNull(it - 1) != ':' }

        private fun nextNonBlank(from: Int): Int {
            var j = from
            while (j < t.length && t[j].isWhitespace()) j++
            return j
        }

        private fun firstNonBlank(from: Int): Int {
            var j = from
            while (j < t.length && (t[j] == ' ' || t[j] == '\t')) j++
            return j
        }

        fun lineOf(offset: Int): Int {
            val i = lineStarts.binarySearch(offset)
            return if (i >= 0) i + 1 else -i - 1
        }

        private fun lineEnd(line: Int): Int = if (line < lineStarts.size) lineStarts[line] - 1 else t.length
        private fun lineText(line: Int): String = t.substring(lineStarts[line - 1], lineEnd(line))
        private fun indentOf(line: Int): Int = lineText(line).takeWhile { it == ' ' || it == '\t' }.length

        /** The text with comments and string literals blanked, lines and offsets kept. */
        private fun clean(): String {
            val out = StringBuilder(text.length)
            var i = 0
            fun blank(until: Int) {
                for (k in i until minOf(until, text.length)) out.append(if (text[k] == '\n') '\n' else ' ')
                i = minOf(until, text.length)
            }
            fun after(found: Int, length: Int) = if (found < 0) text.length else found + length
            while (i < text.length) {
                val c = text[i]
                when {
                    style.comments.any { it != "/*" && text.startsWith(it, i) } -> blank(after(text.indexOf('\n', i), 0))
                    "/*" in style.comments && text.startsWith("/*", i) -> blank(after(text.indexOf("*/", i + 2), 2))
                    text.startsWith("\"\"\"", i) || ('\'' in style.quotes && text.startsWith("'''", i)) ->
                        blank(after(text.indexOf(text.substring(i, i + 3), i + 3), 3))
                    c in style.quotes -> {
                        var j = i + 1
                        while (j < text.length && text[j] != c && (text[j] != '\n' || c == '`')) j += if (text[j] == '\\') 2 else 1
                        blank(if (j < text.length && text[j] == c) j + 1 else j)
                    }
                    c == '\'' && text.getOrNull(i + 2) == '\'' -> blank(i + 3)
                    c == '\'' && text.getOrNull(i + 1) == '\\' && text.indexOf('\'', i + 3) in i + 3..i + 9 ->
                        blank(text.indexOf('\'', i + 3) + 1)
                    else -> { out.append(c); i++ }
                }
            }
            return out.toString()
        }
    }
}
