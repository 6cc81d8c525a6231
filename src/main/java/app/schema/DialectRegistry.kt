/*
 * Groups five RewriteRule dialect rules, each with a keyword regex, and exposes them in a
 * fixed-order list. filterRules keeps every rule in the given list whose matches returns true, in
 * list order, and matchingLabels reports their labels, so one SQL string can match several
 * dialects or none.
 */
package app.schema

/**
 * All dialect rules.
 */
object DialectRegistry {

    private val postgres = RewriteRule(
        label = "PostgreSQL",
        matchesRegex = Regex("""\bserial\b|\bjsonb\b|::[a-z]|ilike|"public"\.""")
    )

    private val mysql = RewriteRule(
        label = "MySQL / MariaDB",
        matchesRegex = Regex("""auto_increment|engine\s*=|`[^`]+`|tinyint|on duplicate key""")
    )

    /**
     * The (?i) lookbehind and lookahead catch options only between a closing parenthesis and a
     * semicolon or end of input; the repeated group takes chains, so ") WITHOUT ROWID, STRICT;"
     * yields " WITHOUT ROWID, STRICT".
     */
    private val sqlite = RewriteRule(
        label = "SQLite",
        matchesRegex = Regex("""autoincrement|without rowid|pragma\s+|sqlite_sequence"""),
        // Remove trailing SQLite table options after the closing parenthesis
        trailingTableOptionsPattern = Regex(
            """(?i)(?<=\))(\s*,?\s*\b(without\s+rowid|strict)\b)+(?=\s*;|\s*$)"""
        )
    )

    /**
     * The transform lambda enables square-bracket quotation, which fits the [dbo]. names the regex
     * checks for.
     */
    private val sqlServer = RewriteRule(
        label = "SQL Server",
        matchesRegex = Regex("""\bidentity\b|nvarchar|\[dbo]\.|^go\s*$|top\s*\("""),
        transform = { it.withSquareBracketQuotation(true) }
    )

    private val oracle = RewriteRule(
        label = "Oracle",
        matchesRegex = Regex("""varchar2|number\s*\(|\bsequence\b|enable\s+constraint""")
    )

    /**
     * This order sets the order of filterRules and matchingLabels results when this list is passed
     * in.
     */
    val rules: List<SqlDialect> = listOf(postgres, mysql, sqlite, sqlServer, oracle)

    /**
     * Returns rules whose regex matches [sql].
     */
    fun filterRules(sql: String, rules: List<SqlDialect>): List<SqlDialect> =
        rules.filter { it.matches(sql) }

    /** Labels of rules whose regex matches [sql]. */
    fun matchingLabels(sql: String, rules: List<SqlDialect>): List<String> =
        filterRules(sql, rules).map { it.label }
}
