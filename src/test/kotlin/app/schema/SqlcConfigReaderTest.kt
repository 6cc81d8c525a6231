/*
 * Feeds sqlc config text to SqlcConfigReader.parseConfig and checks the entries it returns for
 * both YAML and JSON, the format being chosen from the file name passed first. Each entry holds
 * the engine, schema paths, query paths, and the Go package and output folder taken from gen.go.
 */
package app.schema

import com.altatix.diagram.schema.go.SqlcConfigEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SqlcConfigReaderTest {
    @Test
    fun `yaml entries take block, flow and single paths, and entries without paths are dropped`() {
        // Quotes are stripped and the repeated db/schema.sql is kept once; the overrides under
        // gen.go do not appear in the entry.
        val yaml = """
            version: "2"
            sql:
              - engine: postgresql
                schema:
                  - "db/schema.sql"
                  - 'db/migrations'
                  - db/schema.sql
                queries: [q1.sql, "q2.sql"]
                gen:
                  go:
                    package: "store"
                    out: internal/store
                    overrides:
                      - db_type: uuid
                        go_type: github.com/google/uuid.UUID
              - queries: only.sql
              - engine: mysql
              - schema: ""
                queries: x.sql
        """.trimIndent()
        // Entries with no engine get sql. engine mysql with neither schema nor queries is dropped,
        // and schema "" gives an empty schema list.
        assertEquals(
            listOf(
                SqlcConfigEntry("postgresql", listOf("db/schema.sql", "db/migrations"), listOf("q1.sql", "q2.sql"), "store", "internal/store"),
                SqlcConfigEntry("sql", emptyList(), listOf("only.sql"), null, null),
                SqlcConfigEntry("sql", emptyList(), listOf("x.sql"), null, null),
            ),
            SqlcConfigReader.parseConfig("svc/sqlc.yml", yaml),
        )
        // A config with no sql list gives no entries.
        assertEquals(emptyList<SqlcConfigEntry>(), SqlcConfigReader.parseConfig("sqlc.yaml", "version: \"2\"\npackages: []\n"))
    }

    @Test
    fun `json entries accept a string or a list, and malformed configs give no entries`() {
        // Engine and query strings are trimmed, a blank query is dropped, and out "" becomes null.
        val json = """
            {"sql": [
              {"engine": " postgresql ", "schema": "schema.sql", "queries": ["a.sql", " ", "b.sql"],
               "gen": {"go": {"package": "db", "out": ""}}},
              {"engine": "mysql"},
              {"schema": ["m/"]}
            ]}
        """.trimIndent()
        // The upper-case name sqlc.JSON is still read as JSON.
        assertEquals(
            listOf(
                SqlcConfigEntry("postgresql", listOf("schema.sql"), listOf("a.sql", "b.sql"), "db", null),
                SqlcConfigEntry("sql", listOf("m/"), emptyList(), null, null),
            ),
            SqlcConfigReader.parseConfig("sqlc.JSON", json),
        )
        // Broken JSON, sql as an object, no sql key and blank text each give an empty list rather
        // than an exception; the input doubles as the failure message.
        listOf("{", """{"sql": {}}""", """{"version": "2"}""", " ").forEach {
            assertEquals(emptyList<SqlcConfigEntry>(), SqlcConfigReader.parseConfig("sqlc.json", it), it)
        }
    }
}
