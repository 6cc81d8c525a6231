package app.schema

import com.altatix.diagram.schema.python.model.ModelColumn
import com.altatix.diagram.schema.python.model.ModelReference
import com.altatix.diagram.schema.python.model.ModelTable
import com.altatix.diagram.schema.python.model.ModelTarget

// Builds ModelTables for SQLModel/SQLAlchemy projects. Walks Python class definitions (no SQL parse).
internal class SqlModelExtractor : ModelTableBuilder {
    val framework = "SQLModel"

    override fun buildModelTables(modules: List<PyModule>): List<ModelTable> {
        val index = ReferenceResolver(modules)
        val classBindings = index.bindings
        // Only classes whose bases resolve to sqlmodel.SQLModel count as models. Models without
        // table=True are not emitted but can still contribute inherited columns.
        val modelBindings = classBindings.filter { index.anyApiMatches(it, ::isSqlModelClass) }
        val modelClassNames = modelBindings.map { it.file.name }.toSet()
        val tableBindings =
            modelBindings.filter { b ->
                PythonSyntaxHelper.parseBoolean(b.file.keywords["table"]) == true
            }

        val result = mutableListOf<ModelTable>()

        for (binding in tableBindings) {
            val inherited =
                index.transitiveImports(binding).filter { it in modelBindings }
            // The class itself comes first, so its own declarations override same-named columns
            // from bases.
            val lineage = listOf(binding) + inherited

            val mergedColumns = linkedMapOf<String, ModelColumn>()
            val mergedReferences = mutableListOf<ModelReference>()
            var explicitTableName: String? = null

            for (source in lineage) {
                for (node in source.file.body) {
                    val assignment = PythonSyntaxHelper.parseAssignment(source.module.tree, node) ?: continue
                    // __tablename__ is read only from the class itself and never inherited from a
                    // base.
                    if (assignment.name == "__tablename__" && source === binding) {
                        explicitTableName = PythonSyntaxHelper.extractStringValue(source.module.tree, assignment.value)
                    }
                    // The first class in the lineage that declares a column wins.
                    if (assignment.name.startsWith("__") || assignment.name in mergedColumns) continue
                    val bound = assignment.toColumn(source.module, modelClassNames) ?: continue
                    mergedColumns[bound.first.name] = bound.first
                    mergedReferences.addAll(bound.second)
                }
            }

            result +=
                ModelTable(
                    framework = framework,
                    name = explicitTableName ?: binding.file.name.lowercase(),
                    model = binding.file.name,
                    columns = mergedColumns.values.toList(),
                    references = mergedReferences,
                    file = binding.module.moduleName,
                    line = binding.file.startLine,
                    endLine = binding.file.endLine,
                )
        }

        return result
    }

    private fun PythonSyntaxHelper.Assignment.toColumn(
        module: PyModule,
        modelClassNames: Set<String>,
    ): Pair<ModelColumn, List<ModelReference>>? {
        val ts = module.tree
        val annotation = type ?: return null
        val call = value?.takeIf { it.kind() == "call" }

        // `Relationship(...)` is a join declaration to another model, not a column.
        if (call != null && module.refersTo(call.field("function"), "sqlmodel", "Relationship")) {
            return null
        }

        // Optional wrappers are stripped first. ClassVar, other generic types and quoted forward
        // references are not treated as columns.
        val (unwrapped, optional) = PythonSyntaxHelper.unwrapAnnotation(ts, annotation)
        if (
            unwrapped.kind() == "generic_type" &&
            unwrapped.children().firstOrNull { it.kind() == "identifier" }
                ?.let { module.textOf(it) } == "ClassVar"
        ) {
            return null
        }
        if (unwrapped.kind() == "generic_type" || unwrapped.kind() == "string") return null

        val annotationText = PythonSyntaxHelper.getCallOrExpressionText(ts, unwrapped)
        // An annotation naming another model class is an object attribute, not a stored column.
        if (annotationText in modelClassNames) return null

        val fieldCall = call?.takeIf { module.refersTo(it.field("function"), "sqlmodel", "Field") }
        val fieldArgs =
            fieldCall?.let { PythonSyntaxHelper.getKeywordArguments(ts, it) } ?: emptyMap()
        val sa =
            fieldArgs["sa_column"]
                ?.takeIf { s ->
                    s.kind() == "call" && frameworkModules.any { module.refersTo(s.field("function"), it, "Column") }
                }
        val saArgs = sa?.let { PythonSyntaxHelper.getKeywordArguments(ts, it) } ?: emptyMap()

        // Keywords on Field take precedence over the same keywords on sa_column's Column call.
        val isPrimaryKey =
            PythonSyntaxHelper.parseBoolean(fieldArgs["primary_key"])
                ?: PythonSyntaxHelper.parseBoolean(saArgs["primary_key"])
                ?: false
        // Explicit nullable wins. Otherwise an Optional annotation implies nullable, but primary
        // keys are never inferred nullable.
        val isNullable =
            PythonSyntaxHelper.parseBoolean(fieldArgs["nullable"])
                ?: PythonSyntaxHelper.parseBoolean(saArgs["nullable"])
                ?: (optional && !isPrimaryKey)
        // Inside Field, only default= counts. A plain assignment uses the assigned expression
        // itself as the default.
        val defaultText =
            if (fieldCall != null) {
                fieldArgs["default"]?.let { module.textOf(it) }
            } else {
                value?.let { module.textOf(it) }
            }
        // foreign_key on Field wins. Otherwise the first positional ForeignKey call inside
        // sa_column supplies the target string.
        val foreignKeyTarget =
            PythonSyntaxHelper.extractStringValue(ts, fieldArgs["foreign_key"])
                ?: sa?.let { s ->
                    val fkCall =
                        PythonSyntaxHelper.getPositionalArguments(s)
                            ?.firstOrNull { a ->
                                a.kind() == "call" &&
                                    frameworkModules.any { module.refersTo(a.field("function"), it, "ForeignKey") }
                            }
                    fkCall?.let {
                        PythonSyntaxHelper.extractStringValue(
                            ts,
                            PythonSyntaxHelper.getPositionalArguments(it)?.firstOrNull(),
                        )
                    }
                }

        return ModelColumn(
            name,
            annotationText,
            isNullable,
            isPrimaryKey,
            defaultText,
        ) to
            listOfNotNull(foreignKeyTarget?.let { ModelReference(name, ModelTarget.parse(it), endLine) })
    }

    companion object {
        private val frameworkModules = listOf("sqlmodel", "sqlalchemy")

        private fun isSqlModelClass(
            module: PyModule,
            node: SyntaxNode,
        ) = module.refersTo(node, "sqlmodel", "SQLModel")
    }
}
