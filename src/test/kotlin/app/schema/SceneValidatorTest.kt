/*
 * Checks SceneValidator.render against scenes read from JSON: a version 1 flow scene passes, and
 * each broken case throws IllegalArgumentException with its own message. scene() writes the JSON
 * to a temp file and reads it back as a DiagramScene; refusal() captures the message of the
 * expected exception.
 */
package app.schema

import com.altatix.client.Json
import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SceneValidatorTest {
    @TempDir
    lateinit var dir: Path

    private fun scene(kind: String, version: Int, nodes: String, edges: String): DiagramScene {
        val file = dir.resolve("scene.json")
        file.writeText("""{"kind":"$kind","version":$version,"nodes":[$nodes],"edges":[$edges]}""")
        return Json.mapper.readValue(file.toFile(), DiagramScene::class.java)
    }

    private fun refusal(scene: DiagramScene): String? =
        assertThrows<IllegalArgumentException> { SceneValidator.render(DiagramRequest("flow"), scene) }.message

    @Test
    fun `the scene job passes a good scene and refuses the rest with its message`() {
        // unresolved is a declared node like any other, so edges may point to it; only ids no node
        // declares count as dangling.
        val nodes = """{"id":"a"},{"id":"unresolved"}"""
        SceneValidator.render(DiagramRequest("flow"), scene("flow", 1, nodes, """{"id":"e1","from":"a","to":"unresolved"}"""))

        val mismatch = "Unsupported or mismatched scene"
        // The request asks for flow, so both kind class and version 2 below get the same mismatch
        // message.
        assertEquals(mismatch, refusal(scene("class", 1, nodes, "")))
        assertEquals(mismatch, refusal(scene("flow", 2, nodes, "")))
        assertEquals("Duplicate node ids", refusal(scene("flow", 1, """$nodes,{"id":"a"}""", "")))
        assertEquals(
            "Duplicate edge ids",
            refusal(scene("flow", 1, nodes, """{"id":"e1","from":"a","to":"a"},{"id":"e1","from":"a","to":"unresolved"}""")),
        )
        val dangling = "Edges must name existing nodes, including explicit unresolved nodes"
        // Both ends of an edge are checked: b as the target here, then b as the source.
        assertEquals(dangling, refusal(scene("flow", 1, nodes, """{"id":"e1","from":"a","to":"b"}""")))
        assertEquals(dangling, refusal(scene("flow", 1, nodes, """{"id":"e1","from":"b","to":"a"}""")))
    }
}
