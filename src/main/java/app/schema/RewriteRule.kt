package app.schema

import net.sf.jsqlparser.parser.CCJSqlParser

// Spec for one syntactic form: a pattern matched against the lowercased text, an optional span replacer that
// space-pads matched spans, and a parser transform applied through configure.
internal class RewriteRule(
    override val label: String,
    private val matchesRegex: Regex,
    private val trailingTableOptionsPattern: Regex? = null,
    private val transform: (CCJSqlParser) -> CCJSqlParser = { it },
) : SqlDialect {
    override fun configure(parser: CCJSqlParser): CCJSqlParser = transform(parser)

    // The pattern is tested against lowercased text, so it must be written in lowercase to match.
    override fun matches(text: String): Boolean = matchesRegex.containsMatchIn(text.lowercase())

    override fun normalize(text: String): String {
        val re = trailingTableOptionsPattern ?: return text
        // Padding with spaces of equal length keeps text length and character offsets unchanged.
        return re.replace(text) { " ".repeat(it.value.length) }
    }
}
