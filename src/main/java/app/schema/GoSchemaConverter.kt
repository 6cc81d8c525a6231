/*
 * Reads Go source text and turns gorm-tagged structs and ent schema structs into DatabaseTable
 * records plus unresolved GoSchemaEdgeHint references, then merges per-file results into one
 * DatabaseDiagram. detectSchema gates on cheap substring checks, parses once, and runs
 * parseEntSchemas and then parseGormModels over the same SourceFile; each returns a pair of tables
 * and hints. Hints name their target by Go model name or a table-like string, and buildDiagram
 * resolves them against every collected table only after all files are gathered, so references
 * across files can match. toSnakeCase and pluralize derive table ids and are reused when resolving
 * targets.
 */
package app.schema

import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseDiagram
import com.altatix.client.response.DatabaseEdge
import com.altatix.client.response.DatabaseTable
import com.altatix.diagram.schema.go.GoSchemaEdgeHint
import com.altatix.diagram.schema.go.GoSchemaFileResult

/**
 * GoSchemaConverter extracts database schemas from Go source files using
 * pure AST parsing. It supports gorm struct tags and ent schema definitions.
 */
object GoSchemaConverter {
    /**
     * Analyze an Go source file for database schema definitions.
     * Returns null if no gorm or ent patterns are detected.
     */
    fun detectSchema(filePath: String, source: String): GoSchemaFileResult? {
        // A cheap substring check skips parsing for files that cannot hold either ORM pattern; it
        // passes on mere mentions, which the later checks filter out.
        val mentionsOrm = source.contains("gorm") || source.contains("entgo.io/ent") || source.contains("ent.Schema")
        if (!mentionsOrm) return null

        // Any Throwable from the parser, or a null result, ends detection with null rather than
        // propagating.
        val file = try {
            SyntaxParser.parse("go", source)
        } catch (_: Throwable) {
            null
        } ?: return null

        // Import paths are collected with surrounding quotes or backticks stripped, so a quoted
        // gorm.io/gorm import yields the bare path.
        val imports = file.root().childSequence()
            .filter { it.isImportSpec() }
            .mapNotNull { it.importPath(file) }
            .toSet()

        // Each framework flag accepts either a matching import or a telltale text pattern, so a
        // file that embeds ent.Schema or carries gorm tags counts even without the import.
        val hasEnt = imports.any { it.startsWith("entgo.io/ent") } || source.contains("ent.Schema")
        val hasGorm = imports.any { it.contains("gorm.io/gorm") || it.contains("jinzhu/gorm") } ||
                source.contains("gorm:\"") || source.contains("gorm.Model")

        val tables = mutableListOf<DatabaseTable>()
        val edges = mutableListOf<GoSchemaEdgeHint>()
        var framework = ""

        // Ent runs first, so when both frameworks yield tables the framework is "ent", and gorm
        // sets it only when ent found nothing; tables and hints from both are kept.
        if (hasEnt) {
            val entResult = parseEntSchemas(filePath, file)
            if (entResult.first.isNotEmpty()) {
                framework = "ent"
                tables.addAll(entResult.first)
                edges.addAll(entResult.second)
            }
        }

        if (hasGorm) {
            val gormResult = parseGormModels(filePath, file)
            if (gormResult.first.isNotEmpty()) {
                if (framework.isEmpty()) framework = "gorm"
                tables.addAll(gormResult.first)
                edges.addAll(gormResult.second)
            }
        }

        // A non-empty table list implies framework was set, so a returned result never has an
        // empty framework.
        if (tables.isEmpty()) return null

        return GoSchemaFileResult(framework, tables, edges)
    }

    /**
     * Build a DatabaseDiagram from multiple GoSchemaFileResults.
     */
    fun buildDiagram(name: String, files: List<String>, results: List<GoSchemaFileResult>): DatabaseDiagram {
        // When several files produce the same table id, the table from the earliest result wins.
        val tables = results.flatMap { it.tables }.distinctBy { it.id }
        val tableById = tables.associateBy { it.id }
        // Maps the lowercased model name to the table id, e.g. model BlogPost with table
        // blog_posts maps "blogpost" to "blog_posts", so hints naming a Go type can resolve.
        val tableIdByModel = tables.mapNotNull { table -> table.model?.let { it.lowercase() to table.id } }.toMap()

        val edges = results.flatMap { it.edges }
            .mapNotNull { edge ->
                val targetKey = edge.targetModelOrTable.lowercase()
                // Resolution tries an exact table id, then a model name, then the derived table
                // name. Example: the gorm hint target "author" from column author_id misses the
                // first two unless a model Author exists, then matches table "authors" via
                // pluralize(toSnakeCase("author")). Hints that still don't resolve are dropped.
                val targetId = tableById[targetKey]?.id ?: tableIdByModel[targetKey] ?: tableById[pluralize(toSnakeCase(edge.targetModelOrTable))]?.id
                if (targetId == null) return@mapNotNull null
                // A hint pointing back at its own table is kept only when it carries columns.
                if (targetId == edge.fromTable && edge.columns.isEmpty()) return@mapNotNull null
                // The id joins source, target and columns, e.g. a User field and a UserID column
                // on a Post model both give "posts->users:user_id", so the distinctBy below merges
                // them into one edge.
                DatabaseEdge(
                    id = "${edge.fromTable}->${targetId}:${edge.columns.joinToString(",")}",
                    from = edge.fromTable,
                    to = targetId,
                    columns = edge.columns,
                    file = edge.file,
                    line = edge.line,
                    source = "declared",
                )
            }.distinctBy { it.id }

        // Frameworks are deduplicated and sorted, so each appears once in a stable order.
        val frameworks = results.map { it.framework }.distinct().sorted()
        return DatabaseDiagram(
            name,
            files.sorted(),
            emptyList(),
            tables.sortedWith(TableNameComparator()),
            edges,
            frameworks
        )
    }

    /**
     * Works in two passes: first it maps receiver types to the names their TableName() methods
     * return, then it turns each qualifying struct into a table, emitting hints for relation
     * fields and *_id columns.
     */
    private fun parseGormModels(fileName: String, file: SourceFile): Pair<List<DatabaseTable>, List<GoSchemaEdgeHint>> {
        val tableNames = mutableMapOf<String, String>()

        for (fn in file.root().children().filter { it.type() == "method_declaration" }) {
            if (fn.child("name")?.let { file.textOf(it) } != "TableName") continue
            val receiver = fn.child("receiver") ?: continue
            val receiverName = receiver.childSequence().firstOrNull { it.type() == "type_identifier" }?.let { file.textOf(it) } ?: continue
            val body = fn.child("body") ?: continue
            // Only the first string literal that the body's childSequence yields is used; if there
            // is none, the struct falls back to the derived table name.
            val stringLiteral = body.childSequence().firstOrNull { it.type() == "interpreted_string_literal" } ?: continue
            val table = file.textOf(stringLiteral)?.removeSurrounding("\"") ?: continue
            if (table.isNotBlank()) tableNames[receiverName] = table
        }

        val tables = mutableListOf<DatabaseTable>()
        val edges = mutableListOf<GoSchemaEdgeHint>()

        for (decl in file.root().children().filter { it.type() == "type_declaration" }) {
            for (spec in decl.children().filter { it.type() == "type_spec" }) {
                val nameNode = spec.child("name") ?: continue
                val name = file.textOf(nameNode) ?: continue
                val typeNode = spec.child("type") ?: continue
                if (typeNode.type() != "struct_type") continue
                val fields = typeNode.childSequence().filter { it.isFieldDeclaration() }.toList()
                // A struct qualifies if it embeds gorm.Model (a field with no field name whose
                // text is exactly gorm.Model), if any field tag contains gorm:, or if it has a
                // TableName method.
                val isGorm = fields.any { it.children().none { child -> child.type() == "field_identifier" } && file.textOf(it).trim() == "gorm.Model" } ||
                        fields.any { it.child("tag")?.let { tag -> file.textOf(tag) }?.contains("gorm:") == true } ||
                        tableNames.containsKey(name)
                if (!isGorm) continue

                // Derived name example: OrderItem becomes order_item, then order_items; Category
                // becomes categories.
                val tableName = tableNames[name] ?: pluralize(toSnakeCase(name))
                val columns = mutableListOf<DatabaseColumn>()
                val primaryKeys = mutableListOf<String>()
                // The embedded gorm.Model columns are added first. Because columns are later
                // deduplicated by name keeping the first, an explicit ID or CreatedAt field is
                // dropped in favour of these.
                val hasGormModel = fields.any { it.children().none { child -> child.type() == "field_identifier" } && file.textOf(it).trim() == "gorm.Model" }
                if (hasGormModel) {
                    columns.add(DatabaseColumn("id", "uint", false, primaryKey = true))
                    columns.add(DatabaseColumn("created_at", "time.Time", false))
                    columns.add(DatabaseColumn("updated_at", "time.Time", false))
                    columns.add(DatabaseColumn("deleted_at", "gorm.DeletedAt", true))
                    primaryKeys.add("id")
                }

                for (field in fields) {
                    // A declaration like `A, B int` yields two names that share one type and tag;
                    // embedded fields have no names and are skipped here.
                    val goFieldNames = field.children().filter { it.type() == "field_identifier" }.map { file.textOf(it) }
                    if (goFieldNames.isEmpty()) continue
                    val typeNode = field.child("type")
                    val typeName = typeNode?.let { file.textOf(it)?.trim() } ?: ""
                    // Backticks are stripped, so extractTagValue sees text like
                    // gorm:"column:user_id;not null" json:"uid".
                    val tagText = field.child("tag")?.let { file.textOf(it)?.removeSurrounding("`") } ?: ""
                    val gormTag = tagText.extractTagValue("gorm")
                    // A gorm:"-" tag excludes the field from both columns and relations.
                    if (gormTag == "-") continue
                    val tagOptions = gormTag?.parseTagOptions() ?: emptyMap()
                    for (goFieldName in goFieldNames) {
                        // A type counts only when, after a leading "[]" and '*', it starts
                        // uppercase, is not in goSpecialTypes and carries no package qualifier, so
                        // []byte and []string stay columns.
                        val targetModel = typeName.removePrefix("[]").removePrefix("*")
                        val isRelation = targetModel.firstOrNull()?.isUpperCase() == true &&
                                targetModel !in goSpecialTypes &&
                                !typeName.contains('.')
                        if (isRelation) {
                            // The foreign key comes from a foreignKey option in snake case
                            // (AuthorID gives author_id), else from the field name plus _id (field
                            // Author gives author_id). The hint targets the Go type name for later
                            // resolution.
                            val foreignKey = tagOptions["foreignkey"]?.let { toSnakeCase(it) }
                                ?: "${toSnakeCase(goFieldName)}_id"
                            edges.add(GoSchemaEdgeHint(tableName, targetModel, listOf(foreignKey), fileName, field.startLine()))
                            continue
                        }

                        // The column name is the column option verbatim, else the snake-cased
                        // field name, e.g. UserID gives user_id and ID gives id.
                        val column = tagOptions["column"] ?: toSnakeCase(goFieldName)
                        // A field is primary if tagged primaryKey or mapped to id; the check below
                        // keeps primaryKeys free of duplicates.
                        val isPrimary = tagOptions.containsKey("primarykey") || column == "id"
                        // Only pointer fields are nullable, and a not null option overrides that:
                        // *string is nullable, but *string tagged gorm:"not null" is not.
                        val nullable = typeName.startsWith("*") && !tagOptions.containsKey("not null")
                        // A type option such as varchar(64) takes precedence over the Go type text
                        // with its pointer stripped.
                        val sqlType = tagOptions["type"] ?: typeName.removePrefix("*")
                        val default = tagOptions["default"]
                        columns.add(DatabaseColumn(column, sqlType, nullable, default, isPrimary))
                        if (isPrimary && primaryKeys.none { it == column }) primaryKeys.add(column)
                        // Every *_id column other than id also emits a hint targeting its prefix,
                        // e.g. author_id targets author, which buildDiagram resolves later.
                        if (column.endsWith("_id") && column != "id") {
                            edges.add(GoSchemaEdgeHint(tableName, column.removeSuffix("_id"), listOf(column), fileName, field.startLine()))
                        }
                    }
                }

                tables.add(
                    DatabaseTable(
                        id = tableName,
                        name = tableName,
                        columns = columns.distinctBy { it.name },
                        primaryKey = primaryKeys,
                        file = fileName,
                        line = spec.startLine(),
                        column = spec.startColumn(),
                        model = name,
                    )
                )
            }
        }

        return tables to edges
    }

    /**
     * Collects structs that embed ent.Schema, then scans method declarations for each one's
     * Fields() and Edges() bodies. Table names always derive from the struct name here, with no
     * TableName lookup.
     */
    private fun parseEntSchemas(fileName: String, file: SourceFile): Pair<List<DatabaseTable>, List<GoSchemaEdgeHint>> {
        val models = mutableMapOf<String, SyntaxNode>()
        val tables = mutableListOf<DatabaseTable>()
        val edges = mutableListOf<GoSchemaEdgeHint>()

        // Find ent.Schema structs
        for (decl in file.root().children().filter { it.type() == "type_declaration" }) {
            for (spec in decl.children().filter { it.type() == "type_spec" }) {
                val name = spec.child("name")?.let { file.textOf(it) } ?: continue
                val typeExpr = spec.child("type") ?: continue
                if (typeExpr.type() != "struct_type") continue
                // The whole field declaration text is compared, so only a bare embedded ent.Schema
                // line qualifies.
                val isEnt = typeExpr.childSequence().any {
                    it.type() == "field_declaration" && file.textOf(it).trim() == "ent.Schema"
                }
                if (isEnt) models[name] = spec
            }
        }

        if (models.isEmpty()) return emptyList<DatabaseTable>() to emptyList<GoSchemaEdgeHint>()

        // Parse Fields() and Edges() methods for each model
        for ((name, spec) in models) {
            // E.g. struct User gives table users.
            val tableName = pluralize(toSnakeCase(name))
            val columns = mutableListOf<DatabaseColumn>()
            val primaryKeys = mutableListOf<String>()
            // Every ent table starts with an int id primary key, which is replaced if Fields
            // declares its own id.
            columns.add(DatabaseColumn("id", "int", false, primaryKey = true))
            primaryKeys.add("id")

            // All method declarations are rescanned for each model, and only those whose receiver
            // type names this struct are used.
            for (fn in file.root().children().filter { it.type() == "method_declaration" }) {
                val fnName = fn.child("name")?.let { file.textOf(it) }

                val receiverType = fn.child("receiver")?.let { receiverNode ->
                    receiverNode.childSequence()
                        .firstOrNull { it.type() == "type_identifier" }
                        ?.let { file.textOf(it) }
                }
                if (receiverType != name) continue

                val body = fn.child("body") ?: continue

                if (fnName == "Fields") {
                    // Only calls whose selector operand text is exactly field pass, so the outer
                    // calls of a chain like field.String("name").Optional() are skipped, because
                    // their operand is the inner call.
                    for (call in body.childSequence().filter { it.isCallExpression() }) {
                        val sel = call.child("function")
                            ?.takeIf { it.type() == "selector_expression" } ?: continue
                        val operand = sel.child("operand")?.let { file.textOf(it) }
                        if (operand != "field") continue
                        val fieldName = sel.child("field")?.let { file.textOf(it) } ?: continue
                        // The first named, non-extra argument must be a string literal;
                        // field.String("email") gives column email with type string, taken from
                        // the lowercased method name.
                        val colName = call.child("arguments")?.children()
                            ?.filter { it.isNamed() && !it.isExtra() }
                            ?.firstOrNull()
                            ?.takeIf { it.type() == "interpreted_string_literal" }
                            ?.let { file.textOf(it)?.removeSurrounding("\"") } ?: continue

                        // Nullability is read from the text of the last call or selector node in
                        // the call's chain, falling back to the call's own text, by looking for
                        // .Optional() or .Nillable().
                        val lastChain = call.chain()
                            .takeWhile { it.isCallChainNode() }
                            .lastOrNull()
                        val chainText = lastChain?.let { file.textOf(it) } ?: file.textOf(call)
                        val optional = chainText.contains(".Optional()") || chainText.contains(".Nillable()")
                        if (colName == "id") {
                            // Replace the default id column
                            columns.removeAll { it.isIdColumn() }
                        }
                        // primaryKeys already holds id from the default, so a declared id only
                        // changes that column's type and nullability.
                        columns.add(DatabaseColumn(
                            name = colName,
                            type = fieldName.lowercase(),
                            nullable = optional,
                            primaryKey = colName == "id",
                        ))
                    }
                }

                if (fnName == "Edges") {
                    for (call in body.childSequence().filter { it.isEdgeCallExpression() }) {
                        val sel = call.child("function")
                            ?.takeIf { it.type() == "selector_expression" } ?: continue
                        val operand = sel.child("operand")?.let { file.textOf(it) }
                        if (operand != "edge") continue
                        val methodName = sel.child("field")?.let { file.textOf(it) } ?: continue
                        // Both edge.To and edge.From are recorded with this schema as the source,
                        // e.g. edge.To("posts", Post.Type) gives a hint to Post with posts as its
                        // column.
                        if (methodName != "To" && methodName != "From") continue
                        val edgeName = call.child("arguments")?.children()
                            ?.filter { it.isNamed() && !it.isExtra() }
                            ?.getOrNull(0)
                            ?.takeIf { it.type() == "interpreted_string_literal" }
                            ?.let { file.textOf(it)?.removeSurrounding("\"") } ?: continue
                        // The second argument's text before the first dot is taken as the target
                        // model, e.g. Post.Type gives Post, which buildDiagram later matches by
                        // model name.
                        val targetModel = call.child("arguments")?.children()
                            ?.filter { it.isNamed() && !it.isExtra() }
                            ?.getOrNull(1)
                            ?.let { file.textOf(it)?.substringBefore('.') } ?: continue
                        edges.add(GoSchemaEdgeHint(tableName, targetModel, listOf(edgeName), fileName, call.startLine()))
                    }
                }
            }

            tables.add(
                DatabaseTable(
                    id = tableName,
                    name = tableName,
                    columns = columns.distinctBy { it.name },
                    primaryKey = primaryKeys,
                    file = fileName,
                    line = spec.startLine(),
                    column = spec.startColumn(),
                    model = name,
                )
            )
        }

        return tables to edges
    }

    /**
     * Returns the quoted value after key:" up to the next quote, e.g. key gorm on `gorm:"size:64"
     * json:"n"` gives size:64. A missing key or an empty value gives null.
     */
    private fun String.extractTagValue(key: String): String? {
        val startTag = "$key:\""
        val start = indexOf(startTag)
        if (start < 0) return null
        val valStart = start + startTag.length
        val valEnd = indexOf('"', valStart)
        if (valEnd <= valStart) return null
        return substring(valStart, valEnd)
    }

    /**
     * Splits on semicolons into options with lowercased keys and untouched values, e.g.
     * primaryKey;column:UID;autoIncrement gives primarykey=true, column=UID, autoincrement=true.
     * Parts with no colon past their first character map to true, and a repeated key keeps its
     * last value.
     */
    private fun String.parseTagOptions(): Map<String, String> {
        if (isBlank()) return emptyMap()
        val result = mutableMapOf<String, String>()
        for (part in split(';')) {
            val trimmed = part.trim()
            if (trimmed.isEmpty()) continue
            val colonIdx = trimmed.indexOf(':')
            if (colonIdx > 0) {
                val k = trimmed.substring(0, colonIdx).trim().lowercase()
                val v = trimmed.substring(colonIdx + 1).trim()
                result[k] = v
            } else {
                result[trimmed.lowercase()] = "true"
            }
        }
        return result
    }

    fun toSnakeCase(name: String): String {
        val sb = StringBuilder()
        for (i in name.indices) {
            val ch = name[i]
            if (ch.isUpperCase()) {
                // Insert underscore before uppercase letter if:
                // 1. Not the first character and the previous char is not '_'
                // 2. Previous char is lowercase, OR
                //    next char is lowercase (acronym boundary)
                val needsUnderscore = i > 0 && name[i - 1] != '_' && (
                    name[i - 1].isLowerCase() ||
                    (i + 1 < name.length && name[i + 1].isLowerCase())
                )
                if (needsUnderscore) sb.append('_')
                sb.append(ch.lowercaseChar())
            } else {
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Applies simple English rules: status becomes statuses, box becomes boxes and category
     * becomes categories, but key becomes keys because a vowel precedes the y.
     */
    private fun pluralize(word: String): String = when {
        word.endsWith("s") || word.endsWith("x") || word.endsWith("ch") || word.endsWith("sh") -> word + "es"
        word.endsWith("y") && word.length > 1 && word[word.length - 2] !in setOf('a', 'e', 'i', 'o', 'u') ->
            word.dropLast(1) + "ies"
        else -> word + "s"
    }

    // Common Go value types that should not create edges
    private val goSpecialTypes = setOf(
        "Time", "Duration", "UUID", "Decimal", "RawMessage",
        "NullString", "NullInt64", "NullBool", "NullTime",
        "DeletedAt"
    )

    // ------------------------------------------------------------------
    // AST helpers
    // ------------------------------------------------------------------

    private fun SyntaxNode.isImportSpec(): Boolean = type() == "import_spec"

    /**
     * Reads the import spec's path child and strips surrounding double quotes or backticks.
     */
    private fun SyntaxNode.importPath(file: SourceFile): String? {
        val path = child("path") ?: return null
        return file.textOf(path)?.trim()?.removeSurrounding("\"")?.removeSurrounding("`")
    }

    private fun SyntaxNode.isFieldDeclaration(): Boolean = type() == "field_declaration"

    private fun SyntaxNode.isCallExpression(): Boolean = type() == "call_expression"

    /**
     * These are the node kinds that can form a method chain; the chain walk in parseEntSchemas
     * stops at the first node of any other kind.
     */
    private fun SyntaxNode.isCallChainNode(): Boolean =
        type() in setOf("call_expression", "selector_expression")

    private fun DatabaseColumn.isIdColumn(): Boolean = name == "id"

    private fun SyntaxNode.isEdgeCallExpression(): Boolean =
        type() == "call_expression"
}
