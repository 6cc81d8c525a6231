/*
 * Parses Python source text into a module model that records which local names stand for which
 * dotted paths. parse scans top-level import statements once to fill the alias map and the
 * wildcard list. It then collects module-level classes, plain or decorated, through
 * PyClass.parseClass. qualifiedName uses these bindings to give one best-guess path for an
 * identifier or attribute chain. candidateNames expands a name through every wildcard source, so
 * refersTo can match any of them.
 */
package app.schema

/**
 * One Python source file's bindings and module-level classes.
 */
class PyModule(
    val moduleName: String,
    val tree: SourceFile,
    val aliases: Map<String, String>,
    val wildcardImports: List<String>,
    val classes: List<PyClass>,
) {
    /** Module-level statements of [tree]. */
    val statements: List<SyntaxNode>
        get() = PythonSyntaxHelper.unwrapExpressionStatements(tree.root())

    /** Source text of [node] in this module's tree. */
    fun textOf(node: SyntaxNode): String = tree.textOf(node)

    /** Resolve the dotted path rendered by an identifier or attribute reference. */
    fun qualifiedName(node: SyntaxNode?): String? {
        node ?: return null
        return when (node.type) {
            "identifier" -> {
                val name = textOf(node)
                // The alias wins first; otherwise only the first wildcard source is used, so with
                // from models import * the name User becomes models.User; with no wildcards the
                // bare name is returned.
                aliases[name] ?: wildcardImports.firstOrNull()?.let { "$it.$name" } ?: name
            }
            "attribute" -> {
                // Chains resolve recursively from the innermost object: with import sqlalchemy as
                // db, db.Model becomes sqlalchemy.Model; an object that is neither identifier nor
                // attribute, such as a call, makes the whole result null.
                val base = qualifiedName(node.child("object")) ?: return null
                val attribute = node.child("attribute")?.let(::textOf) ?: return null
                "$base.$attribute"
            }
            else -> null
        }
    }

    /**
     * True when some possible qualified name of [node] ends with [name] and is
     * [moduleName] itself or lies inside it.
     */
    fun refersTo(node: SyntaxNode?, moduleName: String, name: String): Boolean =
        candidateNames(node).any { candidate ->
            candidate.substringAfterLast('.') == name &&
                (candidate.startsWith("$moduleName.") || candidate == moduleName)
        }

    private fun candidateNames(node: SyntaxNode?): List<String> {
        node ?: return emptyList()
        return when (node.type) {
            "identifier" -> {
                val name = textOf(node)
                // An alias gives a single candidate; otherwise there is one candidate per wildcard
                // source, and the bare name is used only when there are no wildcards.
                aliases[name]?.let(::listOf)
                    ?: wildcardImports.map { "$it.$name" }.ifEmpty { listOf(name) }
            }
            "attribute" -> {
                val attribute = node.child("attribute")?.let(::textOf) ?: return emptyList()
                // If the object yields no candidates, the empty list passes up, so refersTo
                // returns false.
                candidateNames(node.child("object")).map { "$it.$attribute" }
            }
            else -> emptyList()
        }
    }

    companion object Factory {
        fun parse(moduleName: String, text: String): PyModule? {
            // Any parser exception makes parse return null instead of a module.
            val tree = runCatching { SyntaxParser.parse("python", text) }.getOrNull() ?: return null
            val aliases = mutableMapOf<String, String>()
            val wildcards = mutableListOf<String>()

            // Only direct children of the root are scanned, so imports nested inside functions or
            // blocks are not recorded; a later import of the same name overwrites an earlier
            // alias.
            tree.root().children().forEach { statement ->
                when (statement.type) {
                    "import_statement" -> statement.childrenByField("name").forEach { entry ->
                        when (entry.type) {
                            "aliased_import" -> {
                                val name = entry.child("name")?.let(tree::textOf) ?: return@forEach
                                val alias = entry.child("alias")?.let(tree::textOf) ?: return@forEach
                                // import a.b as c maps c to a.b.
                                aliases[alias] = name
                            }
                            "dotted_name" -> tree.textOf(entry).let { name ->
                                val top = name.substringBefore('.')
                                // import os.path binds only os, mapped to itself.
                                aliases[top] = top
                            }
                        }
                    }
                    "import_from_statement" -> {
                        val source = statement.child("module_name")?.let(tree::textOf) ?: return@forEach
                        if (statement.namedChildren().any { it.type == "wildcard_import" }) {
                            wildcards += source
                        }
                        // Relative sources keep their dots: from . import x maps x to .x, while
                        // from pkg import x maps x to pkg.x.
                        val prefix = if (source.endsWith('.')) source else "$source."
                        statement.childrenByField("name").forEach { entry ->
                            when (entry.type) {
                                "dotted_name" -> tree.textOf(entry).let { name ->
                                    aliases[name] = prefix + name
                                }
                                "aliased_import" -> {
                                    val name = entry.child("name")?.let(tree::textOf) ?: return@forEach
                                    val alias = entry.child("alias")?.let(tree::textOf) ?: return@forEach
                                    aliases[alias] = prefix + name
                                }
                            }
                        }
                    }
                }
            }

            // Decorated definitions are unwrapped to their inner definition; non-class statements
            // and classes that parseClass rejects are skipped.
            val classes = PythonSyntaxHelper.unwrapExpressionStatements(tree.root()).mapNotNull { statement ->
                val definition = if (statement.type == "decorated_definition") {
                    statement.child("definition")
                } else {
                    statement
                }?.takeIf { it.type == "class_definition" } ?: return@mapNotNull null
                PyClass.parseClass(moduleName, tree, definition)
            }

            return PyModule(moduleName, tree, aliases, wildcards, classes)
        }
    }
}
