/*
 * Converts Django migration operation calls, found as direct children of a node, into operation
 * records. Each record has the callee name as its type, a lowercased target model name, a readable
 * description and the call's end byte as its order. `describeOperation` reads each argument by
 * keyword first and by position second, so both calling styles resolve the same way. Django's
 * constructor positions are used, for example `AddField(model_name, name, field)`.
 * `describeFields` summarises the field tuples of `CreateModel`. For model-level operations the
 * model is read from `name`; for all others it is read from `model_name`.
 */
package app.schema

import com.altatix.client.response.PythonMigrationOperation

/**
 * Parses Django migration operations from raw call nodes into
 * lightweight [PythonMigrationOperation] values.
 */
object MigrationOperationParser {

    /**
     * Operations that name their model in the `name` argument rather than in `model_name`.
     */
    private val modelOpNames = setOf(
        "CreateModel",
        "DeleteModel",
        "AlterModelTable",
        "AlterModelTableComment",
        "AlterUniqueTogether",
        "AlterIndexTogether",
        "AlterOrderWithRespectTo",
        "AlterModelOptions",
        "AlterModelManagers"
    )

    /**
     * These operations always report a null model name, even when a model argument was found.
     */
    private val noTargetOps = setOf(
        "RunPython",
        "RunSQL",
        "SeparateDatabaseAndState",
        "RenameModel"
    )

    /**
     * Only for these field types is the first positional argument read as the relation target.
     */
    private val relationFieldTypes = setOf(
        "ForeignKey",
        "OneToOneField",
        "ManyToManyField"
    )

    fun parseOperations(module: PyModule, node: SyntaxNode): List<PythonMigrationOperation> {
        // Children that are not calls, and calls whose callee name cannot be resolved, produce no
        // record.
        return node.children()
            .filter { it.type() == "call" }
            .mapNotNull { op ->
                val type = PythonSyntaxHelper.getCalleeName(module.tree, op) ?: return@mapNotNull null
                val (modelName, description) = describeOperation(module, op, type)
                PythonMigrationOperation(
                    type = type,
                    modelName = modelName,
                    description = description,
                    order = op.endByte()
                )
            }
    }

    private fun describeOperation(
        module: PyModule,
        operation: SyntaxNode,
        operationType: String
    ): Pair<String?, String> {
        val tree = module.tree
        val positionalArgs = PythonSyntaxHelper.getPositionalArguments(operation)
        val keywordArgs = PythonSyntaxHelper.getKeywordArguments(tree, operation)

        // Local helpers capture the parsed argument lists, so every lookup below reuses one parse.
        fun textArg(position: Int, keywordName: String): String? {
            return findArgumentText(keywordArgs, positionalArgs, tree, module, position, keywordName)
        }

        fun rawArg(position: Int, keywordName: String): SyntaxNode? {
            return findArgumentNode(keywordArgs, positionalArgs, position, keywordName)
        }

        // `CreateModel(name="UserProfile")` gives `userprofile`, and `AddField("Book", ...)` or
        // `AddField(model_name="Book", ...)` gives `book`. The `CreateModel` and `DeleteModel`
        // descriptions re-read `name` without lowercasing it.
        val model = textArg(0, "name".takeIf { operationType in modelOpNames } ?: "model_name")
            ?.lowercase()

        // The placeholder "?" appears in descriptions only; the returned model name stays null.
        val displayModelName = model ?: "?"
        val description = when (operationType) {
            "CreateModel" -> {
                val fieldsArg = rawArg(1, "fields")
                // Only tuple children of the `fields` list are summarised. A tuple that yields no
                // name is skipped, and when no tuple yields a summary the colon part is left out.
                val fieldSummaries = fieldsArg?.children()
                    ?.filter { it.type() == "tuple" }
                    ?.mapNotNull { describeFields(module, it) }
                    ?: emptyList()

                "Creates model ${textArg(0, "name")}" +
                    if (fieldSummaries.isEmpty()) "" else ": ${fieldSummaries.joinToString()}"
            }

            "DeleteModel" -> "Deletes model ${textArg(0, "name")}"
            "AlterUniqueTogether" -> "Changes which fields of $displayModelName are unique together"
            "AlterIndexTogether" -> "Changes which fields of $displayModelName are indexed together"
            "AddField" -> {
                val fieldName = textArg(1, "name")
                val fieldArg = rawArg(2, "field")
                val fieldSuffix = fieldArg?.let {
                    " (${PythonSyntaxHelper.getCallOrExpressionText(tree, it)})"
                } ?: ""
                "Adds field $displayModelName.$fieldName$fieldSuffix"
            }

            "AlterField" -> {
                val fieldName = textArg(1, "name")
                val fieldArg = rawArg(2, "field")
                val fieldSuffix = fieldArg?.let {
                    " to ${PythonSyntaxHelper.getCallOrExpressionText(tree, it)}"
                } ?: ""
                "Alters field $displayModelName.$fieldName$fieldSuffix"
            }

            "RemoveField" -> "Removes field $displayModelName.${textArg(1, "name")}"
            "RenameModel" -> "Renames model ${textArg(0, "old_name")} to ${textArg(1, "new_name")}"
            "RenameField" -> "Renames field $displayModelName.${textArg(1, "old_name")} to ${textArg(2, "new_name")}"
            "AddIndex" -> {
                val indexNode = rawArg(1, "index")
                // A name appears only when the index argument is a call with a string `name`
                // keyword. `models.Index(fields=[...], name="book_idx")` gives "Adds index
                // book_idx on book"; otherwise it gives "Adds index on book".
                val indexName = indexNode?.takeIf { it.type() == "call" }
                    ?.let {
                        PythonSyntaxHelper.extractStringValue(
                            tree,
                            PythonSyntaxHelper.getKeywordArguments(tree, it)["name"]
                        )
                    }
                val namePart = if (indexName != null) "$indexName " else ""
                "Adds index ${namePart}on $displayModelName"
            }

            "RemoveIndex" -> "Removes index ${textArg(1, "name")} from $displayModelName"
            "AddConstraint" -> "Adds a constraint to $displayModelName"
            "RemoveConstraint" -> "Removes constraint ${textArg(1, "name")} from $displayModelName"
            "AlterModelTable" -> "Moves model $displayModelName to table ${textArg(1, "table")}"
            "AlterModelOptions" -> "Changes the options of model $displayModelName"
            "AlterModelManagers" -> "Changes the managers of model $displayModelName"
            "RunPython" -> {
                // The `code` argument is shown as a dotted name when it resolves to one and
                // otherwise as its raw source text.
                val codeName = rawArg(0, "code")
                    ?.let { PythonSyntaxHelper.getDottedName(tree, it) ?: module.textOf(it) }
                val suffix = if (codeName != null) ": $codeName" else ""
                "Runs Python$suffix"
            }

            "RunSQL" -> "Runs SQL written in the migration"
            "SeparateDatabaseAndState" -> "Changes the database and Django's state separately"
            else -> operationType + (model?.let { " on $it" } ?: "")
        }

        return Pair(if (operationType in noTargetOps) null else model, description)
    }

    private fun describeFields(module: PyModule, field: SyntaxNode): String? {
        val tree = module.tree
        // Extra nodes are filtered out so that index 0 is the field name and index 1 is the field
        // expression.
        val parts = field.namedChildren().filter { !it.isExtra() }
        val fieldName = PythonSyntaxHelper.extractStringValue(tree, parts.getOrNull(0))
            ?: return null

        // A tuple with no second element, or one that is not a call, is summarised by its field
        // name alone.
        val fieldExpr = parts.getOrNull(1) ?: return fieldName
        if (fieldExpr.type() != "call") return fieldName

        val fieldType = PythonSyntaxHelper.getCalleeName(tree, fieldExpr) ?: return fieldName
        val relationArg = fieldExpr.let { expr ->
            val keywordArgs = PythonSyntaxHelper.getKeywordArguments(tree, expr)
            // A `to` keyword is used for any field type, but a positional target is accepted only
            // for relation types. The `takeIf` applies to the first positional argument, not to
            // the keyword lookup.
            keywordArgs["to"] ?: PythonSyntaxHelper.getPositionalArguments(expr).firstOrNull().takeIf {
                fieldType in relationFieldTypes
            }
        }
        // The target is shown as a string literal value first, then as a dotted name, then as raw
        // source text.
        val relation = relationArg?.let { relation ->
            PythonSyntaxHelper.extractStringValue(tree, relation)
                ?: PythonSyntaxHelper.getDottedName(tree, relation)
                ?: module.textOf(relation)
        }

        val relationSuffix = if (relation != null) " → $relation" else ""
        // A relation field whose target resolves gives e.g. `author (ForeignKey → app.Author)`,
        // and a field without a target gives `title (CharField)`.
        return "$fieldName ($fieldType$relationSuffix)"
    }

    private fun findArgumentText(
        keywordArgs: Map<String, SyntaxNode>,
        positionalArgs: List<SyntaxNode>,
        tree: SourceFile,
        module: PyModule,
        position: Int,
        keywordName: String
    ): String? {
        val targetNode = findArgumentNode(keywordArgs, positionalArgs, position, keywordName)
            ?: return null

        // Quoted arguments are shown by their string value, and any other expression by its raw
        // source text.
        return PythonSyntaxHelper.extractStringValue(tree, targetNode)
            ?: module.textOf(targetNode)
    }

    private fun findArgumentNode(
        keywordArgs: Map<String, SyntaxNode>,
        positionalArgs: List<SyntaxNode>,
        position: Int,
        keywordName: String
    ): SyntaxNode? {
        // When an argument is given both ways, the keyword wins over the positional slot.
        return keywordArgs[keywordName] ?: positionalArgs.getOrNull(position)
    }
}
