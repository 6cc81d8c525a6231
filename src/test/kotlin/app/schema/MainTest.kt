/*
 * Runs the command-line main on a folder with the "db-roots" command. It captures standard output
 * and checks that the printed JSON lists the SQL root db, with its file count, table count and
 * framework.
 */
package app.schema

import com.altatix.client.Json
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MainTest {
    @Test
    fun `db-roots prints the folder's SQL roots as JSON`(@TempDir dir: Path) {
        dir.resolve("db").createDirectories()
        dir.resolve("db/V1__init.sql").writeText("CREATE TABLE users (id SERIAL PRIMARY KEY);")
        dir.resolve("db/V2__posts.sql").writeText("CREATE TABLE posts (id INT PRIMARY KEY, user_id INT);")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Output is swapped for a buffer and restored in finally, so later tests print normally
        // even if main throws.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(dir.toString(), "db-roots"))
        } finally {
            System.setOut(stdout)
        }
        // The JSON must be an array holding exactly one root.
        val root = Json.mapper.readTree(out.toString()).single()
        assertEquals("db", root["dir"].asString())
        assertEquals(2, root["fileCount"].asInt())
        assertEquals(2, root["tables"].asInt())
        // For these files, which use SERIAL, the one framework expected is PostgreSQL.
        assertEquals("PostgreSQL", root["frameworks"].single().asString())
    }
}
