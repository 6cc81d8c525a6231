/*
 * Turns the Python syntax tree of an Alembic migration module into a list of
 * PythonMigrationOperation records, each with the op method name, its table and a readable
 * summary. extractOperations first walks the tree for `with op.batch_alter_table(...) as name:`
 * blocks and maps each alias to its table, then passes every call node through parseCallOperation.
 * That step keeps only calls on alembic.op or on a known alias, lines positional arguments up with
 * the op.* form and resolves the table. buildOperation then reads the remaining arguments per
 * method to write the summary.
 */
package app.schema

import com.altatix.client.response.PythonMigrationOperation

object AlembicOperationParser {

    // op.* calls that produce no operation of their own.
    private val IGNORED_CALLS = setOf(
        "batch_alter_table", "inline_literal", "get_bind", "get_context", "f"
    )

    // op.<method> → positional index of the table-name argument.
    private val ARG_INDEX_BY_OP = mapOf(
        "create_table" to 0,
        "drop_table" to 0,
        "rename_table" to 0,
        "add_column" to 0,
        "drop_column" to 0,
        "alter_column" to 0,
        "create_index" to 1,
        "create_foreign_key" to 1,
        "create_unique_constraint" to 1,
        "create_primary_key" to 1,
        "create_check_constraint" to 1,
        "drop_constraint" to 1,
    )

    // Keyword name of the table argument, used when it isn't given positionally.
    private val TABLE_ARG_KEY_BY_OP = ARG_INDEX_BY_OP.keys
        .associateWith { "table_name" }
        .plus("rename_table" to "old_table_name")
        .plus("create_foreign_key" to "source_table")

    /**
     * Keyword arguments of alter_column that appear in its summary, with the label printed before
     * each new value; keywords not listed here are left out of the summary.
     */
    private val COLUMN_ARG_LABELS = linkedMapOf(
        "nullable" to "nullable →",
        "type_" to "type →",
        "new_column_name" to "renamed to",
        "server_default" to "default →",
        "comment" to "comment →",
    )

    /**
     * Two passes over the same tree: aliases must all be collected before any call is parsed,
     * because a batch call is only recognised by finding its receiver name in batchTargets.
     */
    fun extractOperations(module: PyModule, root: SyntaxNode): List<PythonMigrationOperation> {
        val source = module.tree

        // Targets bound by `with op.batch_alter_table("…") as <name>:`.
        val batchTargets = HashMap<String, String?>()
        // batchTargets is keyed by alias name alone, so a later block that reuses an alias
        // replaces the earlier entry for every call in the module.
        for (asPattern in root.descendants().filter { it.isAsPattern() }) {
            val call = asPattern.children().firstOrNull(::isCall) ?: continue
            // Only batch_alter_table calls whose receiver resolves to alembic.op are registered;
            // other context managers are skipped.
            if (PythonSyntaxHelper.getCalleeName(source, call) != "batch_alter_table") continue
            val callee = call.child("function") ?: continue
            if (!isAlembicOpCall(module, callee.child("object"))) continue
            val alias = asPattern.child("alias") ?: continue
            val targetName = alias.descendants()
                .firstOrNull { it.kind() == "identifier" }
                ?.let(module::textOf)
                ?: continue
            // The batch table is the call's first positional argument.
            val tableArg = PythonSyntaxHelper.getPositionalArguments(call).firstOrNull()
            // The stored value may be null when the first argument has no string value, yet the
            // alias is still recorded, and parseCallOperation tests it with containsKey.
            batchTargets[targetName] = PythonSyntaxHelper.extractStringValue(source, tableArg)
        }
        // Every call node is tried, including nested ones such as Column(...) inside create_table;
        // those return null in parseCallOperation because their callee is not an attribute on op
        // or on an alias.
        return root.descendants()
            .filter(::isCall)
            .mapNotNull { parseCallOperation(module, batchTargets, it) }
            .toList()
    }

    // Whether the node resolves to the `alembic.op` module.
    private fun isAlembicOpCall(module: PyModule, node: SyntaxNode?): Boolean =
        node != null && module.qualifiedName(node) == "alembic.op"

    // op.f("…") wraps a name; use the wrapped argument instead of the call.
    private fun unwrapFunctionWrapper(module: PyModule, node: SyntaxNode): SyntaxNode {
        // Anything that is not exactly op.f(x) is returned unchanged, so callers can pass any
        // argument through here.
        if (node.kind() != "call") return node
        if (PythonSyntaxHelper.getCalleeName(module.tree, node) != "f") return node
        val callee = node.child("function") ?: return node
        if (!isAlembicOpCall(module, callee.child("object"))) return node
        // An op.f() call with no positional argument falls back to the call node itself.
        return PythonSyntaxHelper.getPositionalArguments(node).firstOrNull() ?: node
    }

    // Describes a Column(…) call: its name, type and ForeignKey target.
    private fun describeCall(module: PyModule, call: SyntaxNode): String {
        val source = module.tree
        val args = PythonSyntaxHelper.getPositionalArguments(call)
        // A Column whose first argument has no string value is shown as "?".
        val name = PythonSyntaxHelper.extractStringValue(source, args.firstOrNull()) ?: "?"
        // The Column's type (`Column("id", Integer, …)`), then a FK target.
        val type = args.drop(1).firstOrNull {
            // The type is the first argument after the name that is neither a string nor a
            // ForeignKey call; e.g. Column("id", Integer, ForeignKey("users.id")) picks Integer.
            it.kind() != "string" && PythonSyntaxHelper.getCalleeName(source, it) != "ForeignKey"
        }?.let { node -> PythonSyntaxHelper.getCallOrExpressionText(source, node) }
        // The ForeignKey search covers all arguments, the name slot included, and uses its
        // target's string value, else its source text.
        val fkTarget = args.firstOrNull {
            it.kind() == "call" && PythonSyntaxHelper.getCalleeName(source, it) == "ForeignKey"
        }?.let { fk ->
            PythonSyntaxHelper.getPositionalArguments(fk).firstOrNull()?.let { target ->
                PythonSyntaxHelper.extractStringValue(
                    source,
                    target
                ) ?: module.textOf(target)
            }
        }
        val detail = listOfNotNull(type, fkTarget?.let { "→ $it" }).joinToString(" ")
        // Traced: the example above gives detail "Integer → users.id" and returns "id (Integer →
        // users.id)"; a Column with neither part returns just the name.
        return if (detail.isEmpty()) name else "$name ($detail)"
    }

    // An argument by position, else by keyword; its string value, else its source text.
    private fun resolveArgument(
        args: List<SyntaxNode?>,
        kwargs: Map<String, SyntaxNode>,
        source: SourceFile,
        module: PyModule,
        argIndex: Int,
        kwargName: String?,
    ): String? {
        // Position wins over keyword; with neither present the result is null, which the summaries
        // print as "null".
        val argument = args.getOrNull(argIndex) ?: kwargName?.let(kwargs::get) ?: return null
        val unwrapped = unwrapFunctionWrapper(module, argument)
        // The string value is read from the unwrapped node, but the fallback text comes from the
        // original argument, so a non-string inside op.f keeps the whole op.f(...) text.
        return PythonSyntaxHelper.extractStringValue(source, unwrapped) ?: module.textOf(argument)
    }

    /**
     * Reads a list-like argument by position, else by keyword, and keeps only the children that
     * give a string value; a missing argument yields an empty list, printed as "()".
     */
    private fun resolveStringList(
        args: List<SyntaxNode?>,
        kwargs: Map<String, SyntaxNode>,
        source: SourceFile,
        argIndex: Int,
        kwargName: String?,
    ): List<String> {
        val argument = args.getOrNull(argIndex) ?: kwargName?.let(kwargs::get) ?: return emptyList()
        return argument.children().mapNotNull { PythonSyntaxHelper.extractStringValue(source, it) }
    }

    private fun parseCallOperation(
        module: PyModule,
        batchTargets: HashMap<String, String?>,
        call: SyntaxNode
    ): PythonMigrationOperation? {
        val source = module.tree
        // Only method calls of the form obj.method(...) are considered; bare function calls yield
        // no operation.
        val callee = call.child("function")?.takeIf { it.kind() == "attribute" } ?: return null
        val methodName = callee.child("attribute")?.let(module::textOf) ?: return null
        // The ignore list is checked before the receiver, so it also applies to calls made on a
        // batch alias.
        if (methodName in IGNORED_CALLS) return null

        val calleeObject = callee.child("object")
        val isOpCall = isAlembicOpCall(module, calleeObject)
        // A receiver that is alembic.op is never treated as an alias, and the alias must be a
        // plain identifier, not a dotted expression.
        val isBatchTarget = !isOpCall && calleeObject?.isIdentifier() == true &&
            batchTargets.containsKey(module.textOf(calleeObject))

        // Only calls on alembic.op or on a known batch_alter_table target count.
        if (!isOpCall && !isBatchTarget) return null

        val positionalArgs = PythonSyntaxHelper.getPositionalArguments(call)
        // Methods missing from ARG_INDEX_BY_OP, such as drop_index, bulk_insert and execute, get
        // no placeholder and no positional table lookup.
        val argIndex = ARG_INDEX_BY_OP[methodName]

        // Batch targets omit the table argument; insert a null placeholder at its index so
        // positions match the op.* form.
        val effectiveArgs: List<SyntaxNode?> = when {
            // Example: batch_op.create_index("ix", ["a"]) has index 1, so [ix, [a]] becomes [ix,
            // null, [a]], matching op.create_index("ix", "t", ["a"]); batch_op.add_column(col)
            // becomes [null, col].
            isBatchTarget && argIndex != null ->
                positionalArgs.take(argIndex) + listOf(null) + positionalArgs.drop(argIndex)
            isBatchTarget ->
                positionalArgs
            else ->
                positionalArgs
        }

        // Table: the batch target's, else the positional table argument, else its keyword.
        val resolvedTableName: String? = if (isBatchTarget) {
            // calleeObject is non-null here because isBatchTarget already required it to be an
            // identifier.
            batchTargets[module.textOf(calleeObject!!)]
        } else if (argIndex != null) {
            val positionalTableArg = effectiveArgs.getOrNull(argIndex)
            // The keyword is only used when the positional slot is absent; rename_table and
            // create_foreign_key use their own keyword names from TABLE_ARG_KEY_BY_OP.
            val kwargTableArg = TABLE_ARG_KEY_BY_OP[methodName]
                ?.let { PythonSyntaxHelper.getKeywordArguments(source, call)[it] }
            PythonSyntaxHelper.extractStringValue(source, positionalTableArg ?: kwargTableArg)
        } else {
            null
        }
        return buildOperation(module, call, methodName, resolvedTableName, effectiveArgs)
    }

    private fun isCall(node: SyntaxNode): Boolean = node.kind() == "call"

    private fun SyntaxNode.isAsPattern(): Boolean = kind() == "as_pattern"

    private fun SyntaxNode.isIdentifier(): Boolean = kind() == "identifier"

    private fun buildOperation(
        module: PyModule,
        call: SyntaxNode,
        methodName: String,
        tableName: String?,
        effectiveArgs: List<SyntaxNode?>
    ): PythonMigrationOperation {
        val keywordArgs = PythonSyntaxHelper.getKeywordArguments(module.tree, call)
        // The summary prints "?" for an unknown table, while the else branch and the recorded
        // table keep the raw null.
        val table = tableName ?: "?"
        val summary = when (methodName) {
            "create_table" -> {
                // drop(1) skips the table slot; only direct Column(...) calls are described, so
                // constraint calls among the arguments are left out.
                val columns = effectiveArgs.drop(1).filterNotNull().filter {
                    it.kind() == "call" &&
                        PythonSyntaxHelper.getCalleeName(module.tree, it) == "Column"
                }
                val described = columns.map { describeCall(module, it) }
                "Creates table $table" + if (described.isEmpty()) "" else ": ${described.joinToString()}"
            }
            "alter_column" -> {
                // Each listed keyword shows its string value, else its expression text; e.g.
                // nullable=False gives "nullable → " followed by that text.
                val changes = keywordArgs.filterKeys { it in COLUMN_ARG_LABELS }
                    .map { (name, value) ->
                        val newValue = PythonSyntaxHelper.extractStringValue(module.tree, value)
                            ?: PythonSyntaxHelper.getCallOrExpressionText(module.tree, value)
                        "${COLUMN_ARG_LABELS.getValue(name)} $newValue"
                    }
                // Index 1 is the column slot after the table, which for batch calls is the null
                // placeholder's neighbour.
                val column = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    1,
                    "column_name"
                )
                "Alters column $table.$column" + if (changes.isEmpty()) "" else ": ${changes.joinToString()}"
            }
            "drop_table" -> "Drops table $table"
            "rename_table" -> {
                val newName = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    1,
                    "new_table_name"
                )
                "Renames table $table to $newName"
            }
            "add_column" -> {
                // Only a call node in slot 1 is described; a column given by keyword or as a
                // variable gives the generic wording.
                val column = effectiveArgs.getOrNull(1)?.takeIf(::isCall)
                if (column != null) "Adds column $table.${describeCall(module, column)}" else "Adds a column to $table"
            }
            "drop_column" -> {
                val column = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    1,
                    "column_name"
                )
                "Drops column $table.$column"
            }
            "create_index" -> {
                val indexName = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    0,
                    "index_name"
                )
                // Argument order follows op.create_index: name 0, table 1, columns 2.
                val columns = resolveStringList(effectiveArgs, keywordArgs, module.tree, 2, "columns")
                // Comparing with true makes a missing or unparseable unique flag count as a plain
                // index.
                val unique = PythonSyntaxHelper.parseBoolean(keywordArgs["unique"]) == true
                val kind = if (unique) "unique index" else "index"
                "Creates $kind $indexName on $table (${columns.joinToString()})"
            }
            "drop_index" -> {
                val indexName = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    0,
                    "index_name"
                )
                // drop_index has no positional table slot, so its table comes only from the
                // table_name keyword, and the batch table is not shown here.
                val onTable = PythonSyntaxHelper.extractStringValue(
                    module.tree,
                    keywordArgs["table_name"]
                )
                "Drops index $indexName" + (if (onTable != null) " on $onTable" else "")
            }
            "create_primary_key" -> {
                val constraintName = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    0,
                    "constraint_name"
                )
                val columns =
                    resolveStringList(effectiveArgs, keywordArgs, module.tree, 2, "columns")
                "Adds primary key $constraintName on $table (${columns.joinToString()})"
            }
            "create_foreign_key" -> {
                val constraintName = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    0,
                    "constraint_name"
                )
                // Positions follow op.create_foreign_key: name 0, source table 1, referent table
                // 2, local columns 3, remote columns 4.
                val localCols =
                    resolveStringList(effectiveArgs, keywordArgs, module.tree, 3, "local_cols")
                val refTable = resolveArgument(effectiveArgs, keywordArgs, module.tree, module, 2, "referent_table")
                val remoteCols = resolveStringList(effectiveArgs, keywordArgs, module.tree, 4, "remote_cols")
                "Adds foreign key $constraintName: $table (${localCols.joinToString()}) → $refTable (${remoteCols.joinToString()})"
            }
            "create_unique_constraint" -> {
                val constraintName = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    0,
                    "constraint_name"
                )
                val columns =
                    resolveStringList(effectiveArgs, keywordArgs, module.tree, 2, "columns")
                "Adds unique constraint $constraintName on $table (${columns.joinToString()})"
            }
            "create_check_constraint" -> {
                val constraintName = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    0,
                    "constraint_name"
                )
                "Adds check constraint $constraintName on $table"
            }
            "drop_constraint" -> {
                val constraintName = resolveArgument(
                    effectiveArgs,
                    keywordArgs,
                    module.tree,
                    module,
                    0,
                    "constraint_name"
                )
                // A string type_ such as "foreignkey" gives "Drops foreignkey constraint …";
                // without it the type word is omitted.
                val constraintType = PythonSyntaxHelper.extractStringValue(
                    module.tree,
                    keywordArgs["type_"]
                )
                val typeSuffix = if (constraintType != null) "$constraintType " else ""
                "Drops ${typeSuffix}constraint $constraintName on $table"
            }
            "bulk_insert" -> {
                // The target table is the first argument; fall back to its source text, then the table.
                val target = effectiveArgs.getOrNull(0)
                // bulk_insert has no table index, so slot 0 is its first positional argument; for
                // a batch call with no argument, or a non-batch call with none, the fallback is
                // the batch table or "?".
                val insertedInto = target?.let {
                    PythonSyntaxHelper.getDottedName(module.tree, it) ?: module.textOf(it)
                } ?: table
                "Inserts rows into $insertedInto"
            }
            "execute" -> "Runs SQL written in the migration"
            else -> "Calls op.$methodName" + (if (tableName != null) " on $tableName" else "")
        }
        // bulk_insert records no table.
        val recordedTable = if (methodName == "bulk_insert") null else tableName
        // The call's span is kept with each record so it can be traced back to the call in the
        // source.
        return PythonMigrationOperation(methodName, recordedTable, summary, call.span())
    }
}
