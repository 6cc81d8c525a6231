package app.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyntaxTreeTest {
    @Test
    fun `python nodes give fields, named children, UTF-8 text and lines from 1`() {
        val file = HclParser.parse(
            "python",
            "# héllo\n@dec\nclass Ü(Base, x=1):  # c\n    name = Column(\"naïve\", String)\n",
        )
        val decorated = file.root().children().single { !it.isExtra }
        val cls = decorated.child("definition")!!
        assertEquals("Ü", file.textOf(cls.child("name")!!))
        assertEquals(listOf(2, 3, 4), listOf(decorated.startLine, cls.startLine(), cls.endLine))
        assertTrue(cls.children.any { it.isExtra && it.isComment() })
        assertEquals(listOf("identifier", "keyword_argument"), cls.childByFieldName("superclasses")!!.namedChildren().map { it.type })

        // Children leave out punctuation, so argument lists hold just the arguments.
        val call = cls.child("body")!!.children.single().firstChild()!!.childByField("right")!!
        assertEquals(listOf("\"naïve\"", "String"), call.field("arguments")!!.children().map(file::text))
        assertEquals(4 to 12, call.startLine to call.startColumn())
        assertEquals("naïve", file.textOf(call.descendants().single { it.type == "string_content" }))
        assertSame(cls, call.selfAndAncestors().first { it.kind() == "class_definition" })
        assertSame(decorated, cls.parent())
    }

    @Test
    fun `go and yaml nodes give repeated fields, descendants and lines`() {
        val go = HclParser.parse(
            "go",
            "package m\n\nimport \"gorm.io/gorm\"\n\ntype User struct {\n\tFirst, Last string `gorm:\"size:9\"`\n}\n",
        )
        val spec = go.root().childSequence().single { it.type() == "import_spec" }
        assertEquals("\"gorm.io/gorm\"", go.textOf(spec.child("path")!!))
        val field = go.root().descendants().single { it.type == "field_declaration" }
        assertEquals(listOf("First", "Last"), field.childrenByField("name").map(go::textOf))
        assertEquals("string", go.textOf(field.child("type")!!))
        assertEquals(6 to 2, field.startLine() to field.startColumn())

        val yaml = HclParser.parse("yaml", "version: \"2\"\nsql:\n  - engine: postgresql\n")
        val pairs = yaml.syntaxTree.descendants().filter { it.type == "block_mapping_pair" }
        assertEquals(listOf("version", "sql", "engine"), pairs.map { yaml.text(it.child("key")!!) })
        assertEquals(listOf(2, 3), listOf(pairs[1].startLine, pairs[1].endLine))
        assertEquals("postgresql", yaml.text(pairs[2].child("value")!!))
    }

    @Test
    fun `an unknown language fails`() {
        assertThrows(IllegalArgumentException::class.java) { HclParser.parse("cobol", "x") }
    }
}
