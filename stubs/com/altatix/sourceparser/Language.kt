// Stand-in for the maker's multi-language source parser (not served): the languages it knows.
package com.altatix.sourceparser

/** A language of source files, known by [id] and by the file name extensions it uses. */
enum class Language(val id: String, private val extensions: List<String>) {
    KOTLIN("kotlin", listOf("kt", "kts")),
    JAVA("java", listOf("java")),
    TYPESCRIPT("typescript", listOf("ts", "mts", "cts")),
    TSX("tsx", listOf("tsx")),
    JAVASCRIPT("javascript", listOf("js", "jsx", "mjs", "cjs")),
    PYTHON("python", listOf("py", "pyi")),
    GO("go", listOf("go")),
    CSHARP("csharp", listOf("cs")),
    SWIFT("swift", listOf("swift")),
    SCALA("scala", listOf("scala", "sc")),
    DART("dart", listOf("dart")),
    PHP("php", listOf("php")),
    RUBY("ruby", listOf("rb")),
    RUST("rust", listOf("rs")),
    CPP("cpp", listOf("cpp", "cc", "cxx", "hpp", "hh", "hxx", "h")),
    HTML("html", listOf("html", "htm")),
    XML("xml", listOf("xml")),
    MARKDOWN("markdown", listOf("md", "markdown"));

    companion object {
        /** The languages of markup rather than code. */
        val MARKUP: Set<Language> = setOf(HTML, XML, MARKDOWN)

        /**
         * The language of a file by its name's extension; a name without a known extension is
         * looked up by the `#!` line of its [text]. Null when neither tells.
         */
        fun detect(fileName: String, text: () -> String): Language? {
            val extension = fileName.substringAfterLast('.', "").lowercase()
            entries.firstOrNull { extension in it.extensions }?.let { return it }
            val shebang = text().lineSequence().firstOrNull()?.takeIf { it.startsWith("#!") } ?: return null
            return entries.firstOrNull { it.id in shebang } ?: JAVASCRIPT.takeIf { "node" in shebang }
        }
    }
}
