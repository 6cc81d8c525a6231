/*
 * Drives ReadSchemaTool over a temp folder of SQL migration files, through DefaultDatabaseManager
 * and FolderWorkspace, and checks the text it returns. It covers a summary of the first root when
 * called with no arguments, one table read in full, and errors that name what is missing and hint
 * at what exists. Arguments go in as a JSON string, the way a tool call passes them.
 */
package app.schema

import com.altatix.client.Json
import com.altatix.diagram.schema.DefaultDatabaseManager
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ReadSchemaToolTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Parses the argument string with the shared Jackson mapper and runs the tool in a fresh
     * ToolContext, blocking until the suspend call returns.
     */
    private fun run(args: String) = runBlocking {
        ReadSchemaTool(DefaultDatabaseManager(FolderWorkspace(dir))).run(Json.mapper.readTree(args), ToolContext())
    }

    /**
     * Writes two files in db/ named V1__ and V2__. V1 creates users and posts; V2 adds editors and
     * a users.name column, so the order of application decides what users ends with.
     */
    private fun migrations() {
        val db = dir.resolve("db").createDirectories()
        db.resolve("V1__init.sql").writeText(
            "CREATE TABLE users (\n  id SERIAL PRIMARY KEY,\n  email TEXT NOT NULL DEFAULT 'x'\n);\n" +
                "CREATE TABLE posts (\n  id INT PRIMARY KEY,\n  user_id INT REFERENCES users(id),\n  editor_id INT\n);\n",
        )
        db.resolve("V2__editors.sql").writeText("CREATE TABLE editors (id INT PRIMARY KEY);\nALTER TABLE users ADD COLUMN name TEXT;\n")
    }

    @Test
    fun `read_schema sums up the first root and reads one table in full`() {
        migrations()
        val summary = run("{}")
        // posts.user_id is the declared relation. editor_id has no REFERENCES yet is expected as a
        // relation to editors inferred from its name, giving 2 relations with 1 inferred.
        assertEquals(
            """
            Schema of db: 3 tables and 2 relations (1 inferred from column names, not declared), from 2 SQL files applied in order.
            - editors (1 columns)
            - posts (3 columns) → users, editors
            - users (3 columns)
            Note: 1 relation is inferred from column names (dashed): the SQL declares no foreign key for it.
            """.trimIndent(),
            summary.content,
        )
        assertEquals("read_schema with a table reads it in full.", summary.followup)

        // A root given as db/ and a table given as Users still find db and users.
        val users = run("""{"root": "db/", "table": "Users"}""")
        assertEquals(
            """
            Table users, created at db/V1__init.sql:1-4 by V1__init.sql.
            Columns:
              id SERIAL, primary key
              email TEXT, required, default 'x'
              name TEXT
            Pointed to by: posts.user_id
            Changed by later migrations:
              V2__editors.sql: Added name TEXT (db/V2__editors.sql:2)
            """.trimIndent(),
            users.content,
        )
        assertEquals(listOf("db/V1__init.sql:1-4"), users.locations.map { "${it.file}:${it.line}-${it.endLine}" })
    }

    @Test
    fun `read_schema names what is missing and hints at what exists`() {
        // With no files written yet, the tool throws instead of returning an empty summary.
        val empty = assertThrows<ToolException> { run("{}") }
        assertEquals("No SQL files were found in this folder." to "the project may keep its schema elsewhere (an ORM's entities); search_code for them.", empty.message to empty.hint)

        migrations()
        // An unknown root is refused, and the hint lists the folders that do hold SQL.
        val root = assertThrows<ToolException> { run("""{"root": "sql"}""") }
        assertEquals("No SQL is under sql." to "the SQL folders are: db.", root.message to root.hint)
        val table = assertThrows<ToolException> { run("""{"table": "comments"}""") }
        assertEquals("No table named comments in db." to "read_schema without a table lists them.", table.message to table.hint)
    }
}
