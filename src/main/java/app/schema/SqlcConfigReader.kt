/*
 * Turns sqlc-style configuration text, JSON or YAML, into SqlcConfigEntry records, one for each
 * item under an "sql" key. parseConfig chooses the parser by file extension: JSON goes through
 * Jackson's tree model, and everything else goes through a YAML syntax tree from SyntaxParser.
 * Both paths read engine, the schema and queries lists, and gen.go package and out. They default
 * engine to "sql" and drop items that have neither schema nor queries. A parse failure, or an
 * absent or non-list "sql", returns an empty list rather than throwing.
 */
package app.schema

import com.altatix.diagram.schema.go.SqlcConfigEntry
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

object SqlcConfigReader {
    private val jsonMapper = ObjectMapper()
    private val entryKeys = setOf("engine", "schema", "queries")
    private val scalarStyles =
        setOf("double_quote_scalar", "single_quote_scalar", "plain_scalar")

    fun parseConfig(fileName: String, content: String): List<SqlcConfigEntry> {
        // Whitespace-only content returns no entries before either parser runs.
        if (content.isBlank()) return emptyList()
        // The check ignores case, so "sqlc.JSON" takes the JSON path, while ".yaml", ".yml" or any
        // other name goes to YAML.
        return if (fileName.endsWith(".json", ignoreCase = true)) {
            parseJsonConfig(content)
        } else {
            parseYamlConfig(content)
        }
    }

    private fun parseJsonConfig(content: String): List<SqlcConfigEntry> {
        val root = runCatching { jsonMapper.readTree(content) }.getOrNull() ?: return emptyList()
        val sqlNode = root.get("sql") ?: return emptyList()
        // An object or scalar under "sql" counts as no entries.
        if (!sqlNode.isArray) return emptyList()
        return sqlNode.mapNotNull { item ->
            val engine = item.get("engine")?.asText()?.trim().orEmpty()
            val schema = readStringList(item.get("schema"))
            val queries = readStringList(item.get("queries"))
            // If gen or go is missing, go is null, so packageName and outputPath stay null; blank
            // values also become null through takeIf.
            val go = item.get("gen")?.get("go")
            val packageName = go?.get("package")?.asText()?.trim()?.takeIf { it.isNotEmpty() }
            val outputPath = go?.get("out")?.asText()?.trim()?.takeIf { it.isNotEmpty() }
            // Engine alone is not enough: {"engine":"postgresql"} is dropped.
            if (schema.isEmpty() && queries.isEmpty()) return@mapNotNull null
            SqlcConfigEntry(
                engine.ifEmpty { "sql" },
                schema,
                queries,
                packageName,
                outputPath,
            )
        }
    }

    private fun readStringList(node: JsonNode?): List<String> = when {
        node == null -> emptyList()
        // A single string becomes a one-element list, so " db/schema.sql " gives
        // ["db/schema.sql"], and a blank string gives an empty list.
        node.isTextual -> listOfNotNull(node.asText().trim().takeIf { it.isNotEmpty() })
        // Elements are trimmed and blanks skipped, but duplicates are kept, unlike the YAML path,
        // which calls distinct.
        node.isArray -> node.mapNotNull { item -> item.asText().trim().takeIf { it.isNotEmpty() } }
        else -> emptyList()
    }

    // Walks the parsed YAML syntax tree looking for the top-level "sql" list of entries.
    private fun parseYamlConfig(content: String): List<SqlcConfigEntry> {
        val file = runCatching { SyntaxParser.parse("yaml", content) }.getOrNull() ?: return emptyList()
        // Takes the first block_mapping_pair keyed "sql" among the descendants, whatever its
        // depth.
        val sqlPair = file.syntaxTree.descendants().firstOrNull { isBlockPairWithKey(it, file, "sql") }
            ?: return emptyList()

        // This also collects nested items below the sql pair. Ones without a block_mapping are
        // skipped on the next line, and mappings without any of entryKeys are skipped at the check
        // below.
        val sqlEntries = sqlPair.descendants().filter { isSequenceItem(it) }.toList()
        return sqlEntries.mapNotNull { entry ->
            val mapping = entry.descendants().firstOrNull { it.type == "block_mapping" } ?: return@mapNotNull null
            val pairs = mapping.namedChildren.filter { it.type == "block_mapping_pair" }
            if (pairs.none { readMappingKey(it, file) in entryKeys }) return@mapNotNull null

            val engine = findKeyed(pairs, file, "engine")
                ?.let { readMappingScalar(it, file) }
                .orEmpty()
            val schema = findKeyed(pairs, file, "schema")?.let { readStringSequence(it, file) }.orEmpty()
            val queries = findKeyed(pairs, file, "queries")?.let { readStringSequence(it, file) }.orEmpty()

            val gen = findKeyed(pairs, file, "gen")
            // "go" is searched among all descendants of the gen pair, not only its direct
            // children.
            val goPair = gen?.descendants()?.firstOrNull { isBlockPairWithKey(it, file, "go") }
            val goMapping = goPair?.descendants()?.firstOrNull { it.type == "block_mapping" }
            val goPairs = goMapping?.namedChildren?.filter { it.type == "block_mapping_pair" } ?: emptyList()
            val packageName = findKeyed(goPairs, file, "package")?.let { readMappingScalar(it, file) }
            val outputPath = findKeyed(goPairs, file, "out")?.let { readMappingScalar(it, file) }

            if (schema.isEmpty() && queries.isEmpty()) return@mapNotNull null
            SqlcConfigEntry(
                engine.ifEmpty { "sql" },
                schema,
                queries,
                packageName,
                outputPath,
            )
        }
    }

    private fun isBlockPairWithKey(node: SyntaxNode, file: SourceFile, key: String): Boolean =
        node.type == "block_mapping_pair" && readMappingKey(node, file) == key

    private fun findKeyed(pairs: List<SyntaxNode>, file: SourceFile, key: String): SyntaxNode? =
        pairs.firstOrNull { readMappingKey(it, file) == key }

    private fun readMappingKey(pair: SyntaxNode, file: SourceFile): String {
        // A missing key node or missing text gives "", which never equals a looked-up key.
        val keyNode = pair.child("key") ?: return ""
        return unquote(file.text(keyNode) ?: return "")
    }

    private fun readMappingScalar(pair: SyntaxNode, file: SourceFile): String? {
        val valueNode = pair.child("value") ?: return null
        val scalar = valueNode.descendants().firstOrNull { isScalarNode(it) } ?: return null
        // A value that is empty after unquoting becomes null, so `out: ""` leaves outputPath null.
        return unquote(file.text(scalar) ?: return null).takeIf { it.isNotEmpty() }
    }

    // Accepts either a block sequence of scalars or a single scalar / flow value.
    private fun readStringSequence(pair: SyntaxNode, file: SourceFile): List<String> {
        val valueNode = pair.child("value") ?: return emptyList()
        val children = valueNode.descendants().filter { isSequenceItemOrFlowNode(it) }.toList()
        // A block list like "- a.sql" takes the first branch. A flow list [a.sql, b.sql] or a
        // single scalar takes the else branch, which reads every scalar under the value.
        val result = if (children.any { isSequenceItem(it) }) {
            children.filter { isSequenceItem(it) }.mapNotNull { entry ->
                val scalar = entry.descendants().firstOrNull { isScalarNode(it) }
                scalar?.let { file.text(it) }?.let(::unquote)
            }
        } else {
            valueNode.descendants().filter { isScalarNode(it) }.map { readScalarText(file, it) }
        }
        // Drops blanks and duplicates while keeping first-seen order, so [a.sql, a.sql, ""] gives
        // [a.sql].
        return result.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * removeSurrounding strips a quote only when it is at both ends, so "\"'x.sql'\"" first loses
     * the double quotes and then the single ones, giving x.sql.
     */
    private fun unquote(text: String): String =
        text.trim().removeSurrounding("\"").removeSurrounding("'").trim()

    private fun isSequenceItem(node: SyntaxNode): Boolean = node.type == "block_sequence_item"
    private fun isSequenceItemOrFlowNode(node: SyntaxNode): Boolean =
        node.type == "block_sequence_item" || node.type == "flow_node"
    private fun isScalarNode(node: SyntaxNode): Boolean = node.type in scalarStyles
    private fun readScalarText(file: SourceFile, node: SyntaxNode): String = unquote(file.text(node))
}
