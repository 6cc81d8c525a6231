package app.schema

class SqlMigrationFileFilter : NameFilter {
    // Matches versioned (V1_..., 001-...) or date-stamped .sql migration file names.
    private val sqlFilePattern =
        Regex("(^|/)(V?\\d+[-_].*|.*\\d{8}.*)\\.sql$", RegexOption.IGNORE_CASE)

    override fun accepts(name: String): Boolean = sqlFilePattern.containsMatchIn(name)

    /**
     * Lexical order, so V10 sorts before V2 unless versions are zero-padded.
     */
    override fun filterNames(names: List<String>): List<String> = names.sorted()
}
