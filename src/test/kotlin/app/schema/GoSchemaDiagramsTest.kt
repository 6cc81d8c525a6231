/*
 * Tests GoSchemaDiagrams over real folders. Each Go module root becomes a database root. Its
 * diagram merges tables from gorm and ent models with tables replayed from the SQL files its sqlc
 * configs name. The tests also check which files group under which root, which folders are
 * skipped, and how sqlc schema paths select files.
 */
package app.schema

import com.altatix.client.response.DatabaseRoot
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GoSchemaDiagramsTest {
    /**
     * Makes the parent folders first, and trims the text's indent so embedded files read as they
     * would on disk.
     */
    private fun Path.write(path: String, text: String) {
        resolve(path).parent.createDirectories()
        resolve(path).writeText(text.trimIndent())
    }

    /** A module "svc" with gorm models, an ent schema and golang-migrate files, and a module "api" with a sqlc.json. */
    private fun project(dir: Path) {
        dir.write("svc/go.mod", "module example.com/svc")
        dir.write(
            "svc/models/user.go",
            """
            package models

            import "gorm.io/gorm"

            type Company struct {
                gorm.Model
                Name string
            }

            type User struct {
                gorm.Model
                CompanyID uint
                Company   Company
            }
            """,
        )
        dir.write(
            "svc/ent/schema/pet.go",
            """
            package schema

            import (
                "entgo.io/ent"
                "entgo.io/ent/schema/edge"
            )

            type Pet struct {
                ent.Schema
            }

            func (Pet) Edges() []ent.Edge {
                return []ent.Edge{edge.From("owner", User.Type).Ref("pets").Unique()}
            }
            """,
        )
        // A version 2 sqlc config whose one entry takes its schema from the db/migrations folder
        // and its queries from db/query.
        dir.write(
            "svc/sqlc.yaml",
            """
            version: "2"
            sql:
              - engine: "postgresql"
                queries: "db/query"
                schema: "db/migrations"
            """,
        )
        dir.write("svc/db/migrations/9_orders.up.sql", "CREATE TABLE orders (id INT PRIMARY KEY);")
        // The down file undoes 9_orders, and the expected file list leaves it out.
        dir.write("svc/db/migrations/9_orders.down.sql", "DROP TABLE orders;")
        // The ALTER adds `note` to `orders`, created in the earlier migration 9, so the migrations
        // must replay in numeric order.
        dir.write(
            "svc/db/migrations/10_items.up.sql",
            "CREATE TABLE items (id INT PRIMARY KEY, order_id INT REFERENCES orders (id));\n" +
                "ALTER TABLE orders ADD COLUMN note TEXT;",
        )
        // A query file, which the expected file list never includes.
        dir.write("svc/db/query/orders.sql", "SELECT * FROM orders;")
        dir.write("api/go.mod", "module example.com/api")
        // The sqlc.json form, with schema as a list and queries as a single string.
        dir.write("api/sqlc.json", """{"sql": [{"engine": "sqlite", "schema": ["schema.sql"], "queries": "query.sql"}]}""")
        dir.write("api/schema.sql", "CREATE TABLE authors (id INTEGER PRIMARY KEY);")
    }

    @Test
    fun `go-roots lists each module root with its file and table counts`(@TempDir dir: Path) = runBlocking {
        project(dir)
        // svc counts five files (two up migrations, pet.go, user.go, sqlc.yaml) and five tables,
        // and api counts two files and one table. Dialects come sorted and merge the ORMs, sqlc
        // and the engine.
        assertEquals(
            listOf(
                DatabaseRoot("svc", 5, 5, 0, listOf("ent", "gorm", "postgresql", "sqlc"), "go"),
                DatabaseRoot("api", 2, 1, 0, listOf("sqlc", "sqlite"), "go"),
            ),
            GoSchemaDiagrams(FolderWorkspace(dir)).listDatabaseRoots(),
        )
    }

    @Test
    fun `go-diagram merges model and migration tables with their edges`(@TempDir dir: Path) = runBlocking {
        project(dir)
        val diagrams = GoSchemaDiagrams(FolderWorkspace(dir))
        // A root given with leading and trailing slashes still matches the module folder svc.
        val diagram = diagrams.getDatabaseDiagram("/svc/")!!
        assertEquals(listOf("companies", "items", "orders", "pets", "users"), diagram.tables.map { it.id })
        // The ent `edge.From` gives pets->users, the gorm CompanyID gives users->companies, and
        // the SQL REFERENCES clause gives items->orders.
        assertEquals(
            listOf("pets->users:owner", "users->companies:company_id", "items->orders:order_id"),
            diagram.edges.map { it.id },
        )
        // Paths sort as plain strings, so 10_items comes before 9_orders. Down files and query
        // files are left out.
        assertEquals(
            listOf(
                "svc/db/migrations/10_items.up.sql",
                "svc/db/migrations/9_orders.up.sql",
                "svc/ent/schema/pet.go",
                "svc/models/user.go",
                "svc/sqlc.yaml",
            ),
            diagram.files,
        )
        // 10_items replays after 9_orders, so its ALTER finds the table.
        assertEquals(listOf("id", "note"), diagram.tables.single { it.id == "orders" }.columns.map { it.name })
        // api's tables come from schema.sql, which its sqlc.json names.
        assertEquals(listOf("authors"), diagrams.getDatabaseDiagram("api")!!.tables.map { it.id })
        // A folder with no module root gives null.
        assertNull(diagrams.getDatabaseDiagram("nope"))
    }

    @Test
    fun `files group under the nearest go module and skipped folders are not read`(@TempDir dir: Path) = runBlocking {
        // `%s` takes the struct name, so each file declares one gorm model whose table name shows
        // which files were read.
        val model = "package m\nimport \"gorm.io/gorm\"\ntype %s struct {\n gorm.Model\n}\n"
        // The top folder has a go.work but no go.mod, and top/a.go still lands in root "".
        dir.write("go.work", "go 1.22")
        dir.write("top/a.go", model.format("Top"))
        dir.write("lib/go.mod", "module lib")
        dir.write("lib/deep/pkg/b.go", model.format("Deep"))
        // A _test.go file, and files under vendor, testdata and a dot folder, must all be skipped;
        // otherwise lib would show more than one table.
        dir.write("lib/b_test.go", model.format("Tested"))
        dir.write("lib/vendor/c.go", model.format("Vendored"))
        dir.write("lib/testdata/d.go", model.format("Fixture"))
        dir.write("lib/.cache/e.go", model.format("Hidden"))
        val diagrams = GoSchemaDiagrams(FolderWorkspace(dir))
        // Each root reports exactly one table; roots are sorted by dir so the check does not
        // depend on listing order.
        assertEquals(listOf("" to 1, "lib" to 1), diagrams.listDatabaseRoots().map { it.dir to it.tables }.sortedBy { it.first })
        assertEquals(listOf("tops"), diagrams.getDatabaseDiagram("")!!.tables.map { it.id })
        assertEquals(listOf("deeps"), diagrams.getDatabaseDiagram("lib")!!.tables.map { it.id })
    }

    @Test
    fun `sqlc schema paths select whole folders or files, and configs of one module merge`(@TempDir dir: Path) = runBlocking {
        dir.write("go.mod", "module x")
        // `./db/migr` names no existing folder and is not taken as a prefix of db/migrations, so
        // `missed` never appears.
        dir.write("a/sqlc.yml", "sql:\n  - schema: \"./db/migr\"\n    queries: q.sql\n")
        dir.write("a/db/migrations/1_a.up.sql", "CREATE TABLE missed (id INT);")
        // Two entries in one config: a single file with no engine, and the folder db/ with engine
        // mysql.
        dir.write("b/sqlc.json", """{"sql": [{"schema": "one.sql"}, {"engine": "mysql", "schema": "db/"}]}""")
        dir.write("b/one.sql", "CREATE TABLE ones (id INT);")
        dir.write("b/db/1_two.sql", "CREATE TABLE twos (id INT);")
        // A down file inside a selected folder is skipped even though it creates a table.
        dir.write("b/db/1_two.down.sql", "CREATE TABLE undone (id INT);")
        val diagram = GoSchemaDiagrams(FolderWorkspace(dir)).getDatabaseDiagram("")!!
        assertEquals(listOf("ones", "twos"), diagram.tables.map { it.id })
        // Sorted paths include the config itself but not a/sqlc.yml, which contributed no file.
        assertEquals(listOf("b/db/1_two.sql", "b/one.sql", "b/sqlc.json"), diagram.files)
        // The merged dialects hold the mysql engine, the `sql` given for the entry without an
        // engine, and sqlc.
        assertEquals(listOf("mysql", "sql", "sqlc"), diagram.dialects)
    }
}
