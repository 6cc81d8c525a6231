package app.schema

/** Small text heuristics for tidying member signatures and choosing UML visibility marks. */
internal object SignatureParser {

    private val modifierKeywords = setOf(
        "public", "private", "protected", "internal", "override", "open", "final", "abstract",
        "static", "suspend", "async", "inline", "operator", "infix", "tailrec", "external",
        "virtual", "sealed", "readonly", "export", "default", "synchronized", "native",
        "fun", "func", "def", "function", "fn", "pub", "get", "set", "new", "partial",
        "extern", "unsafe", "const", "constructor"
    )

    /**
     * Strip annotations, modifier keywords, receivers and return-type prefixes from a
     * declaration-like [signature] until the declaration itself appears.
     *
     * @param signature Source-like signature text, possibly including annotations or modifiers.
     * @param name Extracted member name used as a fallback and as a boundary before parameters.
     * @return The cleaned signature without a trailing `{`, `:` or `=`, defaulting to [name] when cleanup yields blank text.
     */
    fun cleanSignature(signature: String, name: String): String {
        var rest = signature.trim()
        // Each pass strips one leading annotation, modifier or receiver. The loop repeats until a
        // pass changes nothing, so "@Override public suspend fun foo()" takes several passes.
        while (true) {
            val before = rest
            // Annotations: @Name, @Name(args)
            rest = rest.replace(Regex("^@[\\w.]+(\\([^)]*\\))?\\s*"), "")
            // leading modifier keywords (public, override, suspend, ...)
            rest = rest.replace(Regex("^([A-Za-z_]+)\\s+")) { m ->
                if (m.groupValues[1] in modifierKeywords) "" else m.value
            }
            // Go-style receiver: (c *Ctx)
            if (rest.startsWith("(") && !rest.startsWith("($name")) {
                // This runs only when rest starts with '(', so close is never 0. With no ')' at
                // all it is -1 and the text stays as it is.
                val close = rest.indexOf(')')
                if (close > 0) rest = rest.substring(close + 1).trimStart()
            }
            if (rest == before) break
        }
        // return-type-first signatures "String toString()" -> "toString()"
        val nameStart = rest.indexOf("$name(")
        // Cut only when no '(' comes before the name, so text after a receiver is kept. Example:
        // "String toString()" becomes "toString()".
        if (nameStart > 0 && !rest.substring(0, nameStart).contains('(')) {
            rest = rest.substring(nameStart)
        }
        var result = rest
            .removeSuffix("{").removeSuffix(":").removeSuffix("=").trim()
        // Empty input, or input made only of modifiers, falls back to the name.
        if (result.isEmpty()) result = name
        return result
    }

    /**
     * Choose a UML-style visibility prefix from explicit declaration markers or language naming conventions.
     *
     * @param declaration Original declaration text used for explicit visibility keywords.
     * @param name Member name checked for `#`-prefixed private names and language-specific private or package-private naming.
     * @param language Lowercase language id; used for Python underscore and Go capitalization rules.
     * @return `-`, `~`, `#`, or `+` depending on private, protected, package-private, or public visibility.
     */
    fun visibilityPrefix(declaration: String, name: String, language: String): String {
        // Only words before the first '(' count, so keywords inside the parameter list are
        // ignored.
        val words = declaration.substringBefore('(').split(Regex("\\s+")).toSet()
        return when {
            "private" in words || name.startsWith("#") -> "-"
            "protected" in words -> "#"
            "internal" in words -> "~"
            // Double-underscore names such as __init__ stay public.
            language == "python" && name.startsWith("_")
                && !name.startsWith("__") -> "-"
            // An empty name gives null here, so it falls through to public.
            language == "go" && name.firstOrNull()?.isLowerCase() == true -> "~"
            else -> "+"
        }
    }
}
