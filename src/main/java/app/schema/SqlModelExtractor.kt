/*
 * Produces one ModelTable for each SQLModel class whose class keywords set table to true, by
 * reading Python class bodies instead of parsing SQL. buildModelTables gathers every binding with
 * a base matching isSqlModelClass. For each table class it walks that class and then its model
 * ancestors, turning annotated assignments into columns through toColumn. toColumn filters out
 * relationship, ClassVar, generic, quoted and model-typed fields. It reads its flags from
 * Field(...) keywords, falling back to an sa_column Column(...) call.
 */
package app.schema

import com.altatix.diagram.schema.python.model.ModelColumn
import com.altatix.diagram.schema.python.model.ModelReference
import com.altatix.diagram.schema.python.model.ModelTable
import com.altatix.diagram.schema.python.model.ModelTarget

// Builds ModelTables for SQLModel/SQLAlchemy projects. Walks Python class definitions (no SQL parse).
internal class SqlModelExtractor : ModelTableBuilder {
    val framework = "SQLModel"

    override fun buildModelTables(modules: List<PyModule>): List<ModelTable> {
        val resolver = ReferenceResolver(modules)
        // Non-table models stay in this list so that their fields can be inherited by table
        // classes further down.
        val modelBindings = resolver.bindings.filter { resolver.anyBaseMatches(it, ::isSqlModelClass) }
        // Consulted by toColumn to skip fields whose annotation names another model class.
        val modelClassNames = modelBindings.map { it.pyClass.name }.toSet()
        // A missing or non-boolean table keyword parses to null, so `== true` leaves such classes
        // out.
        val tableBindings =
            modelBindings.filter { b ->
                PythonSyntaxHelper.parseBoolean(b.pyClass.keywords["table"]) == true
            }

        val result = mutableListOf<ModelTable>()

        for (binding in tableBindings) {
            // Ancestors that are not SQLModel subclasses contribute no columns.
            val inherited =
                resolver.ancestors(binding).filter { it in modelBindings }
            val lineage = listOf(binding) + inherited

            val mergedColumns = linkedMapOf<String, ModelColumn>()
            val mergedReferences = mutableListOf<ModelReference>()
            // Only the table class's own __tablename__ counts; the identity check below ignores
            // one declared on a parent.
            var explicitTableName: String? = null

            for (source in lineage) {
                for (node in source.pyClass.body) {
                    val assignment = PythonSyntaxHelper.parseAssignment(source.module.tree, node) ?: continue
                    if (assignment.name == "__tablename__" && source === binding) {
                        explicitTableName = PythonSyntaxHelper.extractStringValue(source.module.tree, assignment.value)
                    }
                    // The first class in the lineage that declares a column wins.
                    if (assignment.name.startsWith("__") || assignment.name in mergedColumns) continue
                    // A skipped assignment is not recorded in mergedColumns, so an ancestor may
                    // still supply a column of that name.
                    val column = assignment.toColumn(source.module, modelClassNames) ?: continue
                    mergedColumns[column.first.name] = column.first
                    // References are collected only from the declaration that won its column name.
                    mergedReferences.addAll(column.second)
                }
            }

            // Without __tablename__, a class HeroTeam yields the table name "heroteam".
            result +=
                ModelTable(
                    framework = framework,
                    name = explicitTableName ?: binding.pyClass.name.lowercase(),
                    model = binding.pyClass.name,
                    columns = mergedColumns.values.toList(),
                    references = mergedReferences,
                    file = binding.module.moduleName,
                    line = binding.pyClass.startLine,
                    endLine = binding.pyClass.endLine,
                )
        }

        return result
    }

    private fun PythonSyntaxHelper.Assignment.toColumn(
        module: PyModule,
        modelClassNames: Set<String>,
    ): Pair<ModelColumn, List<ModelReference>>? {
        val tree = module.tree
        // An assignment with no annotation, such as `x = 1`, is never a column.
        val annotation = type ?: return null
        val call = value?.takeIf { it.kind() == "call" }

        // `Relationship(...)` is a join declaration to another model, not a column.
        if (call != null && module.refersTo(call.field("function"), "sqlmodel", "Relationship")) {
            return null
        }

        // The optional flag feeds the nullability fallback further down.
        val (unwrapped, optional) = PythonSyntaxHelper.unwrapAnnotation(tree, annotation)
        if (
            unwrapped.kind() == "generic_type" &&
            unwrapped.children().firstOrNull { it.kind() == "identifier" }
                ?.let { module.textOf(it) } == "ClassVar"
        ) {
            return null
        }
        // Generic types and quoted forward references are not mapped to columns.
        if (unwrapped.kind() == "generic_type" || unwrapped.kind() == "string") return null

        val annotationText = PythonSyntaxHelper.getCallOrExpressionText(tree, unwrapped)
        if (annotationText in modelClassNames) return null

        // Any other call is not read for arguments; its whole text becomes the default below.
        val fieldCall = call?.takeIf { module.refersTo(it.field("function"), "sqlmodel", "Field") }
        val fieldArgs =
            fieldCall?.let { PythonSyntaxHelper.getKeywordArguments(tree, it) } ?: emptyMap()
        // sa_column is used only when it is a Column call from sqlmodel or sqlalchemy.
        val saColumn =
            fieldArgs["sa_column"]
                ?.takeIf { s ->
                    s.kind() == "call" && frameworkModules.any { module.refersTo(s.field("function"), it, "Column") }
                }
        val saArgs = saColumn?.let { PythonSyntaxHelper.getKeywordArguments(tree, it) } ?: emptyMap()

        // Field keywords beat sa_column ones: Field(primary_key=True,
        // sa_column=Column(primary_key=False)) gives true.
        val isPrimaryKey =
            PythonSyntaxHelper.parseBoolean(fieldArgs["primary_key"])
                ?: PythonSyntaxHelper.parseBoolean(saArgs["primary_key"])
                ?: false
        // With no explicit nullable, an Optional[int] field is nullable unless it is the primary
        // key.
        val isNullable =
            PythonSyntaxHelper.parseBoolean(fieldArgs["nullable"])
                ?: PythonSyntaxHelper.parseBoolean(saArgs["nullable"])
                ?: (optional && !isPrimaryKey)
        // `count: int = 0` gives "0", while `Field(default=5)` gives "5".
        val defaultText =
            if (fieldCall != null) {
                fieldArgs["default"]?.let { module.textOf(it) }
            } else {
                value?.let { module.textOf(it) }
            }
        // A foreign_key string wins; otherwise the first positional ForeignKey(...) inside
        // sa_column supplies its first positional string.
        val foreignKeyTarget =
            PythonSyntaxHelper.extractStringValue(tree, fieldArgs["foreign_key"])
                ?: saColumn?.let { s ->
                    val fkCall =
                        PythonSyntaxHelper.getPositionalArguments(s)
                            .firstOrNull { a ->
                                a.kind() == "call" &&
                                    frameworkModules.any { module.refersTo(a.field("function"), it, "ForeignKey") }
                            }
                    fkCall?.let {
                        PythonSyntaxHelper.extractStringValue(
                            tree,
                            PythonSyntaxHelper.getPositionalArguments(it).firstOrNull(),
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
        /**
         * Column and ForeignKey resolve from either module, whereas Field and Relationship resolve
         * only from sqlmodel.
         */
        private val frameworkModules = listOf("sqlmodel", "sqlalchemy")

        private fun isSqlModelClass(
            module: PyModule,
            node: SyntaxNode,
        ) = module.refersTo(node, "sqlmodel", "SQLModel")
    }
}
