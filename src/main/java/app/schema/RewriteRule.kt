package app.schema

import net.sf.jsqlparser.parser.CCJSqlParser

// Spec for one syntactic form: a pattern matched against the lowercased text, an optional span replacer that
// space-pads matched spans, and a parser transform applied through configure.
internal class RewriteRule(
    override val label: String,
    private val matchPattern: Regex,
    private val replacePattern: Regex? = null,
    private val transform: (CCJSqlParser) -> CCJSqlParser = { it },
) : SqlDialect {
    override fun configure(parser: CCJSqlParser): CCJSqlParser = transform(parser)

    // The pattern is tested against lowercased text, so it must be written in lowercase to match.
    override fun matches(text: String): Boolean = matchPattern.containsMatchIn(text.lowercase())

    override fun normalize(text: String): String {
        val re = replacePattern ?: return text
        // Padding with spaces of equal length keeps text length and character offsets unchanged.
        return re.replace(text) { " ".repeat(it.value.length) }
    }
}
