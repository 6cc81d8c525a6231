package app.schema

import com.altatix.client.response.ClassBox
import com.altatix.client.response.ClassDiagram
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import com.altatix.sourceparser.typeref.ParsedTypeRef
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClassDiagramBuilderTest {
    private fun type(name: String, kind: String, lines: IntRange, path: String = "A.kt") =
        ParsedSymbol("$path#$name", name, kind, "$kind $name", "kotlin", path, lines.first, lines.last, false, null)

    private fun ref(name: String, kind: String, line: Int) = ParsedTypeRef(name, kind, line)

    private fun relations(diagram: ClassDiagram) =
        diagram.relationships.map { "${it.from.substringAfter('#')} ${it.kind} ${it.to.substringAfter('#')} ${it.line}" }.toSet()

    @Test
    fun `relations follow the kinds of the refs and the targets`() {
        val source = ParsedSource(
            "A.kt",
            listOf(type("I", "interface", 1..2), type("J", "interface", 3..4), type("C", "class", 5..12)),
            typeRefs = listOf(
                ref("Ext", "supertype", 5), ref("Held", "property", 6), ref("Lost", "supertype", 7),
            ),
            ownTypeRefs = listOf(
                ref("I", "supertype", 3), ref("I", "supertype", 5),
                ref("J", "parameter", 8), ref("J", "property", 9), ref("J", "property", 10),
                ref("C", "construct", 11), ref("Nowhere", "property", 12),
            ),
        )
        val links = listOf(
            TypeLink("A.kt", "B.kt", "B.kt#Ext", "supertype", 5, "Ext"),
            TypeLink("A.kt", "B.kt", "B.kt#Held", "property", 6, "Held"),
        )
        val external = listOf("Ext", "Held").associate { name ->
            "B.kt#$name" to ClassBox("B.kt#$name", name, "class", "kotlin", "B.kt", 1, 2, "class $name", emptyList(), true)
        }
        val diagram = ClassDiagramBuilder(listOf(source), links, external).build("A.kt")

        // An interface extending an interface stays "extends"; a class extending one implements it.
        // Of has (9, 10) and uses (8) the earliest kind wins, at its lowest line. Self refs,
        // unresolved refs and refs without a link give nothing; of the externals only the
        // supertype is drawn.
        assertEquals(setOf("J extends I 3", "C implements I 5", "C extends Ext 5", "C has J 9"), relations(diagram))
        assertEquals(listOf("I", "J", "C", "Ext"), diagram.classes.map { it.name })
    }

    /** A chain D -> C -> B -> A of extends, E and F holding C, G holding F, H holding nothing. */
    private fun chain(): ParsedSource = ParsedSource(
        "A.kt",
        listOf("A", "B", "C", "D", "E", "F", "G", "H").mapIndexed { i, name -> type(name, "class", i * 10 + 1..i * 10 + 9) },
        emptyList(),
        listOf(
            ref("A", "supertype", 11), ref("B", "supertype", 21), ref("C", "supertype", 31),
            ref("C", "property", 41), ref("C", "property", 51), ref("F", "property", 61),
        ),
    )

    @Test
    fun `a focus keeps its neighbours and its supertypes up the chain`() {
        val diagram = ClassDiagramBuilder(listOf(chain()), emptyList(), emptyMap()).build("A.kt", focus = "A.kt#C")
        assertEquals(listOf("A", "B", "C", "D", "E", "F"), diagram.classes.map { it.name })
        assertEquals(0, diagram.skipped)
    }

    @Test
    fun `an oversized graph keeps the most connected classes`() {
        val builder = ClassDiagramBuilder(listOf(chain()), emptyList(), emptyMap())
        // Degrees: C 4, B 2, F 2, then A, D, E, G 1 and H 0; ties go by line.
        val pruned = builder.build("A.kt", limit = 4)
        assertEquals(listOf("A", "B", "C", "F"), pruned.classes.map { it.name })
        assertEquals(4, pruned.skipped)
        assertEquals(setOf("B extends A 11", "C extends B 21", "F has C 51"), relations(pruned))
        // An unknown focus is pruned the same way, but reports nothing skipped.
        val unknown = builder.build("A.kt", focus = "A.kt#Nope", limit = 4)
        assertEquals(pruned.classes, unknown.classes)
        assertEquals(0, unknown.skipped)
        assertEquals(8, builder.build("A.kt", limit = 8).classes.size)
    }
}
