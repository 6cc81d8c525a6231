package app.schema

import net.sf.jsqlparser.parser.CCJSqlParser

/**
 * Rule interface for SQL dialect-specific preprocessing.
 * Each rule identifies one dialect via a quick regex pre-check and may
 * transform sql so it can be parsed by JSqlParser.
 */
interface SqlDialect {
    /** Human-readable dialect name. */
    val label: String

    /**
     * Returns true if the sql likely uses this dialect's syntax.
     */
    fun matches(sql: String): Boolean

    /**
     * Configure a freshly-created parser with any feature flags
     * this dialect requires.
     */
    fun configure(parser: CCJSqlParser): CCJSqlParser = parser

    /**
     * Transform sql into a form the underlying parser can handle.
     * No-op by default.
     */
    fun normalize(sql: String): String = sql
}
