/*
 * Turns parsed Python modules that declare Django models into ModelTable descriptions. The
 * resolver finds classes whose ancestry reaches a Django Model base, and each class's nested Meta
 * is read once and cached. Abstract and proxy models are then dropped. Each remaining model gets
 * columns gathered from its own body and its uncovered abstract bases, plus a parent pointer key
 * or an implicit id. Each ManyToManyField without through= adds a synthesized join table right
 * after its owner's table.
 */
package app.schema

import app.schema.ReferenceResolver.ApiBinding
import com.altatix.diagram.schema.python.model.ModelColumn
import com.altatix.diagram.schema.python.model.ModelReference
import com.altatix.diagram.schema.python.model.ModelTable
import com.altatix.diagram.schema.python.model.ModelTarget

/**
 * Converts Django model classes into [ModelTable]s, using [ReferenceResolver]
 * to find model classes plus Django-specific knowledge for Meta options,
 * inheritance, dotted relation targets like `"shop.Order"`, and
 * auto-created M2M through tables.
 */
class DjangoSchemaConverter : ModelTableBuilder {
    /**
     * Stamped onto every emitted table, including synthesized join tables.
     */
    val framework = "Django"

    override fun buildModelTables(modules: List<PyModule>): List<ModelTable> {
        val resolver = ReferenceResolver(modules)
        // A binding counts as a model when any base the resolver reaches refers to one of
        // baseModelNames in the django package.
        val allModels = resolver.bindings
            .filter { binding ->
                resolver.anyBaseMatches(binding) { module, node ->
                    baseModelNames.any { module.refersTo(node, "django", it) }
                }
            }
            .toSet()
        // Meta is parsed once per model here, so every later getValue call on a member of
        // allModels cannot miss.
        val metaCache = allModels.associateWith { readModelMeta(it) }
        // Proxy models share their parent's table and abstract models have none, so neither gets
        // its own ModelTable.
        val concreteModels = allModels.filter {
            val meta = metaCache.getValue(it)
            !meta.isAbstractModel && !meta.isProxyModel
        }

        // A single concrete model extending AbstractUser/AbstractBaseUser is
        // used as the user target instead of Django's built-in auth_user table.
        val customUserModel = concreteModels
            .filter { binding ->
                resolver.anyBaseMatches(binding) { module, node ->
                    userModelNames.any { module.refersTo(node, "django", it) }
                }
            }
            .singleOrNull()
        // singleOrNull yields null for zero or for two or more user subclasses, and both cases
        // fall back to the auth_user table.
        val userTargetFallback: ModelTarget =
            customUserModel?.let {
                ModelTarget.Class(it.pyClass.name, appLabelOf(it, metaCache.getValue(it)))
            } ?: ModelTarget.Table("auth_user")

        val tables = mutableListOf<ModelTable>()

        for (model in concreteModels) {
            val meta = metaCache.getValue(model)
            val appLabel = appLabelOf(model, meta)
            // Without db_table the name is app label, underscore, lowercased class name, e.g. app
            // shop with class Order gives shop_order.
            val tableName = meta.dbTable ?: "${appLabel}_${model.pyClass.name.lowercase()}"
            val hierarchy = resolver.ancestors(model)
            // The first ancestor, in resolver order, that is itself a concrete model makes this a
            // multi-table child.
            val immediateBase = hierarchy.firstOrNull { it in concreteModels }
            // Abstract bases already covered by the concrete parent's own hierarchy are not scanned again.
            val concreteHierarchy = immediateBase?.let { resolver.ancestors(it).toSet() }.orEmpty()
            val abstractBases = hierarchy.filter {
                it in allModels && metaCache.getValue(it).isAbstractModel && it !in concreteHierarchy
            }
            // The model comes first so its own fields claim names in seenFields before same-named
            // fields from abstract bases.
            val classesToScan = listOf(model) + abstractBases
            val columns = mutableListOf<ModelColumn>()
            val references = mutableListOf<ModelReference>()
            val throughTables = mutableListOf<ModelTable>()
            val seenFields = HashSet<String>()

            for (binding in classesToScan) {
                for (fieldNode in binding.pyClass.body) {
                    // Bare statements, non-call values, non-field callees and names already taken
                    // are skipped in that order.
                    val assignment = PythonSyntaxHelper.parseAssignment(binding.module.tree, fieldNode) ?: continue
                    val call = assignment.value ?: continue
                    if (call.nodeType != "call") continue
                    val fieldType = PythonSyntaxHelper.getCalleeName(binding.module.tree, call) ?: continue
                    if (!isModelField(fieldType)) continue
                    if (!seenFields.add(assignment.name)) continue

                    val field = FieldDef(binding.module, assignment.name, fieldType, call, assignment.endLine)
                    when {
                        fieldType == "ManyToManyField" -> {
                            // An explicit through model is emitted as its own concrete model, so
                            // only the implicit case builds a table here.
                            if (field.options["through"] == null) {
                                throughTables += buildThroughTable(model, tableName, appLabel, field, userTargetFallback)
                            }
                        }
                        fieldType in relationFieldNames -> {
                            // A relation field stores a key column named after the field with an
                            // _id suffix, e.g. customer becomes customer_id, unless db_column
                            // overrides it.
                            val columnName = field.dbColumn("${assignment.name}_id")
                            columns += ModelColumn(columnName, fieldType, nullable = field.isNullable, primaryKey = field.isPrimaryKey, default = field.defaultValue)
                            references +=
                                ModelReference(
                                    column = columnName,
                                    target = resolveTarget(model, appLabel, field, userTargetFallback),
                                    line = assignment.endLine,
                                )
                        }
                        else -> {
                            val columnName = field.dbColumn(assignment.name)
                            columns += ModelColumn(columnName, fieldType, nullable = field.isNullable, primaryKey = field.isPrimaryKey, default = field.defaultValue)
                        }
                    }
                }
            }

            // The parent pointer and its reference are inserted at index 0, ahead of scanned
            // fields, e.g. Restaurant under Place gets place_ptr_id.
            if (immediateBase != null) {
                // Multi-table inheritance: the child's primary key points at the parent's row.
                val pkColumnName = "${immediateBase.pyClass.name.lowercase()}_ptr_id"
                columns.add(0, ModelColumn(pkColumnName, "OneToOneField", nullable = false, primaryKey = true))
                references.add(
                    0,
                    ModelReference(
                        column = pkColumnName,
                        target = ModelTarget.Class(immediateBase.pyClass.name, appLabelOf(immediateBase, metaCache.getValue(immediateBase))),
                        line = model.pyClass.startLine,
                    ),
                )
            } else if (columns.none { it.primaryKey }) {
                // Django adds an implicit `id` primary key when none is declared.
                columns.add(0, ModelColumn("id", "AutoField", nullable = false, primaryKey = true))
            }

            tables += ModelTable(
                framework = framework,
                name = tableName,
                model = model.pyClass.name,
                columns = columns,
                references = references,
                file = model.module.moduleName,
                line = model.pyClass.startLine,
                endLine = model.pyClass.endLine,
                app = appLabel,
            )
            // Join tables are appended after their owner so they follow it in the output order.
            tables += throughTables
        }
        return tables
    }

    /**
     * Keyword options are read once at construction, and the flags are true only when the parsed
     * literal is true.
     */
    private class FieldDef(
        val module: PyModule,
        val fieldName: String,
        private val typeName: String,
        val callNode: SyntaxNode,
        val line: Int,
    ) {
        val options: Map<String, SyntaxNode> = PythonSyntaxHelper.getKeywordArguments(module.tree, callNode)
        val isNullable: Boolean = PythonSyntaxHelper.parseBoolean(options["null"]) == true
        val isPrimaryKey: Boolean = PythonSyntaxHelper.parseBoolean(options["primary_key"]) == true
        val defaultValue: String? = options["default"]?.let { module.textOf(it) }

        /**
         * Django accepts the target either as the first positional argument or as to=, and the
         * positional one wins.
         */
        val relationTarget: SyntaxNode? get() = PythonSyntaxHelper.getPositionalArguments(callNode).firstOrNull()
            ?: options["to"]
        /**
         * The default is used when db_column is absent or not a string literal.
         */
        fun dbColumn(default: String): String = PythonSyntaxHelper.extractStringValue(module.tree, options["db_column"]) ?: default
    }

    private class ModelMeta(
        val isAbstractModel: Boolean,
        val isProxyModel: Boolean,
        val dbTable: String?,
        val appLabel: String?,
    )

    /**
     * Reads assignments inside the nested Meta class, keyed by name, and a missing option yields
     * false or null.
     */
    private fun readModelMeta(binding: ApiBinding): ModelMeta {
        val tree = binding.module.tree
        val metaItems = binding.pyClass.getClassBody(tree, "Meta")
            .mapNotNull { PythonSyntaxHelper.parseAssignment(tree, it) }
            .associateBy { it.name }
        return ModelMeta(
            isAbstractModel = PythonSyntaxHelper.parseBoolean(metaItems["abstract"]?.value) == true,
            isProxyModel = PythonSyntaxHelper.parseBoolean(metaItems["proxy"]?.value) == true,
            dbTable = PythonSyntaxHelper.extractStringValue(tree, metaItems["db_table"]?.value),
            appLabel = PythonSyntaxHelper.extractStringValue(tree, metaItems["app_label"]?.value),
        )
    }

    /**
     * Tries a string literal first, then the two user-model forms, then a dotted name, and falls
     * back to Unknown carrying source text.
     */
    private fun resolveTarget(binding: ApiBinding, appLabel: String, field: FieldDef, userTarget: ModelTarget): ModelTarget {
        val targetExpr = field.relationTarget ?: return ModelTarget.Unknown(field.module.textOf(field.callNode))
        val tree = field.module.tree

        PythonSyntaxHelper.extractStringValue(tree, targetExpr)?.let { name ->
            return when {
                // Example: "shop.Order" yields class Order with app label shop, while a bare
                // "Order" carries no app label.
                name == "self" -> ModelTarget.Class(binding.pyClass.name, appLabel)
                "." in name -> ModelTarget.Class(name.substringAfterLast('.'), name.substringBeforeLast('.'))
                else -> ModelTarget.Class(name)
            }
        }

        // settings.AUTH_USER_MODEL and get_user_model() both point at the user model.
        if (PythonSyntaxHelper.getDottedName(tree, targetExpr) == "AUTH_USER_MODEL") return userTarget
        // The callee name is compared without its module, so any function named get_user_model
        // matches.
        if (targetExpr.nodeType == "call" && PythonSyntaxHelper.getCalleeName(tree, targetExpr) == "get_user_model") return userTarget

        // A bare or dotted reference such as Order becomes a class target; anything else keeps its
        // raw text in Unknown.
        return PythonSyntaxHelper.getDottedName(tree, targetExpr)?.let { ModelTarget.Class(it) } ?: ModelTarget.Unknown(field.module.textOf(targetExpr))
    }

    /** Builds the intermediate table a `ManyToManyField` without `through=` synthesizes. */
    private fun buildThroughTable(
        binding: ApiBinding,
        ownerTable: String,
        appLabel: String,
        field: FieldDef,
        userTarget: ModelTarget,
    ): ModelTable {
        val target = resolveTarget(binding, appLabel, field, userTarget)
        val ownerName = binding.pyClass.name.lowercase()
        // A table target keeps only the text after the last underscore, so auth_user gives user.
        val relatedName = when (target) {
            is ModelTarget.Class -> target.name.lowercase()
            is ModelTarget.Table -> target.name.substringAfterLast('_')
            is ModelTarget.Unknown -> "target"
        }
        // When both sides are the same model the columns get from_ and to_ prefixes to stay
        // distinct, e.g. from_person_id and to_person_id.
        val (fromCol, toCol) = if (relatedName == ownerName) "from_${ownerName}_id" to "to_${relatedName}_id" else "${ownerName}_id" to "${relatedName}_id"
        // Without db_table the name is the owner table plus the field name, e.g. shop_order plus
        // tags gives shop_order_tags.
        val tableName = PythonSyntaxHelper.extractStringValue(field.module.tree, field.options["db_table"])
            ?: "${ownerTable}_${field.fieldName}"
        return ModelTable(
            framework = framework,
            name = tableName,
            model = null,
            columns = listOf(
                ModelColumn("id", "AutoField", nullable = false, primaryKey = true),
                ModelColumn(fromCol, "ForeignKey", nullable = false, primaryKey = false),
                ModelColumn(toCol, "ForeignKey", nullable = false, primaryKey = false),
            ),
            references = listOf(
                ModelReference(fromCol, ModelTarget.Class(binding.pyClass.name, appLabel), field.line),
                ModelReference(toCol, target, field.line),
            ),
            file = field.module.moduleName,
            line = field.line,
            endLine = field.callNode.endLine,
            app = appLabel,
            implicit = true,
        )
    }

    /**
     * Example: module shop/models/order splits to shop and models, the trailing models segment is
     * dropped, and the label is shop.
     */
    private fun appLabelOf(binding: ApiBinding, meta: ModelMeta): String =
        meta.appLabel ?: run {
            val parts = binding.module.moduleName.split('/').dropLast(1)
            // A module at the root, such as models, leaves no parts and falls back to app.
            val appParts = if (parts.lastOrNull() == "models") parts.dropLast(1) else parts
            appParts.lastOrNull() ?: "app"
        }

    /**
     * Any callee ending in Field counts, so custom field classes with that suffix are treated as
     * columns too.
     */
    private fun isModelField(name: String) =
        (name.endsWith("Field") || name in relationFieldNames) && name !in genericFieldNames

    companion object {
        /**
         * The user base names are listed here as well, so a custom user class is found as a model.
         */
        private val baseModelNames = listOf("Model", "AbstractUser", "AbstractBaseUser")
        private val userModelNames = listOf("AbstractUser", "AbstractBaseUser")
        private val relationFieldNames = setOf("ForeignKey", "OneToOneField")
        private val genericFieldNames = setOf("GenericForeignKey", "GenericRelation")
    }
}
