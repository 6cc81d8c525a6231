/*
 * Tests GoSchemaConverter in two steps: detectSchema reads the gorm or ent tables and edge hints
 * from one Go source, and buildDiagram merges the per-file results of module "m" into one diagram.
 * The helper drops files that detectSchema returns null for. It passes the paths and results as
 * parallel lists, so an edge survives only if its target model matches a table read from some
 * file.
 */
package app.schema

import com.altatix.client.response.DatabaseColumn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class GoSchemaConverterTest {
    /**
     * Each text is trimmed of its indent before reading, so expected line numbers count from
     * `package`.
     */
    private fun diagram(vararg files: Pair<String, String>) = files.mapNotNull { (path, text) ->
        GoSchemaConverter.detectSchema(path, text.trimIndent())?.let { path to it }
    }.let { read -> GoSchemaConverter.buildDiagram("m", read.map { it.first }, read.map { it.second }) }

    @Test
    fun `gorm tags, TableName and field types give columns and relation edges`() {
        val diagram = diagram(
            "m/models.go" to """
            package models

            import (
                "time"

                "gorm.io/gorm"
            )

            type Account struct {
                Code    string  `json:"code" gorm:"primaryKey;column:acct_code"`
                Balance *int    `gorm:"not null;type:numeric;default:0"`
                Nick    *string
                Secret  string  `gorm:"-"`
                Owner   *Person `gorm:"foreignKey:HolderID"`
                Created time.Time
                Avatar  []byte
                Entries []Entry
            }

            func (Account) TableName() string { return "ledger_accounts" }

            type Person struct {
                ID   uint
                Name string `gorm:"size:64"`
            }

            type Entry struct {
                gorm.Model
                AccountID uint
                TenantID  uint
            }

            type helper struct{ N int }
            """,
        )
        assertEquals(listOf("gorm"), diagram.dialects)
        // Tables come sorted by id. TableName renames Account, Person and Entry become plural
        // snake case, and the helper struct gives no table.
        assertEquals(listOf("entries", "ledger_accounts", "persons"), diagram.tables.map { it.id })
        val account = diagram.tables.single { it.id == "ledger_accounts" }
        // Code takes its name from `column:` and is the key. Balance is a pointer but `not null`
        // makes it non-null, with the type from `type:` and default 0. Nick, a bare pointer, is
        // nullable. Secret (`gorm:"-"`) and the relation fields Owner and Entries give no column,
        // and Created and Avatar keep their Go type text.
        assertEquals(
            listOf(
                DatabaseColumn("acct_code", "string", false, null, true),
                DatabaseColumn("balance", "numeric", false, "0"),
                DatabaseColumn("nick", "string", true),
                DatabaseColumn("created", "time.Time", false),
                DatabaseColumn("avatar", "[]byte", false),
            ),
            account.columns,
        )
        assertEquals(listOf("acct_code"), account.primaryKey)
        assertEquals("Account" to 9, account.model to account.line)
        // Person has no tags, yet its ID field becomes the key column id.
        assertEquals(listOf("id"), diagram.tables.single { it.id == "persons" }.primaryKey)
        // The embedded gorm.Model adds id and the three timestamps ahead of the struct's own
        // fields.
        assertEquals(
            listOf("id", "created_at", "updated_at", "deleted_at", "account_id", "tenant_id"),
            diagram.tables.single { it.id == "entries" }.columns.map { it.name },
        )
        // TenantID names no known table, so its edge is dropped.
        assertEquals(
            listOf(
                "ledger_accounts->persons:holder_id",
                "ledger_accounts->entries:entries_id",
                "entries->ledger_accounts:account_id",
            ),
            diagram.edges.map { it.id },
        )
        // The first edge, from Owner's `foreignKey:HolderID`, is placed on Owner's field line, 14.
        assertEquals(14, diagram.edges.first().line)
    }

    @Test
    fun `ent Fields and Edges give columns, nullability and edges to known models`() {
        val diagram = diagram(
            "m/ent/schema/category.go" to """
            package schema

            import (
                "entgo.io/ent"
                "entgo.io/ent/schema/edge"
                "entgo.io/ent/schema/field"
            )

            type Category struct {
                ent.Schema
            }

            func (Category) Fields() []ent.Field {
                return []ent.Field{
                    field.String("id"),
                    field.Text("note").Optional(),
                    field.Time("closed_at").Nillable(),
                    field.Int(name),
                }
            }

            func (Category) Edges() []ent.Edge {
                return []ent.Edge{
                    edge.To("children", Category.Type),
                    edge.To("boxes", Box.Type).Unique(),
                    edge.To("tags", Tag.Type),
                }
            }
            """,
            "m/ent/schema/box.go" to "package schema\n\nimport \"entgo.io/ent\"\n\ntype Box struct {\n\tent.Schema\n}",
        )
        assertEquals(listOf("ent"), diagram.dialects)
        // Box declares no Fields or Edges and still becomes a table, so every struct embedding
        // ent.Schema counts.
        assertEquals(listOf("boxes", "categories"), diagram.tables.map { it.id })
        val category = diagram.tables.single { it.id == "categories" }
        // Optional and Nillable both make a column nullable. Builder names such as Text and Time
        // give lowercase types. `field.Int(name)` passes no string literal and gives no column.
        // The declared string id is the key.
        assertEquals(
            listOf(
                DatabaseColumn("id", "string", false, null, true),
                DatabaseColumn("note", "text", true),
                DatabaseColumn("closed_at", "time", true),
            ),
            category.columns,
        )
        assertEquals(Triple("Category", 9, 6), Triple(category.model, category.line, category.column))
        // With no Fields method, Box gets an int id key.
        assertEquals(listOf(DatabaseColumn("id", "int", false, null, true)), diagram.tables.single { it.id == "boxes" }.columns)
        // The self edge names a column, so it stays; Tag is no known model.
        assertEquals(listOf("categories->categories:children", "categories->boxes:boxes"), diagram.edges.map { it.id })
    }

    @Test
    fun `files without ORM tables give nothing, and ent wins the framework of a mixed file`() {
        // A plain struct with no ORM import gives null.
        assertNull(GoSchemaConverter.detectSchema("a.go", "package a\n\ntype User struct{ ID int }\n"))
        // A gorm import with no model struct also gives null.
        assertNull(GoSchemaConverter.detectSchema("b.go", "package b\n\nimport \"gorm.io/gorm\"\n\nvar db *gorm.DB\n"))
        val mixed = """
            package m

            import (
                "entgo.io/ent"
                "gorm.io/gorm"
            )

            type Pet struct{ ent.Schema }

            type Toy struct{ gorm.Model }
        """.trimIndent()
        val result = GoSchemaConverter.detectSchema("m.go", mixed)!!
        // Both the ent and the gorm structs become tables, but the file reports only one
        // framework, ent.
        assertEquals("ent" to listOf("pets", "toys"), result.framework to result.tables.map { it.id })
        // Runs of capitals stay one word (HTTP, ID), and a new word starts at the last capital
        // before a lowercase letter.
        assertEquals(
            listOf("user_id", "http_server", "order_item"),
            listOf("UserID", "HTTPServer", "OrderItem").map(GoSchemaConverter::toSnakeCase),
        )
    }
}
