/*
 * Tests DefaultDatabaseManager on a folder db of three migrations named V<n>__name.sql, which
 * folder() rebuilds before each test. They create users and orders, add a column, create reviews,
 * and alter a table payments that no migration creates. The tests cover root listing, replaying
 * the migrations into a diagram, DROP TABLE lists, and finding a file's root. They also cover the
 * picture of one migration given edited text.
 */
package com.altatix.diagram.schema

import app.schema.FolderWorkspace
import com.altatix.client.response.DatabaseRoot
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultDatabaseManagerTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var manager: DefaultDatabaseManager

    @BeforeEach
    fun folder() {
        val db = dir.resolve("db").createDirectories()
        db.resolve("V1__init.sql").writeText(
            """
            CREATE TABLE users (
                id SERIAL PRIMARY KEY,
                email VARCHAR(255) NOT NULL
            );
            CREATE TABLE orders (
                id SERIAL PRIMARY KEY,
                user_id INT NOT NULL,
                CONSTRAINT fk_user FOREIGN KEY (user_id) REFERENCES users (id)
            );
            """.trimIndent(),
        )
        db.resolve("V2__add_name.sql").writeText("ALTER TABLE users ADD COLUMN name VARCHAR(100);\n")
        // No migration creates payments, so its ALTER is expected to be skipped and reported in
        // the notes.
        db.resolve("V10__reviews.sql").writeText(
            "CREATE TABLE reviews (\n  id INT PRIMARY KEY,\n  user_id INT\n);\nALTER TABLE payments ADD COLUMN amount INT;\n",
        )
        manager = DefaultDatabaseManager(FolderWorkspace(dir))
    }

    @Test
    fun `db-roots lists the root with its counts and dialects`() = runBlocking {
        // DatabaseRoot compares by value, so the folder name, all three counts and the dialect
        // list must match.
        assertEquals(listOf(DatabaseRoot("db", 3, 3, 3, listOf("PostgreSQL"))), manager.listDatabaseRoots())
    }

    @Test
    fun `db-diagram replays the migrations in version order with declared and inferred edges`() = runBlocking {
        val diagram = manager.getDatabaseDiagram("/db/")!!
        // Files are ordered by version number, so V10 follows V2; a plain string sort would put
        // V10 first.
        assertEquals(listOf("db/V1__init.sql", "db/V2__add_name.sql", "db/V10__reviews.sql"), diagram.files)
        assertEquals(listOf("users", "orders", "reviews"), diagram.tables.map { it.id })
        val users = diagram.tables.first()
        assertEquals(listOf("id", "email", "name"), users.columns.map { it.name })
        assertEquals(listOf("2 db/V2__add_name.sql:1 Added name VARCHAR(100)"), users.changes.map { "${it.migration} ${it.file}:${it.line} ${it.text}" })
        assertEquals(
            listOf("orders->users [user_id] declared db/V1__init.sql:5", "reviews->users [user_id] name db/V10__reviews.sql:1"),
            diagram.edges.map { "${it.from}->${it.to} ${it.columns} ${it.source} ${it.file}:${it.line}" },
        )
        assertEquals(
            listOf(
                "Changes to tables not created by then were skipped, as the database would refuse them: payments (V10__reviews.sql:5).",
                "1 relation is inferred from column names (dashed): the SQL declares no foreign key for it.",
            ),
            diagram.notes,
        )
    }

    @Test
    fun `db-diagram drops every table a DROP TABLE list names`() = runBlocking {
        val cleanup = dir.resolve("cleanup").createDirectories()
        // A separate folder keeps the drop away from the db fixture.
        cleanup.resolve("V1__base.sql").writeText("CREATE TABLE keep (id INT);\nCREATE TABLE a (id INT);\nCREATE TABLE b (id INT);\n")
        cleanup.resolve("V2__drop.sql").writeText("DROP TABLE a, b;\n")
        val diagram = manager.getDatabaseDiagram("cleanup")!!
        assertEquals(listOf("keep"), diagram.tables.map { it.id })
        assertTrue("Dropped by a later migration and not shown: a, b." in diagram.notes)
    }

    @Test
    fun `db-root-of names the root of a file`() = runBlocking {
        assertEquals("db", manager.findRootOf("db/V2__add_name.sql"))
        // A top-level file makes "" a root too; it is shallower than db, and db's schema.sql,
        // not a migration, keeps the root from widening to it.
        dir.resolve("V0__top.sql").writeText("CREATE TABLE top (id INT PRIMARY KEY);\n")
        dir.resolve("db/schema.sql").writeText("CREATE TABLE extra (id INT PRIMARY KEY);\n")
        // A new manager is built over the changed folder, and db is still expected as the root
        // despite the new top-level migration.
        assertEquals("db", DefaultDatabaseManager(FolderWorkspace(dir)).findRootOf("db/V2__add_name.sql"))
    }

    @Test
    fun `migration compares a file with the migrations before it`() = runBlocking {
        // The text passed in replaces V2's content on disk: only that text has NOT NULL, and the
        // step says "required".
        val picture = manager.getMigrationPicture("db/V2__add_name.sql", "ALTER TABLE users ADD COLUMN name VARCHAR(100) NOT NULL;")
        assertEquals("db" to 2, picture.root to picture.order)
        // total counts the root's migrations, and previous and next are V2's neighbours in version
        // order.
        assertEquals(listOf(3, "db/V1__init.sql", "db/V10__reviews.sql"), listOf(picture.total, picture.previous, picture.next))
        // users is the table this migration changes; orders is shown as context, and its foreign
        // key to users is the one edge.
        assertEquals(listOf("users changed {name=added}", "orders context {}"), picture.tables.map { "${it.table.id} ${it.status} ${it.columns}" })
        assertEquals(listOf("1 add Adds users.name VARCHAR(100), required"), picture.steps.map { "${it.line} ${it.kind} ${it.text}" })
        assertEquals(listOf("orders" to "users"), picture.edges.map { it.from to it.to })
        assertTrue(picture.dialects.isEmpty())
    }
}
