/*
 * Tests JSqlSchemaReader.loadSchema on one script. A CREATE TABLE spans from its first line to its
 * closing semicolon. An inline REFERENCES becomes a foreign key at the table's line, with the
 * target name lower-cased. Each ALTER or DROP statement becomes one SchemaChange carrying its
 * line.
 */
package com.altatix.diagram.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSqlSchemaReaderTest {
    @Test
    fun `tables end at their semicolon and ALTER forms become changes`() {
        val schema = JSqlSchemaReader().loadSchema(
            "V1.sql",
            """
            CREATE TABLE t (
              id INT PRIMARY KEY,
              ref INT REFERENCES Other(id)
            );
            ALTER TABLE t ALTER COLUMN ref SET NOT NULL;
            ALTER TABLE t ALTER COLUMN ref TYPE BIGINT;
            ALTER TABLE t RENAME COLUMN ref TO other_id;
            DROP TABLE IF EXISTS t;
            """.trimIndent(),
        )
        assertEquals(listOf("t 1-4 [id]"), schema.tables.map { "${it.id} ${it.line}-${it.endLine} ${it.primaryKey}" })
        assertEquals(listOf(ForeignKey("t", listOf("ref"), "other", 1)), schema.foreignKeys)
        // AlterColumn holds null for what the statement leaves alone: the type for SET NOT NULL
        // and nullability for TYPE. drop(1) skips the first change.
        assertEquals(
            listOf(
                SchemaChange.AlterColumn("t", "ref", null, false, 5),
                SchemaChange.AlterColumn("t", "ref", "BIGINT", null, 6),
                SchemaChange.RenameColumn("t", "ref", "other_id", 7),
                SchemaChange.DropTable("t", 8),
            ),
            schema.changes.drop(1),
        )
    }
}
