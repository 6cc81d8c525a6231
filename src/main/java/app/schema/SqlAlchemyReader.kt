/*
 * Turns parsed Python modules into ModelTable records by recognising SQLAlchemy declarative
 * classes and standalone table calls. buildModelTables filters the modules through the detector
 * and builds a ReferenceResolver over them. It keeps the classes that descend from a declarative
 * base and reads each one's class-level settings with readTableInfo. It then settles each class's
 * table name and reads its columns with readColumns, which hands each attribute to
 * readColumnDefinition or readMappedColumn. Every framework-specific test, such as which call
 * counts as Column or ForeignKey, goes through the detector.
 */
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
    private val detector: ConstraintChecker = SqlAlchemyDetector(),
) : ModelTableBuilder {
    /**
     * Read once from the detector at construction and stamped on every ModelTable this reader
     * returns.
     */
    public val framework: String = detector.framework

    public override fun buildModelTables(modules: List<PyModule>): List<ModelTable> {
        val filteredModules = detector.filterNodes(modules)
        // The resolver only sees the filtered modules, so bindings, ancestors and base lookups
        // below never reach modules the detector dropped.
        val resolver = ReferenceResolver(filteredModules)
        val names = detector.collectNames(filteredModules)
        val declarativeBases = detector.extractEntries(resolver)
        val bindings = resolver.bindings.filter {
            // Declarative bases never become mapped classes themselves. A class is kept only when
            // anyBaseMatches accepts it under RootCheck, which is built with the declarative bases and
            // the collected names.
            it !in declarativeBases && resolver.anyBaseMatches(it, RootCheck(resolver, declarativeBases, this, names))
        }
        // Set form of the kept bindings for the ancestor membership tests inside the table-name
        // decision.
        val bindingSet = bindings.toSet()
        // Each class body is scanned once here, and the spec is reused for naming, abstract
        // filtering and the merge step.
        val specByBinding = bindings.associateWith { readTableInfo(it) }
        // Passed to readMappedColumn so that an annotation such as Mapped[Address], which names
        // another mapped class, is not read as a column.
        val mappedClassNames = bindings.mapTo(mutableSetOf()) { it.pyClass.name }
        // An explicit string __tablename__ wins, for example "users". A non-string, non-None value
        // uses the class name unchanged. Otherwise the detector's normalizeName is tried, then a
        // __tablename__ method. Only this last derived branch goes through the takeIf below.
        val tableNames = bindings.associateWith { binding ->
            val spec = specByBinding.getValue(binding)
            spec.tableName
                ?: binding.pyClass.name.takeIf { spec.isNameDerived }
                ?: (detector.normalizeName(binding.pyClass.name) ?: resolveTableName(resolver, binding))
                    ?.takeIf {
                        // A derived name only applies to a concrete class that either has no concrete
                        // mapped ancestor or declares a primary key column itself.
                        !spec.isAbstract && (
                            resolver.ancestors(binding)
                                .none { it in bindingSet && !specByBinding.getValue(it).isAbstract } ||
                                readColumns(listOf(binding), mappedClassNames).first.any { it.primaryKey }
                            )
                    }
        }
        // Abstract classes are dropped even when they set an explicit __tablename__.
        val tableBindings = bindings.filter { tableNames[it] != null && !specByBinding.getValue(it).isAbstract }
        val tableBindingSet = tableBindings.toSet()
        // A linked map keeps the output in binding order and stays mutable for the merge step
        // below.
        val tableByBinding = tableBindings.associateWithTo(linkedMapOf()) { binding ->
            val spec = specByBinding.getValue(binding)
            // Ancestors that are neither tables nor declarative bases contribute their columns. The
            // binding is read first, so its own attributes shadow same-named ones from these
            // ancestors.
            val mixinAncestors = resolver.ancestors(binding)
                .filter { it !in tableBindingSet && it !in declarativeBases }
            // The list is deduplicated by attribute name inside readColumns, so the first class
            // listed decides each attribute.
            val columns = readColumns(listOf(binding) + mixinAncestors, mappedClassNames)
            // Column-level foreign keys come first, then the ones from __table_args__ constraints.
            ModelTable(
                framework,
                tableNames.getValue(binding)!!,
                binding.pyClass.name,
                columns.first,
                columns.second + spec.references,
                binding.module.moduleName,
                binding.pyClass.startLine,
                binding.pyClass.endLine,
            )
        }
        // Concrete classes without a table have their columns merged into the first table-owning
        // ancestor in ancestor order. If there is none, their columns are dropped.
        bindings.filter { it !in tableBindingSet && !specByBinding.getValue(it).isAbstract }
            .forEach { binding ->
                // Fold the columns of a subclass without its own table into the nearest ancestor table.
                val root = resolver.ancestors(binding).firstOrNull { it in tableBindingSet } ?: return@forEach
                // getValue finds an entry because root was chosen from tableBindingSet, whose
                // members are all keys of tableByBinding.
                val current = tableByBinding.getValue(root)
                // Only the subclass's own body is read here, not its mixins.
                val columns = readColumns(listOf(binding), mappedClassNames)
                // distinctBy keeps the first column per name, so the table's existing column wins.
                // If the root has id and the subclass declares id and kind, the table keeps the
                // root's id and adds kind.
                tableByBinding[root] = current.copy(
                    columns = (current.columns + columns.first).distinctBy(ModelColumn::name),
                    references = current.references + columns.second,
                )
            }
        // Tables from standalone table calls in each filtered module come after all class-based
        // tables.
        return tableByBinding.values.toList() + filteredModules.flatMap(::readStandaloneTables)
    }

    /** Reads the table-level attributes of a mapped class. */
    private fun readTableInfo(binding: ApiBinding): TableSpec {
        val module = binding.module
        var nameValue: String? = null
        var nameDerived = false
        var abstractFlag = false
        val references = mutableListOf<ModelReference>()
        // Only assignments in the class body are examined. The last assignment to each dunder name
        // overwrites earlier ones.
        binding.pyClass.body.forEach { statement ->
            val assignment = PythonSyntaxHelper.parseAssignment(module.tree, statement) ?: return@forEach
            when (assignment.name) {
                "__tablename__" -> {
                    val value = assignment.value
                    nameValue = PythonSyntaxHelper.extractStringValue(module.tree, value)
                    // True when __tablename__ is assigned something other than a string or None,
                    // such as a function call. buildModelTables then uses the class name as is.
                    nameDerived = nameValue == null && value != null && value.type != "none"
                }
                "__abstract__" -> abstractFlag = PythonSyntaxHelper.parseBoolean(assignment.value) == true
                "__table_args__" -> assignment.value?.children
                    ?.filter { isForeignKeyConstraint(this, module, it) }
                    ?.forEach { node ->
                        val arguments = PythonSyntaxHelper.getPositionalArguments(node)
                        // The first argument is the list of local column names and the second is
                        // the list of targets. Both keep only the entries that yield a string.
                        val names = readStringArgs(module, arguments.getOrNull(0))
                        val targets = readStringArgs(module, arguments.getOrNull(1))
                        // The lists are paired by position, and zip drops any surplus. Names [a,
                        // b] with targets [t.x] give the single reference a -> t.x.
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
        // The class itself is checked before its ancestors in resolver order. The first one that
        // declares a __tablename__ function is the owner, and without one the result is null.
        val (owner, function) = (listOf(binding) + resolver.ancestors(binding))
            .firstNotNullOfOrNull { candidate ->
                findTableNameMethod(candidate)?.let { candidate to it }
            }
            ?: return null
        val returns = function.descendants()
            .filter(::isReturnStatement)
            .map(::unwrapReturnValue)
            .toList()
        // Lowercasing needs at least one return, and every return value must match the lower-name
        // pattern. A bare return unwraps to null and so fails the check. For a class Order this
        // gives "order"; any other body gives "Order".
        val lowerClassName = returns.isNotEmpty() && returns.all { value ->
            value != null && isLowerNameCall(owner.module, value)
        }
        return if (lowerClassName) binding.pyClass.name.lowercase() else binding.pyClass.name
    }

    /**
     * A decorated statement is unwrapped to its definition, so a decorated __tablename__ method is
     * still found.
     */
    private fun findTableNameMethod(binding: ApiBinding): SyntaxNode? = binding.pyClass.body
        .mapNotNull { statement ->
            if (statement.type == "decorated_definition") statement.childByField("definition") else statement
        }
        .filter { it.type == "function_definition" }
        .firstOrNull {
            it.childByField("name")?.let(binding.module::textOf) == "__tablename__"
        }

    /** Matches the source pattern `cls.__name__.lower()`. */
    private fun isLowerNameCall(module: PyModule, value: SyntaxNode): Boolean =
        if (value.type != "call" ||
            PythonSyntaxHelper.getCalleeName(module.tree, value) != "lower" ||
            PythonSyntaxHelper.getPositionalArguments(value).isNotEmpty()
        ) {
            // A receiver that is missing or is not an attribute also yields false through the
            // elvis below.
            false
        } else {
            // The receiver of .lower() must be an attribute node that getDottedName renders as
            // "__name__".
            value.childByField("function")?.childByField("object")?.let { target ->
                target.type == "attribute" &&
                    PythonSyntaxHelper.getDottedName(module.tree, target) == "__name__"
            } ?: false
        }

    /** Reads mapped columns and foreign keys declared on one or more SQLAlchemy classes. */
    private fun readColumns(
        bindings: List<ApiBinding>,
        mappedClassNames: Set<String>,
    ): Pair<List<ModelColumn>, List<ModelReference>> {
        // Keyed by column name, which can differ from the attribute name when Column("col", ...)
        // names it. Insertion order keeps declaration order.
        val columns = linkedMapOf<String, ModelColumn>()
        val references = mutableListOf<ModelReference>()
        // Attribute names are shared across all the given bindings, so an earlier class shadows
        // later ones.
        val seen = hashSetOf<String>()
        bindings.forEach { binding ->
            val module = binding.module
            binding.pyClass.body.forEach { statement ->
                val assignment = PythonSyntaxHelper.parseAssignment(module.tree, statement) ?: return@forEach
                // Dunder settings are left to readTableInfo. seen.add runs before parsing, so a
                // name is claimed even when its value turns out not to be a column, for example a
                // relationship() that hides a mixin column of the same name.
                if (assignment.name.startsWith("__") || !seen.add(assignment.name)) {
                    return@forEach
                }
                val value = assignment.value
                val annotation = assignment.type
                // Two forms count: a Column or mapped_column call, or a bare annotation with no
                // value. Any other value, such as relationship(), gives null and is skipped.
                val parsed = when {
                    value?.type == "call" &&
                        columnFunctions.any { fn ->
                            detector.isAllowedFor(module, value.childByField("function"), fn)
                        } -> readColumnDefinition(module, assignment.name, annotation, value)
                    value == null && annotation != null ->
                        readMappedColumn(module, assignment.name, annotation, mappedClassNames)
                    else -> null
                } ?: return@forEach
                // When two attributes produce the same column name, the first is kept and the
                // second's foreign keys are discarded with it.
                if (columns.putIfAbsent(parsed.first.name, parsed.first) == null) {
                    references += parsed.second
                }
            }
        }
        return columns.values.toList() to references
    }

    /** Reads a modern `Mapped[...]` annotation when no explicit column call is present. */
    private fun readMappedColumn(
        module: PyModule,
        name: String,
        annotation: SyntaxNode,
        mappedClassNames: Set<String>,
    ): Pair<ModelColumn, List<ModelReference>>? {
        // An annotation may arrive wrapped in a "type" node, so its first named child is inspected
        // instead.
        val type = annotation.firstNamedChild?.takeIf { annotation.type == "type" } ?: annotation
        // Only a generic whose identifier is Mapped qualifies. Mapped[int] passes, but list[int]
        // returns null.
        if (type.type != "generic_type" || type.namedChildren
                .firstOrNull { it.type == "identifier" }
                ?.let(module::textOf) != "Mapped"
        ) {
            return null
        }
        // unwrapAnnotation splits the annotation into its inner type node and a nullable flag.
        val (inside, nullable) = PythonSyntaxHelper.unwrapAnnotation(module.tree, annotation)
        // Inner types that are still generic, or that are string forward references, yield no
        // column.
        if (inside.type == "generic_type" || inside.type == "string") {
            return null
        }
        val typeName = PythonSyntaxHelper.getCallOrExpressionText(module.tree, inside)
        if (typeName in mappedClassNames) {
            return null
        }
        // Bare annotations never mark a primary key and carry no default or foreign keys.
        return ModelColumn(name, typeName, nullable, false) to emptyList()
    }

    /**
     * Called with a name and annotation for class attributes, and with both null for columns
     * inside standalone table calls.
     */
    private fun readColumnDefinition(
        module: PyModule,
        name: String?,
        annotation: SyntaxNode?,
        value: SyntaxNode,
    ): Pair<ModelColumn, List<ModelReference>>? {
        val tree = module.tree
        val positional = PythonSyntaxHelper.getPositionalArguments(value)
        val keywords = PythonSyntaxHelper.getKeywordArguments(tree, value)
        // For email = Column("email_addr", String) the name is "email_addr". Without a string
        // argument or name= keyword it falls back to the attribute name. A standalone call with
        // neither gets null and is skipped.
        val columnName = PythonSyntaxHelper.extractStringValue(tree, positional.firstOrNull())
            ?: PythonSyntaxHelper.extractStringValue(tree, keywords["name"])
            ?: name
            ?: return null
        // The type is the type_ keyword or else the first positional argument that is neither a
        // string nor a known option call. In Column("id", Integer, ForeignKey("a.id")) that is
        // Integer; a call such as String(50) also qualifies.
        val type = keywords["type_"] ?: positional.firstOrNull { arg ->
            when (arg.type) {
                "string" -> false
                "call" ->
                    columnOptionCalls.none { option ->
                        detector.isAllowedFor(module, arg.childByField("function"), option)
                    }
                else -> true
            }
        }
        val unwrapped = annotation?.let { PythonSyntaxHelper.unwrapAnnotation(tree, it) }
        // Anything other than a literal true, including a missing keyword, counts as not primary.
        val primaryKey = PythonSyntaxHelper.parseBoolean(keywords["primary_key"]) == true
        // An explicit nullable= wins. Otherwise a primary key is non-nullable, then the
        // annotation's flag applies, and with no annotation the default is true. So
        // mapped_column(primary_key=True) gives false, and Column(String) gives true.
        val nullable = PythonSyntaxHelper.parseBoolean(keywords["nullable"])
            ?: if (primaryKey) false else unwrapped?.second ?: true
        // If there is no explicit type, the annotation's inner type supplies the text. "?" is used
        // only when neither exists.
        val typeText = type?.let { PythonSyntaxHelper.getCallOrExpressionText(tree, it) }
            ?: unwrapped?.first.let { inside ->
                if (inside != null) PythonSyntaxHelper.getCallOrExpressionText(tree, inside) else "?"
            }
        // default is preferred over server_default and is kept as raw source text.
        val default = (keywords["default"] ?: keywords["server_default"])?.let(module::textOf)
        // Each positional ForeignKey call with a first argument becomes a reference from this
        // column. A ForeignKey with no positional argument is skipped.
        val references = positional
            .filter {
                it.type == "call" && detector.isAllowedFor(module, it.childByField("function"), "ForeignKey")
            }
            .mapNotNull { call ->
                PythonSyntaxHelper.getPositionalArguments(call)
                    .firstOrNull()
                    ?.let { ModelReference(columnName, readTarget(module, it), call.startLine) }
            }
        return ModelColumn(columnName, typeText, nullable, primaryKey, default) to references
    }

    /**
     * A string such as "users.id" goes to ModelTarget.parse. An attribute such as User.id becomes
     * a Class target named by its object, "User". Anything else keeps its raw text as Unknown.
     */
    private fun readTarget(module: PyModule, node: SyntaxNode): ModelTarget {
        return PythonSyntaxHelper.extractStringValue(module.tree, node)?.let { ModelTarget.parse(it) }
            ?: if (node.type == "attribute") {
                node.childByField("object")
                    ?.let { PythonSyntaxHelper.getDottedName(module.tree, it) }
                    ?.let { ModelTarget.Class(it) }
            } else {
                null
            }
            ?: ModelTarget.Unknown(module.textOf(node))
    }

    /**
     * Every descendant node of the module is scanned, not only top-level statements.
     */
    private fun readStandaloneTables(module: PyModule): List<ModelTable> =
        module.tree.root.descendants()
            .filter { isStandaloneTableCall(this, module, it) }
            .mapNotNull { buildModelTable(module, it) }
            .toList()

    /**
     * A null node gives an empty list. Non-string children of the list are dropped.
     */
    private fun readStringArgs(module: PyModule, node: SyntaxNode?): List<String> {
        return node?.namedChildren
            ?.mapNotNull { PythonSyntaxHelper.extractStringValue(module.tree, it) }
            ?: emptyList()
    }

    /** Builds a table from a standalone table call and the column calls among its arguments. */
    private fun buildModelTable(module: PyModule, statement: SyntaxNode): ModelTable? {
        val arguments = PythonSyntaxHelper.getPositionalArguments(statement)
        // Without a string first argument there is no table name, and the call is ignored.
        val tableName = PythonSyntaxHelper.extractStringValue(module.tree, arguments.firstOrNull())
            ?: return null
        val columns = arguments
            .filter {
                // Only Column calls are collected here; mapped_column is not matched.
                it.type == "call" && detector.isAllowedFor(module, it.childByField("function"), "Column")
            }
            .mapNotNull { readColumnDefinition(module, null, null, it) }
        // The class name is null because no Python class backs a standalone table.
        return ModelTable(
            framework,
            tableName,
            null,
            columns.map(Pair<ModelColumn, List<ModelReference>>::first),
            columns.flatMap(Pair<ModelColumn, List<ModelReference>>::second),
            module.moduleName,
            statement.startLine,
            statement.endLine,
        )
    }

    /**
     * Helpers in the companion object have no instance, so they take the reader explicitly to
     * reach its detector.
     */
    private companion object {
        /**
         * A base that resolves to a known binding counts only when that binding is a declarative base.
         * An unresolved base falls back to the detector's isAllowed check against the collected
         * names.
         */
        private fun isRootCheck(
            resolver: ReferenceResolver,
            declarativeBases: Set<ApiBinding>,
            sqlAlchemyReader: SqlAlchemyReader,
            names: Set<String>,
            module: PyModule,
            node: SyntaxNode,
        ): Boolean = resolver.resolveBinding(module, node)?.let { it in declarativeBases }
            ?: sqlAlchemyReader.detector.isAllowed(module, node, names)

        /**
         * Names checked through detector.isAllowedFor to decide whether an assignment value is a
         * column call.
         */
        private val columnFunctions = listOf("Column", "mapped_column")
        /**
         * Calls with these names are never taken as a column's type in readColumnDefinition.
         */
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
            module: PyModule,
            value: SyntaxNode,
        ) = value.type == "call" && sqlAlchemyReader.detector.isAllowedFor(
            module,
            value.childByField("function"),
            "ForeignKeyConstraint",
        )

        private fun isReturnStatement(node: SyntaxNode): Boolean = node.type == "return_statement"

        /**
         * Gives null for a bare return, which disqualifies the lowercase rule in resolveTableName.
         */
        private fun unwrapReturnValue(node: SyntaxNode): SyntaxNode? = node.firstNamedChild

        private fun isStandaloneTableCall(
            sqlAlchemyReader: SqlAlchemyReader,
            module: PyModule,
            statement: SyntaxNode,
        ) = statement.type == "call" && sqlAlchemyReader.detector.isTableCall(module, statement)
    }

    /**
     * Class-level settings read by readTableInfo. isNameDerived is set only when __tablename__ is
     * assigned a value that is neither a string nor None.
     */
    private class TableSpec(
        val tableName: String?,
        val isNameDerived: Boolean,
        val isAbstract: Boolean,
        val references: List<ModelReference>,
    )

    /**
     * Wraps the captured resolver, bases, reader and names as a (PyModule, SyntaxNode) -> Boolean
     * predicate so that anyBaseMatches can call it per base node.
     */
    private class RootCheck(
        private val resolver: ReferenceResolver,
        private val declarativeBases: Set<ApiBinding>,
        private val sqlAlchemyReader: SqlAlchemyReader,
        private val names: Set<String>,
    ) : (PyModule, SyntaxNode) -> Boolean {
        public override operator fun invoke(module: PyModule, node: SyntaxNode): Boolean =
            isRootCheck(resolver, declarativeBases, sqlAlchemyReader, names, module, node)
    }
}
