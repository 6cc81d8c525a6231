package app.schema

import app.schema.ReferenceResolver.ApiBinding
import com.altatix.diagram.schema.python.model.ModelColumn
import com.altatix.diagram.schema.python.model.ModelReference
import com.altatix.diagram.schema.python.model.ModelTable
import com.altatix.diagram.schema.python.model.ModelTarget

/**
 * Builds table models from one or more modules using SQLAlchemy-specific rules.
 */
public class SqlAlchemyReader(
    private val reader: ConstraintChecker = SqlAlchemyDetector(),
) : ModelTableBuilder {
    public val framework: String = reader.framework

    public override fun buildModelTables(modules: List<PyModule>): List<ModelTable> {
        val nodes = reader.filterNodes(modules)
        val resolver = ReferenceResolver(nodes)
        val names = reader.collectNames(nodes)
        val mixins = reader.extractEntries(resolver)
        val bindings = resolver.bindings.filter {
            // Mixin entries never become mapped classes themselves. A class is kept only when
            // anyApiMatches accepts it under RootCheck, which is built with the mixin set and the
            // collected names.
            it !in mixins && resolver.anyApiMatches(it, RootCheck(resolver, mixins, this, names))
        }
        val bindingSet = bindings.toSet()
        val specByRoot = bindings.associateWith { readTableInfo(it) }
        val ancestorNames = bindings.mapTo(mutableSetOf()) { it.file.name }
        val tableNames = bindings.associateWith { binding ->
            val spec = specByRoot.getValue(binding)
            // Precedence is an explicit string `__tablename__`, then the class name when
            // `__tablename__` is set to a non-string expression, then a normalized or
            // method-derived name. The takeIf gate applies only to that last branch.
            spec.tableName
                ?: binding.file.name.takeIf { spec.isNameDerived }
                ?: (reader.normalizeName(binding.file.name) ?: resolveTableName(resolver, binding))
                    ?.takeIf {
                        // A derived name only applies to a concrete class that either has no concrete
                        // mapped ancestor or declares a primary key column itself.
                        !spec.isAbstract && (
                            resolver.transitiveImports(binding)
                                .none { it in bindingSet && !specByRoot.getValue(it).isAbstract } ||
                                readColumns(listOf(binding), ancestorNames).first.any { it.primaryKey }
                            )
                    }
        }
        // Abstract classes never get a table, even when they declare an explicit `__tablename__`.
        val tableBindings = bindings.filter { tableNames[it] != null && !specByRoot.getValue(it).isAbstract }
        val tableBindingSet = tableBindings.toSet()
        // A linked map keeps tables in binding order. Later folding replaces entries in place, so
        // that order is preserved.
        val buildByRoot = tableBindings.associateWithTo(linkedMapOf()) { binding ->
            val spec = specByRoot.getValue(binding)
            // Ancestors that are neither tables nor mixin entries contribute their columns. The
            // binding is read first, so its own attributes shadow same-named ones from these
            // ancestors.
            val mixinImports = resolver.transitiveImports(binding)
                .filter { it !in tableBindingSet && it !in mixins }
            val columns = readColumns(listOf(binding) + mixinImports, ancestorNames)
            ModelTable(
                framework,
                tableNames.getValue(binding)!!,
                binding.file.name,
                columns.first,
                columns.second + spec.references,
                binding.module.moduleName,
                binding.file.startLine,
                binding.file.endLine,
            )
        }
        // Concrete classes without a table have their columns merged into the first table-owning
        // ancestor in transitiveImports order. If there is none, their columns are dropped.
        bindings.filter { it !in tableBindingSet && !specByRoot.getValue(it).isAbstract }
            .forEach { binding ->
                // Fold the columns of a subclass without its own table into the nearest ancestor table.
                val root = resolver.transitiveImports(binding).firstOrNull { it in tableBindingSet } ?: return@forEach
                val current = buildByRoot.getValue(root)
                val columns = readColumns(listOf(binding), ancestorNames)
                // distinctBy keeps the table's existing column when a name repeats. References are
                // appended without deduplication.
                buildByRoot[root] = current.copy(
                    columns = (current.columns + columns.first).distinctBy(ModelColumn::name),
                    references = current.references + columns.second,
                )
            }
        // Tables built from standalone table calls follow all class-based tables.
        return buildByRoot.values.toList() + nodes.flatMap(::readDeclarativeTables)
    }

    /** Reads the table-level attributes of a mapped class. */
    private fun readTableInfo(binding: ApiBinding): TableSpec {
        val reader = binding.module
        var nameValue: String? = null
        var nameDerived = false
        var abstractFlag = false
        val references = mutableListOf<ModelReference>()
        binding.file.body.forEach { statement ->
            val assignment = PythonSyntaxHelper.parseAssignment(reader.tree, statement) ?: return@forEach
            when (assignment.name) {
                "__tablename__" -> {
                    val value = assignment.value
                    nameValue = PythonSyntaxHelper.extractStringValue(reader.tree, value)
                    // `__tablename__ = None` yields neither a name nor a derived name. A later
                    // assignment overwrites an earlier one.
                    nameDerived = nameValue == null && value != null && value.type != "none"
                }
                "__abstract__" -> abstractFlag = PythonSyntaxHelper.parseBoolean(assignment.value) == true
                "__table_args__" -> assignment.value?.children
                    ?.filter { isForeignKeyConstraint(this, reader, it) }
                    ?.forEach { node ->
                        val arguments = PythonSyntaxHelper.getPositionalArguments(node)
                        val names = readStringArgs(reader, arguments.getOrNull(0))
                        val targets = readStringArgs(reader, arguments.getOrNull(1))
                        // zip stops at the shorter list, so two local columns with one string
                        // target yield one reference. Non-string items are dropped first, which
                        // can shift the pairing.
                        names.zip(targets).forEach { (name, target) ->
                            references += ModelReference(name, ModelTarget.parse(target), node.startLine)
                        }
                    }
            }
        }
        return TableSpec(nameValue, nameDerived, abstractFlag, references)
    }

    /** Resolves a table name synthesised by overriding `__tablename__`. */
    private fun resolveTableName(resolver: ReferenceResolver, binding: ApiBinding): String? {
        // The class's own `__tablename__` method wins over any inherited one.
        val (owner, function) = (listOf(binding) + resolver.transitiveImports(binding))
            .firstNotNullOfOrNull { candidate ->
                findTableNameMethod(candidate)?.let { candidate to it }
            }
            ?: return null
        val returns = function.descendants()
            .filter(::isReturnStatement)
            .map(::unwrapReturnValue)
            .toList()
        // The class name is lowercased only when every return matches `cls.__name__.lower()`. With
        // no return statements it stays as is, so UserAccount becomes "useraccount" only in the
        // all-match case.
        val lowerClassName = returns.isNotEmpty() && returns.all { value ->
            value != null && isLowerNameCall(owner.module, value)
        }
        return if (lowerClassName) binding.file.name.lowercase() else binding.file.name
    }

    /**
     * Decorated definitions are unwrapped so a decorated `__tablename__` method is still found.
     */
    private fun findTableNameMethod(binding: ApiBinding): SyntaxNode? = binding.file.body
        .mapNotNull { statement ->
            if (statement.type == "decorated_definition") statement.childByField("definition") else statement
        }
        .filter { it.type == "function_definition" }
        .firstOrNull {
            it.childByField("name")?.let(binding.module::textOf) == "__tablename__"
        }

    /** Matches the source pattern `cls.__name__.lower()`. */
    private fun isLowerNameCall(reader: PyModule, value: SyntaxNode): Boolean =
        if (value.type != "call" ||
            PythonSyntaxHelper.getCalleeName(reader.tree, value) != "lower" ||
            PythonSyntaxHelper.getPositionalArguments(value).isNotEmpty()
        ) {
            false
        } else {
            value.childByField("function")?.childByField("object")?.let { target ->
                target.type == "attribute" &&
                    PythonSyntaxHelper.getDottedName(reader.tree, target) == "__name__"
            } ?: false
        }

    /** Reads mapped columns and foreign keys declared on one or more SQLAlchemy classes. */
    private fun readColumns(
        bindings: List<ApiBinding>,
        ancestorNames: Set<String>,
    ): Pair<List<ModelColumn>, List<ModelReference>> {
        val columns = linkedMapOf<String, ModelColumn>()
        val references = mutableListOf<ModelReference>()
        val seen = hashSetOf<String>()
        bindings.forEach { binding ->
            val reader = binding.module
            binding.file.body.forEach { statement ->
                val assignment = PythonSyntaxHelper.parseAssignment(reader.tree, statement) ?: return@forEach
                // Dunder attributes are skipped. The first assignment of a name across the
                // bindings wins, and the name is marked seen even when it parses to no column, so
                // a subclass attribute still hides a mixin's column of the same name.
                if (assignment.name.startsWith("__") || !seen.add(assignment.name)) {
                    return@forEach
                }
                val value = assignment.value
                val annotation = assignment.type
                val parsed = when {
                    value?.type == "call" &&
                        columnFunctions.any { fn ->
                            this.reader.isAllowedFor(reader, value.childByField("function"), fn)
                        } -> readColumnDefinition(reader, assignment.name, annotation, value)
                    // An annotation without a value goes through the `Mapped[...]` path.
                    value == null && annotation != null ->
                        readMappedColumn(reader, assignment.name, annotation, ancestorNames)
                    else -> null
                } ?: return@forEach
                // Columns are keyed by resolved column name. A duplicate keeps the first column
                // and drops the duplicate's references.
                if (columns.putIfAbsent(parsed.first.name, parsed.first) == null) {
                    references += parsed.second
                }
            }
        }
        return columns.values.toList() to references
    }

    /** Reads a modern `Mapped[...]` annotation when no explicit column call is present. */
    private fun readMappedColumn(
        reader: PyModule,
        name: String,
        annotation: SyntaxNode,
        ancestorNames: Set<String>,
    ): Pair<ModelColumn, List<ModelReference>>? {
        val type = annotation.firstNamedChild?.takeIf { annotation.type == "type" } ?: annotation
        if (type.type != "generic_type" || type.namedChildren
                .firstOrNull { it.type == "identifier" }
                ?.let(reader::textOf) != "Mapped"
        ) {
            return null
        }
        val (inside, nullable) = PythonSyntaxHelper.unwrapAnnotation(reader.tree, annotation)
        // Nested generics and string annotations are not read as column types.
        if (inside.type == "generic_type" || inside.type == "string") {
            return null
        }
        val typeName = PythonSyntaxHelper.getCallOrExpressionText(reader.tree, inside)
        // An annotation naming a mapped class is not treated as a column.
        if (typeName in ancestorNames) {
            return null
        }
        return ModelColumn(name, typeName, nullable, false) to emptyList()
    }

    private fun readColumnDefinition(
        reader: PyModule,
        name: String?,
        annotation: SyntaxNode?,
        value: SyntaxNode,
    ): Pair<ModelColumn, List<ModelReference>>? {
        val tree = reader.tree
        val positional = PythonSyntaxHelper.getPositionalArguments(value)
        val keywords = PythonSyntaxHelper.getKeywordArguments(tree, value)
        // The column name comes from the first positional string, then `name=`, then the attribute
        // name. A standalone column with none of these is dropped.
        val columnName = PythonSyntaxHelper.extractStringValue(tree, positional.firstOrNull())
            ?: PythonSyntaxHelper.extractStringValue(tree, keywords["name"])
            ?: name
            ?: return null
        // `type_=` wins. Otherwise the first positional argument that is neither a string nor an
        // option call is used, so `Column("id", Integer, ForeignKey("a.id"))` gives Integer.
        val type = keywords["type_"] ?: positional.firstOrNull { arg ->
            when (arg.type) {
                "string" -> false
                "call" ->
                    columnOptionCalls.none { option ->
                        this.reader.isAllowedFor(reader, arg.childByField("function"), option)
                    }
                else -> true
            }
        }
        val unwrapped = annotation?.let { PythonSyntaxHelper.unwrapAnnotation(tree, it) }
        val primaryKey = PythonSyntaxHelper.parseBoolean(keywords["primary_key"]) == true
        // An explicit `nullable=` wins. Otherwise a primary key is non-null, then the annotation's
        // optionality applies, then the default is true.
        val nullable = PythonSyntaxHelper.parseBoolean(keywords["nullable"])
            ?: if (primaryKey) false else unwrapped?.second ?: true
        // "?" marks a column whose type comes from neither an argument nor an annotation.
        val typeText = type?.let { PythonSyntaxHelper.getCallOrExpressionText(tree, it) }
            ?: unwrapped?.first.let { inside ->
                if (inside != null) PythonSyntaxHelper.getCallOrExpressionText(tree, inside) else "?"
            }
        // `default` is preferred over `server_default`, and the raw source text is kept.
        val default = (keywords["default"] ?: keywords["server_default"])?.let(reader::textOf)
        val references = positional
            .filter {
                it.type == "call" && this.reader.isAllowedFor(reader, it.childByField("function"), "ForeignKey")
            }
            .mapNotNull { call ->
                PythonSyntaxHelper.getPositionalArguments(call)
                    .firstOrNull()
                    ?.let { ModelReference(columnName, readTarget(reader, it), call.startLine) }
            }
        return ModelColumn(columnName, typeText, nullable, primaryKey, default) to references
    }

    private fun readTarget(reader: PyModule, node: SyntaxNode): ModelTarget {
        // A string target is parsed. An attribute such as `User.id` targets the class named by its
        // object part. Anything else keeps its source text as Unknown.
        return PythonSyntaxHelper.extractStringValue(reader.tree, node)?.let { ModelTarget.parse(it) }
            ?: if (node.type == "attribute") {
                node.childByField("object")
                    ?.let { PythonSyntaxHelper.getDottedName(reader.tree, it) }
                    ?.let { ModelTarget.Class(it) }
            } else {
                null
            }
            ?: ModelTarget.Unknown(reader.textOf(node))
    }

    private fun readDeclarativeTables(reader: PyModule): List<ModelTable> =
        reader.tree.root.descendants()
            .filter { isDeclarativeCall(this, reader, it) }
            .mapNotNull { buildModelTable(reader, it) }
            .toList()

    private fun readStringArgs(reader: PyModule, node: SyntaxNode?): List<String> {
        return node?.namedChildren
            ?.mapNotNull { PythonSyntaxHelper.extractStringValue(reader.tree, it) }
            ?: emptyList()
    }

    /** Builds a table from a standalone table call and the column calls among its arguments. */
    private fun buildModelTable(reader: PyModule, statement: SyntaxNode): ModelTable? {
        val arguments = PythonSyntaxHelper.getPositionalArguments(statement)
        // Without a string first argument no table is produced.
        val tableName = PythonSyntaxHelper.extractStringValue(reader.tree, arguments.firstOrNull())
            ?: return null
        val columns = arguments
            .filter {
                // Only `Column` calls are read here, not `mapped_column`.
                it.type == "call" && this.reader.isAllowedFor(reader, it.childByField("function"), "Column")
            }
            .mapNotNull { readColumnDefinition(reader, null, null, it) }
        return ModelTable(
            framework,
            tableName,
            null,
            columns.map(Pair<ModelColumn, List<ModelReference>>::first),
            columns.flatMap(Pair<ModelColumn, List<ModelReference>>::second),
            reader.moduleName,
            statement.startLine,
            statement.endLine,
        )
    }

    private companion object {
        /**
         * A base that resolves to a known binding counts only when that binding is a mixin entry.
         * An unresolved base falls back to the detector's isAllowed check against the collected
         * names.
         */
        private fun isRootCheck(
            resolver: ReferenceResolver,
            bindings: Set<ApiBinding>,
            sqlAlchemyReader: SqlAlchemyReader,
            names: Set<String>,
            reader: PyModule,
            node: SyntaxNode,
        ): Boolean = resolver.resolveBinding(reader, node)?.let { it in bindings }
            ?: sqlAlchemyReader.reader.isAllowed(reader, node, names)

        private val columnFunctions = listOf("Column", "mapped_column")
        private val columnOptionCalls = listOf(
            "ForeignKey",
            "Sequence",
            "Identity",
            "Computed",
            "FetchedValue",
            "DefaultClause",
        )

        private fun isForeignKeyConstraint(
            sqlAlchemyReader: SqlAlchemyReader,
            reader: PyModule,
            value: SyntaxNode,
        ) = value.type == "call" && sqlAlchemyReader.reader.isAllowedFor(
            reader,
            value.childByField("function"),
            "ForeignKeyConstraint",
        )

        private fun isReturnStatement(node: SyntaxNode): Boolean = node.type == "return_statement"

        private fun unwrapReturnValue(node: SyntaxNode): SyntaxNode? = node.firstNamedChild

        private fun isDeclarativeCall(
            sqlAlchemyReader: SqlAlchemyReader,
            reader: PyModule,
            statement: SyntaxNode,
        ) = statement.type == "call" && sqlAlchemyReader.reader.isReadable(reader, statement)
    }

    private class TableSpec(
        val tableName: String?,
        val isNameDerived: Boolean,
        val isAbstract: Boolean,
        val references: List<ModelReference>,
    )

    private class RootCheck(
        private val resolver: ReferenceResolver,
        private val bindings: Set<ApiBinding>,
        private val sqlAlchemyReader: SqlAlchemyReader,
        private val names: Set<String>,
    ) : (PyModule, SyntaxNode) -> Boolean {
        public override operator fun invoke(reader: PyModule, node: SyntaxNode): Boolean =
            isRootCheck(resolver, bindings, sqlAlchemyReader, names, reader, node)
    }
}
