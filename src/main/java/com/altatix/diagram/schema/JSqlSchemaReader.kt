/*
 * Turns the text of one SQL file into a FileSchema. Dialect rules that match the text first
 * rewrite it and then configure the JSQLParser run. The parsed statements are walked once to
 * collect created tables, foreign keys, ordered schema changes, and row or index effects. A second
 * pass over the ALTER statements adds index effects for added unique keys and for added or dropped
 * plain indexes. All helpers follow one naming rule: table, column and constraint names are
 * unquoted and lowercased, while display names keep their case. Source lines come from parser
 * token positions, and each CREATE TABLE block ends at the first semicolon after its table name.
 */
package com.altatix.diagram.schema

import app.schema.DialectRegistry
import app.schema.FileSchemaLoader
import app.schema.SqlDialect
import com.altatix.client.response.DatabaseColumn
import com.altatix.client.response.DatabaseTable
import net.sf.jsqlparser.expression.operators.relational.ExpressionList
import net.sf.jsqlparser.parser.CCJSqlParserConstants
import net.sf.jsqlparser.parser.CCJSqlParserTokenManager
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.parser.SimpleCharStream
import net.sf.jsqlparser.parser.StringProvider
import net.sf.jsqlparser.schema.MultiPartName
import net.sf.jsqlparser.schema.Table
import net.sf.jsqlparser.statement.alter.Alter
import net.sf.jsqlparser.statement.alter.AlterExpression
import net.sf.jsqlparser.statement.alter.AlterOperation
import net.sf.jsqlparser.statement.create.index.CreateIndex
import net.sf.jsqlparser.statement.create.table.ColumnDefinition
import net.sf.jsqlparser.statement.create.table.CreateTable
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex
import net.sf.jsqlparser.statement.create.table.Index
import net.sf.jsqlparser.statement.delete.Delete
import net.sf.jsqlparser.statement.drop.Drop
import net.sf.jsqlparser.statement.insert.Insert
import net.sf.jsqlparser.statement.select.PlainSelect
import net.sf.jsqlparser.statement.select.Values
import net.sf.jsqlparser.statement.truncate.Truncate
import net.sf.jsqlparser.statement.update.Update

/**
 * [FileSchemaLoader] backed by JSQLParser.
 *
 * Each [SqlDialect] contributes parser configuration and text normalization. CREATE TABLE yields
 * [DatabaseTable]s; ALTER TABLE yields [SchemaChange]s in file order. Files that fail to parse
 * yield an empty schema.
 */
class JSqlSchemaReader(
    private val dialects: List<SqlDialect> = DialectRegistry.rules,
) : FileSchemaLoader {

    /**
     * Builds the whole FileSchema for one file. Normalization runs before both parsing and
     * tokenPositions, so statement lines and semicolon lines are taken from the same rewritten
     * text. If the parse as a whole throws, an empty FileSchema is returned. After that, each
     * statement is handled inside its own runCatching, so a statement whose handling throws is
     * skipped and the others still contribute.
     */
    override fun loadSchema(path: String, text: String): FileSchema {
        // Only the dialects that DialectRegistry picks for this text take part. The same list, in
        // the same order, drives both normalize and configure.
        val dialectRules = DialectRegistry.filterRules(text, dialects)
        // Each dialect's normalize receives the output of the one before it, so the order of
        // dialectRules decides the final text. With no matching dialects the text is used as it
        // is.
        val sql = dialectRules.fold(text) { acc, dialect -> dialect.normalize(acc) }
        // Unsupported statements are allowed so that unknown syntax does not fail the whole file,
        // and each dialect then adjusts the parser in turn. Any exception from parsing becomes an
        // early return of an empty schema.
        val statements = runCatching {
            CCJSqlParserUtil.parseStatements(sql) { parser ->
                dialectRules.fold(parser.withUnsupportedStatements(true)) { acc, dialect ->
                    dialect.configure(acc)
                }
            }
        }.getOrNull() ?: return FileSchema()
        // Semicolon positions in text order. The firstOrNull search below relies on this order to
        // find where each CREATE TABLE ends.
        val tokenStarts = tokenPositions(sql)
        // Line count of the text with trailing whitespace removed. It serves as the end line of a
        // CREATE TABLE that has no semicolon after it. For example, "a\nb\n\n" trims to "a\nb",
        // which has one newline, so lastLine is 2.
        val lastLine = sql.trimEnd().count { it == '\n' } + 1
        val tables = mutableListOf<DatabaseTable>()
        val foreignKeys = mutableListOf<ForeignKey>()
        val changes = mutableListOf<SchemaChange>()
        val statementEffects = mutableListOf<StatementEffect>()

        // Statements are visited in file order, so changes keeps the order in which CREATE, ALTER
        // and DROP appear in the file.
        statements.forEach { statement ->
            runCatching {
                // Statement kinds not matched below add nothing.
                when (statement) {
                    is CreateTable -> {
                        // This is the position of the first token of the table name, not of the
                        // CREATE keyword.
                        val position = positionOf(statement.table)
                        val startLine = position.line
                        // Position compares by line and then by column, so a semicolon later on
                        // the same line as the name also counts. For example, a name at (3,14)
                        // with semicolons at (2,9) and (7,2) gives endLine 7.
                        val endLine = tokenStarts
                            .firstOrNull { it > position }
                            ?.line
                            ?: lastLine
                        val table = createTable(statement, path, startLine, endLine)
                        val keys = foreignKeysOf(statement, startLine)
                        tables += table
                        foreignKeys += keys
                        // The same table and key objects go into both the file-wide lists and the
                        // change log, stamped with the line of the table name.
                        changes += SchemaChange.CreateTable(table, keys, startLine)
                    }
                    is Alter -> {
                        // Every change from this ALTER gets the line of its table name, even when
                        // its expressions span several lines.
                        val table = tableName(statement.table)
                        val line = positionOf(statement.table).line
                        // An ALTER with several expressions yields its changes in expression
                        // order. Foreign keys added here are also copied into the file-wide
                        // foreignKeys list.
                        statement.alterExpressions.orEmpty().forEach { expression ->
                            val produced = toSchemaChanges(table, expression, line)
                            foreignKeys += produced
                                .filterIsInstance<SchemaChange.AddForeignKey>()
                                .map { it.key }
                            changes += produced
                        }
                    }
                    is Drop -> {
                        // Only TABLE and INDEX drops are recorded; other DROP types add nothing.
                        if (statement.type.equals("TABLE", ignoreCase = true)) {
                            // A drop with several names uses the names list; otherwise the single
                            // name is used, and a null name yields nothing.
                            val droppedTables = statement.names ?: listOfNotNull(statement.name)
                            droppedTables.forEach { table ->
                                changes += SchemaChange.DropTable(
                                    tableName(table),
                                    positionOf(table).line,
                                )
                            }
                        } else if (statement.type.equals("INDEX", ignoreCase = true)) {
                            // Index names arrive as Table objects, so tableName unquotes and
                            // lowercases them as well. The owning table is not known here, so
                            // table is null and columns is empty.
                            val droppedIndexes = statement.names ?: listOfNotNull(statement.name)
                            droppedIndexes.forEach { index ->
                                statementEffects += StatementEffect.Index(
                                    table = null,
                                    name = tableName(index),
                                    columns = emptyList(),
                                    unique = false,
                                    dropped = true,
                                    line = positionOf(index).line,
                                )
                            }
                        }
                    }
                    is CreateIndex -> {
                        // A CREATE INDEX without an Index object adds nothing. Uniqueness is true
                        // whenever the uppercased index type text contains UNIQUE.
                        statement.index?.let { index ->
                            statementEffects += StatementEffect.Index(
                                table = tableName(statement.table),
                                name = index.name?.let(::normalizeConstraintName),
                                columns = index.columnsNames.orEmpty().map(::normalizeColumnName),
                                unique = index.type.orEmpty().uppercase().contains("UNIQUE"),
                                dropped = false,
                                line = positionOf(statement.table).line,
                            )
                        }
                    }
                    is Insert -> {
                        // A row count exists only for a VALUES source. When every item is an
                        // ExpressionList, each item is one row, so VALUES (1,2),(3,4) gives 2. An
                        // empty or mixed non-null list gives 1. Null expressions, or any source
                        // other than VALUES, give null.
                        val rowCount = when (val select = statement.select) {
                            is Values -> {
                                val expressions = select.expressions
                                if (
                                    expressions != null &&
                                    expressions.isNotEmpty() &&
                                    expressions.all { it is ExpressionList<*> }
                                ) {
                                    expressions.size
                                } else {
                                    expressions?.let { 1 }
                                }
                            }
                            else -> null
                        }
                        // The source table is recorded only when the select is a PlainSelect whose
                        // FROM item is a Table. Any other FROM item gives null.
                        val sourceTable = (statement.select as? PlainSelect)
                            ?.fromItem
                            ?.let { it as? Table }
                            ?.let(::tableName)
                        // Columns come from the explicit column list; an INSERT without one
                        // records an empty list.
                        statementEffects += StatementEffect.Rows(
                            table = tableName(statement.table),
                            kind = "insert",
                            line = positionOf(statement.table).line,
                            columns = statement.columns.orEmpty().map { normalizeColumnName(it.columnName) },
                            rows = rowCount,
                            from = sourceTable,
                        )
                    }
                    is Update -> {
                        // Columns from all SET groups are flattened in order. The WHERE clause is
                        // kept as the parser's text rendering.
                        statementEffects += StatementEffect.Rows(
                            table = tableName(statement.table),
                            kind = "update",
                            line = positionOf(statement.table).line,
                            columns = statement.updateSets.orEmpty().flatMap { updateSet ->
                                updateSet.columns.orEmpty().map { normalizeColumnName(it.columnName) }
                            },
                            where = statement.where?.toString(),
                        )
                    }
                    is Delete -> {
                        // A delete records its target table and WHERE text, with no column list.
                        statementEffects += StatementEffect.Rows(
                            table = tableName(statement.table),
                            kind = "delete",
                            line = positionOf(statement.table).line,
                            where = statement.where?.toString(),
                        )
                    }
                    is Truncate -> {
                        // A TRUNCATE naming several tables yields one effect per table, each with
                        // the line of its own name.
                        val truncatedTables = statement.tables ?: listOfNotNull(statement.table)
                        truncatedTables.forEach { table ->
                            statementEffects += StatementEffect.Rows(
                                table = tableName(table),
                                kind = "truncate",
                                line = positionOf(table).line,
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
        // Second pass over the ALTER statements. It repeats the table and line lookup and adds
        // only StatementEffect.Index entries, never schema changes. Because effects are sorted by
        // line at the end, the pass order matters only for effects that share a line.
        statements.filterIsInstance<Alter>().forEach { alter ->
            runCatching {
                val table = tableName(alter.table)
                val line = positionOf(alter.table).line
                alter.alterExpressions.orEmpty().forEach { expression ->
                    if (expression.operation == AlterOperation.ADD && expression.uk) {
                        statementEffects += StatementEffect.Index(
                            table = table,
                            name = expression.ukName?.let(::normalizeConstraintName),
                            columns = expression.ukColumns.orEmpty().map(::normalizeColumnName),
                            unique = true,
                            dropped = false,
                            line = line,
                        )
                    } else if (expression.operation == AlterOperation.ADD &&
                        expression.index?.let { it !is ForeignKeyIndex && !it.isPrimaryKeyIndex() } == true
                    ) {
                        // This branch is reached only for an ADD whose index is neither a foreign
                        // key nor a primary key, so the non-null index is already checked.
                        // Uniqueness again comes from the type text.
                        val index = expression.index!!
                        statementEffects += StatementEffect.Index(
                            table = table,
                            name = index.name?.let(::normalizeConstraintName),
                            columns = index.columnsNames.orEmpty().map(::normalizeColumnName),
                            unique = index.type.orEmpty().uppercase().contains("UNIQUE"),
                            dropped = false,
                            line = line,
                        )
                    } else if (expression.operation == AlterOperation.DROP &&
                        expression.index?.let { it !is ForeignKeyIndex && !it.isPrimaryKeyIndex() } == true
                    ) {
                        // A dropped plain index records only its name. Columns are empty and
                        // unique is false.
                        val index = expression.index!!
                        statementEffects += StatementEffect.Index(
                            table = table,
                            name = index.name?.let(::normalizeConstraintName),
                            columns = emptyList(),
                            unique = false,
                            dropped = true,
                            line = line,
                        )
                    }
                }
            }
        }
        // sortedBy is stable, so effects on the same line keep their collection order: first-pass
        // effects come before index effects from the second ALTER pass. Tables, foreign keys and
        // changes stay in file order.
        return FileSchema(
            tables = tables,
            foreignKeys = foreignKeys,
            changes = changes,
            effects = statementEffects.sortedBy { it.line },
        )
    }

    /**
     * Maps one ALTER expression to zero or more SchemaChanges, all stamped with the given line.
     * Operations not listed below give an empty list.
     */
    private fun toSchemaChanges(
        tableName: String,
        expression: AlterExpression,
        line: Int,
    ): List<SchemaChange> {
        return when (expression.operation) {
            // One ADD can carry a foreign key, a primary key and column definitions at once. They
            // are emitted in that order.
            AlterOperation.ADD -> {
                val changes = mutableListOf<SchemaChange>()
                val index = expression.index
                // The target is lowercased through tableName, while the constraint name is
                // normalized separately and may be null.
                if (index is ForeignKeyIndex) {
                    changes += SchemaChange.AddForeignKey(
                        ForeignKey(
                            from = tableName,
                            columns = index.columnsNames.orEmpty().map(::normalizeColumnName),
                            target = tableName(index.table),
                            line = line,
                            name = index.name?.let(::normalizeConstraintName),
                        ),
                    )
                }
                // Primary key columns come from pkColumns first. Only when that list is empty does
                // an index whose type starts with PRIMARY KEY supply them.
                val primaryKeyColumns = expression.pkColumns.orEmpty()
                    .ifEmpty { index?.takeIf { it.isPrimaryKeyIndex() }?.columnsNames.orEmpty() }
                if (primaryKeyColumns.isNotEmpty()) {
                    changes += SchemaChange.AddPrimaryKey(
                        table = tableName,
                        columns = primaryKeyColumns.map(::normalizeColumnName),
                        line = line,
                    )
                }
                // Added columns are built with an empty primary key list, so a column is marked
                // primary only when its own specs contain PRIMARY KEY.
                expression.colDataTypeList.orEmpty().forEach { columnDefinition ->
                    changes += SchemaChange.AddColumn(
                        table = tableName,
                        column = columnDefinition.toColumn(emptyList()),
                        line = line,
                    )
                    // An inline REFERENCES clause on an added column also yields an AddForeignKey,
                    // placed right after its AddColumn.
                    columnDefinition.inlineForeignKey(tableName, line)?.let {
                        changes += SchemaChange.AddForeignKey(it)
                    }
                }
                changes
            }
            AlterOperation.DROP -> {
                // A DROP names either a column or a constraint. The column wins when both are set,
                // and when neither is set the list is empty.
                listOfNotNull(
                    expression.columnName?.let {
                        SchemaChange.DropColumn(tableName, normalizeColumnName(it), line)
                    } ?: expression.constraintName?.let {
                        SchemaChange.DropConstraint(tableName, normalizeConstraintName(it), line)
                    },
                )
            }
            AlterOperation.RENAME -> {
                // Both the old and the new name are required. The old name is normalized for
                // matching, while the new one is only unquoted, so RENAME COLUMN "Old" TO
                // "NewName" gives column old and to NewName.
                listOfNotNull(
                    expression.columnOldName?.let { oldName ->
                        expression.columnName?.let { newName ->
                            SchemaChange.RenameColumn(
                                table = tableName,
                                column = normalizeColumnName(oldName),
                                to = unquoteName(newName),
                                line = line,
                            )
                        }
                    },
                )
            }
            AlterOperation.RENAME_TABLE -> {
                // Only the last dot-separated part of the new name is kept, so RENAME TO s.Orders
                // gives to Orders with its case kept.
                listOfNotNull(
                    expression.newTableName?.let { newName ->
                        SchemaChange.RenameTable(
                            table = tableName,
                            to = unquoteName(newName.substringAfterLast('.')),
                            line = line,
                        )
                    },
                )
            }
            // Definitions with a data type become AlterColumn entries carrying the new type.
            // Nullability is derived only for MODIFY, where a missing NOT NULL means nullable; for
            // ALTER it is left null.
            AlterOperation.ALTER, AlterOperation.MODIFY -> {
                val changes = mutableListOf<SchemaChange>()
                expression.colDataTypeList.orEmpty()
                    .filter { it.colDataType != null }
                    .forEach { columnDefinition ->
                        changes += SchemaChange.AlterColumn(
                            table = tableName,
                            column = normalizeColumnName(columnDefinition.columnName),
                            type = columnDefinition.columnType(),
                            nullable = if (expression.operation == AlterOperation.MODIFY) {
                                "NOT NULL" !in columnDefinition.columnSpecText()
                            } else null,
                            line = line,
                        )
                    }
                // SET NOT NULL and DROP NOT NULL entries carry no type, only the new nullability.
                // Their names come from the parser's toString.
                expression.columnSetNotNullList.orEmpty().forEach { column ->
                    changes += SchemaChange.AlterColumn(
                        table = tableName,
                        column = normalizeColumnName(column.toString()),
                        type = null,
                        nullable = false,
                        line = line,
                    )
                }
                expression.columnDropNotNullList.orEmpty().forEach { column ->
                    changes += SchemaChange.AlterColumn(
                        table = tableName,
                        column = normalizeColumnName(column.toString()),
                        type = null,
                        nullable = true,
                        line = line,
                    )
                }
                changes
            }
            // CHANGE renames and retypes in one step. When an old name is present, a RenameColumn
            // comes first, followed by an AlterColumn keyed by the new name, so both refer to the
            // column after the rename. Nullability is always derived here.
            AlterOperation.CHANGE -> {
                val changes = mutableListOf<SchemaChange>()
                expression.colDataTypeList.orEmpty()
                    .filter { it.colDataType != null }
                    .forEach { columnDefinition ->
                        expression.columnOldName?.let { oldName ->
                            changes += SchemaChange.RenameColumn(
                                table = tableName,
                                column = normalizeColumnName(oldName),
                                to = unquoteName(columnDefinition.columnName),
                                line = line,
                            )
                        }
                        changes += SchemaChange.AlterColumn(
                            table = tableName,
                            column = normalizeColumnName(columnDefinition.columnName),
                            type = columnDefinition.columnType(),
                            nullable = "NOT NULL" !in columnDefinition.columnSpecText(),
                            line = line,
                        )
                    }
                changes
            }
            else -> emptyList()
        }
    }

    /**
     * Builds a DatabaseTable spanning startLine to endLine, with the source path recorded for each
     * table.
     */
    private fun createTable(
        table: CreateTable,
        path: String,
        startLine: Int,
        endLine: Int,
    ): DatabaseTable {
        val columnDefinitions = table.columnDefinitions.orEmpty()
        val indexes = table.indexes.orEmpty()
        // Only the first PRIMARY KEY constraint on the table is read.
        val indexedPrimaryKeys = indexes
            .firstOrNull { it.isPrimaryKeyIndex() }
            ?.columnsNames
            .orEmpty()
            .map(::normalizeColumnName)
        val columnPrimaryKeys = columnDefinitions
            .filter { "PRIMARY KEY" in it.columnSpecText() }
            .map { normalizeColumnName(it.columnName) }
        // Table-level and column-level primary keys are merged and duplicates removed. For
        // example, PRIMARY KEY (id) together with id INT PRIMARY KEY gives [id].
        val pks = (indexedPrimaryKeys + columnPrimaryKeys).distinct()
        val columns = columnDefinitions.map { columnDefinition ->
            columnDefinition.toColumn(pks)
        }
        // The table name keeps its case, while the id is lowercased.
        val tableName = unquoteName(table.table.name)
        return DatabaseTable(
            id = tableName.lowercase(),
            name = tableName,
            columns = columns,
            primaryKey = pks,
            file = path,
            line = startLine,
            endLine = endLine,
        )
    }

    /**
     * A column is primary when its normalized name is in primaryKeys or its specs contain PRIMARY
     * KEY. Primary columns are never nullable, and other columns are nullable unless their specs
     * contain NOT NULL.
     */
    private fun ColumnDefinition.toColumn(primaryKeys: List<String>): DatabaseColumn {
        val normalizedName = normalizeColumnName(columnName)
        val specText = columnSpecText()
        val isPrimaryKey = normalizedName in primaryKeys || "PRIMARY KEY" in specText
        val tableColumnName = unquoteName(columnName)
        val columnType = columnType()
        val isNullable = "NOT NULL" !in specText && !isPrimaryKey
        // The default is the single spec token right after the first DEFAULT, so a default written
        // as several tokens keeps only the first. DEFAULT as the last token gives null.
        val defaultIndex = columnSpecs.orEmpty().indexOfFirst { it.equals("DEFAULT", ignoreCase = true) }
        val defaultValue = if (defaultIndex >= 0) {
            columnSpecs.orEmpty().getOrNull(defaultIndex + 1)
        } else {
            null
        }
        return DatabaseColumn(
            name = tableColumnName,
            type = columnType,
            nullable = isNullable,
            default = defaultValue,
            primaryKey = isPrimaryKey,
        )
    }

    /**
     * Removes any whitespace before an opening parenthesis in the type text, so VARCHAR (255)
     * becomes VARCHAR(255). A missing type gives an empty string.
     */
    private fun ColumnDefinition.columnType(): String {
        return colDataType?.toString().orEmpty().replace(Regex("""\s+\("""), "(")
    }

    /**
     * Specs are split on whitespace and opening parentheses, so REFERENCES users(id) yields the
     * tokens REFERENCES, users and id), and the token after REFERENCES is the target. A schema
     * prefix is dropped and the name lowercased. Referenced columns are not read, and the key has
     * no constraint name.
     */
    private fun ColumnDefinition.inlineForeignKey(tableName: String, line: Int): ForeignKey? {
        val specs = columnSpecs.orEmpty()
        val flattened = specs
            .flatMap { part -> part.split(Regex("""[\s(]+""")) }
            .filter { it.isNotBlank() }
        val referencesIndex = flattened.indexOfFirst { it.equals("REFERENCES", ignoreCase = true) }
        if (referencesIndex < 0) {
            return null
        }
        val referenceTableName = flattened.getOrNull(referencesIndex + 1) ?: return null
        val targetTable = unquoteName(referenceTableName.substringAfterLast('.')).lowercase()

        return ForeignKey(
            from = tableName,
            columns = listOf(normalizeColumnName(columnName)),
            target = targetTable,
            line = line,
        )
    }

    /**
     * Table-level FOREIGN KEY constraints come first, then inline REFERENCES columns. All of them
     * use the CREATE line rather than the line of the constraint itself.
     */
    private fun foreignKeysOf(table: CreateTable, line: Int): List<ForeignKey> {
        val source = tableName(table.table)
        return table.indexes.orEmpty()
            .filterIsInstance<ForeignKeyIndex>()
            .map { index ->
                ForeignKey(
                    from = source,
                    columns = index.columnsNames.orEmpty().map(::normalizeColumnName),
                    target = tableName(index.table),
                    line = line,
                    name = index.name?.let(::normalizeConstraintName),
                )
            } + table.columnDefinitions.orEmpty().mapNotNull { columnDefinition ->
                columnDefinition.inlineForeignKey(source, line)
            }
    }

    private fun positionOf(table: Table): Position {
        val token = table.astNode?.jjtGetFirstToken()
        return if (token != null) {
            Position(token.beginLine, token.beginColumn)
        } else {
            Position(line = 1, column = 1)
        }
    }

    // Positions of all statement separators (`;`); they bound where each CREATE TABLE block ends.
    private fun tokenPositions(text: String): List<Position> {
        // The token manager scans the normalized text independently of the parser. If it throws,
        // no semicolons are known and every CREATE TABLE ends at lastLine.
        return runCatching {
            val parser = CCJSqlParserTokenManager(SimpleCharStream(StringProvider(text)))
            // Tokens are pulled lazily until EOF, so positions come out in text order.
            generateSequence { parser.nextToken }
                .takeWhile { it.kind != CCJSqlParserConstants.EOF }
                .filter { it.kind == CCJSqlParserConstants.ST_SEMICOLON }
                .map { token -> Position(token.beginLine, token.beginColumn) }
                .toList()
        }.getOrDefault(emptyList())
    }

    /**
     * Matched by prefix on the uppercased type, so a type that starts with PRIMARY KEY and has
     * further words still counts.
     */
    private fun Index.isPrimaryKeyIndex(): Boolean = type.orEmpty().uppercase().startsWith("PRIMARY KEY")

    /**
     * Specs are joined with single spaces and uppercased, so phrases such as NOT NULL and PRIMARY
     * KEY are found whatever their case or spacing, even when NOT and NULL are separate entries.
     */
    private fun ColumnDefinition.columnSpecText(): String = columnSpecs.orEmpty().joinToString(" ")
        .uppercase()
        .replace(Regex("""\s+"""), " ")

    private fun tableName(table: Table): String = unquoteName(table.name).lowercase()

    /**
     * Trims and keeps only the text before the first space, then unquotes and lowercases. For
     * example, ' "Id" DESC ' gives id.
     */
    private fun normalizeColumnName(name: String): String {
        return unquoteName(name.trim().substringBefore(' ')).lowercase()
    }

    /**
     * Unquotes with MultiPartName.unquote, then strips surrounding square brackets, so [Order]
     * gives Order.
     */
    private fun unquoteName(name: String): String = MultiPartName.unquote(name).removeSurrounding("[", "]")

    /**
     * Constraint names are trimmed, unquoted and lowercased, but unlike column names they are not
     * cut at the first space.
     */
    private fun normalizeConstraintName(name: String): String = unquoteName(name.trim()).lowercase()

    /**
     * Token line and column. Ordering compares line first and then column, which the end-line
     * search above depends on.
     */
    private data class Position(
        val line: Int,
        val column: Int,
    ) : Comparable<Position> {
        override fun compareTo(other: Position): Int = compareValuesBy(this, other, Position::line, Position::column)
    }
}
