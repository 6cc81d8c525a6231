package app.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class HclStandInTest {
    @Test
    fun `a block gives its labels, attributes, reference chains and object keys`() {
        val file = HclParser.parse(
            "terraform",
            """
                # web server
                resource "aws_instance" "web" {
                  ami  = data.aws_ami.ubuntu[0].id // pinned
                  tags = {
                    Name = "web-${'$'}{var.env}"
                    "Team" = upper(local.team)
                  }
                }
            """.trimIndent() + "\n",
        )
        val block = file.root.child("body")!!.children.single()
        assertEquals(
            listOf("resource", "\"aws_instance\"", "\"web\""),
            block.children.filter { it.type == "identifier" || it.type == "string_lit" }.map(file::text),
        )
        assertEquals("aws_instance", file.text(block.children[1].children.single { it.type == "template_literal" }))
        assertEquals(2 to 8, block.startLine to block.endLine)

        val (ami, tags) = block.child("body")!!.children
        assertEquals(listOf("ami", "tags"), listOf(ami, tags).map { file.text(it.child("identifier")!!) })
        val chain = ami.child("expression")!!
        assertEquals("data.aws_ami.ubuntu[0].id", file.text(chain))
        assertEquals(listOf("variable_expr", "get_attr", "get_attr", "index", "get_attr"), chain.children.map { it.type })
        assertEquals(
            listOf("aws_ami", "ubuntu", "id"),
            chain.children.filter { it.type == "get_attr" }.map { file.text(it.child("identifier")!!) },
        )

        val elements = tags.childSequence().filter { it.type == "object_elem" }.toList()
        assertEquals(listOf("Name", "\"Team\""), elements.map { file.text(it.field("key")!!) })
        assertEquals(listOf(5, 6), elements.map { it.startLine })
        // References inside a template or a call are expressions of their own, under their element.
        val refs = tags.childSequence()
            .filter { it.type == "expression" && it.children.first().type == "variable_expr" && it.children.size > 1 }
            .toList()
        assertEquals(listOf("var.env", "local.team"), refs.map(file::text))
        assertEquals(elements, refs.map { ref -> ref.selfAndAncestors().first { it.type == "object_elem" } })
    }

    @Test
    fun `an empty file has no body and broken text fails`() {
        assertNull(HclParser.parse("terraform", "# nothing\n").root.child("body"))
        assertThrows(IllegalArgumentException::class.java) { HclParser.parse("terraform", "resource \"a\" \"b\" {\n") }
        assertThrows(IllegalArgumentException::class.java) { HclParser.parse("terraform", "x = \"open\n") }
    }
}
