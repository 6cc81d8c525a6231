package app.schema

import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterYaml
import java.util.concurrent.ConcurrentHashMap

/**
 * The grammars [SyntaxParser] parses with, by language name, each loaded once: tree-sitter's for
 * "python", "go" and "yaml", and the HCL grammar for "terraform".
 */
object ParserRegistry {
    private val grammars = ConcurrentHashMap<String, (String) -> SyntaxNode>()

    /** Loads the grammar of each of [languages]; an unknown language fails. */
    fun register(languages: List<String>) {
        languages.forEach(::grammar)
    }

    /** The grammar of [language], loaded on first use. */
    fun grammar(language: String): (String) -> SyntaxNode =
        grammars.computeIfAbsent(language) {
            when (it) {
                "python" -> TreeSitterGrammar(TreeSitterPython())
                "go" -> TreeSitterGrammar(TreeSitterGo())
                "yaml" -> TreeSitterGrammar(TreeSitterYaml())
                "terraform" -> HclStandIn::parse
                else -> throw IllegalArgumentException("No grammar for language $it")
            }
        }
}
