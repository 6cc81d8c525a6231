package app.schema

import kotlin.text.Regex

/**
 * Which declaration keywords start a class-like block, plus the heuristics used
 * to tell an `interface`/`enum`/`abstract`/`object`/`record`/`data`/`struct`
 * apart from a plain `class` from the keyword and the header text.
 */
object ClassKindDetector {
    /** Keywords that begin a class-like declaration. */
    val CLASS_KEYWORDS: Set<String> = setOf("class", "interface", "struct", "enum", "object", "record", "trait", "protocol")

    /** Words that name a relation between two classes. */
    val RELATION_WORDS: List<String> = listOf("extends", "implements", "has", "creates", "uses")

    /**
     * Pick the node kind from the declaration keyword and the words of the
     * header before any `(` or `{`; a header word (such as `dataclass` or `ABC`)
     * can override what the keyword alone says.
     */
    fun inferKind(kind: String, signature: String): String {
        val header = signature.substringBefore('(').substringBefore('{')
        val headerWords = WORD.findAll(header).map { it.value }.toSet()
        // The first matching rule wins. For example, an `enum` whose header says `abstract` stays
        // "enum".
        return when {
            // Interface checks run first, so an interface header that also says `abstract` is
            // "interface".
            kind == "interface" || kind == "trait" || kind == "protocol" || headerWords.contains("interface") || headerWords.contains("protocol") || headerWords.contains("trait") -> "interface"
            kind == "enum" || headerWords.contains("enum") -> "enum"
            headerWords.contains("abstract") || headerWords.contains("sealed") || headerWords.contains("ABC") || headerWords.contains("ABCMeta") -> "abstract"
            // With a plain `class` keyword, the word `object` makes an object only if the word
            // `class` is not also in the header.
            kind == "object" || (headerWords.contains("object") && !headerWords.contains("class")) -> "object"
            kind == "record" || headerWords.contains("record") -> "record"
            headerWords.contains("data") || headerWords.contains("dataclass") -> "data"
            kind == "struct" || headerWords.contains("struct") -> "struct"
            else -> "class"
        }
    }

    fun isInterface(kind: String): Boolean = kind == "interface"
    /**
     * Interfaces count as abstract too.
     */
    fun isAbstractKind(kind: String): Boolean = kind == "interface" || kind == "abstract"

    /** Interfaces and abstract classes lead the box list, as the tops of their hierarchies. */
    fun isLeadingKind(kind: String): Boolean = isAbstractKind(kind)

    /**
     * Words are runs of letters and underscores, so digits split them, and matching is
     * case-sensitive.
     */
    private val WORD = Regex("[A-Za-z_]+")
}
