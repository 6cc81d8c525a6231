/*
 * Writes a small Kotlin controller, service and repository into a temp folder and checks how
 * SequenceDiagramBuilder turns a JSON answer of lanes, frames and messages into a sequence diagram
 * matched against that code. Each message names a file and line, and steps whose lane, file or
 * line the code does not back are dropped and counted. Calls get a nesting depth and the id of the
 * return that answers them, and returns are inserted where open calls are left unanswered. One
 * test goes through main with the sequence command and reads the JSON it prints.
 */
package app.schema

import com.altatix.client.Json
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SequenceDiagramBuilderTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun writeCode() {
        dir.resolve("src").createDirectories()
        dir.resolve("src/OrderController.kt").writeText(
            "class OrderController(private val service: OrderService) {\n" +
                "    fun create(id: String): String {\n        val order = service.place(id)\n        return order\n    }\n}\n",
        )
        dir.resolve("src/OrderService.kt").writeText(
            "class OrderService(private val repo: OrderRepository) {\n    fun place(id: String): String {\n" +
                "        if (id.isEmpty()) return \"\"\n        repo.save(id)\n        return id\n    }\n}\n",
        )
        // Its name ends like OrderService.kt, which must still name src/OrderService.kt alone.
        dir.resolve("src/BigOrderService.kt").writeText("class BigOrderService {\n    fun place(id: String) = id\n}\n")
        dir.resolve("src/OrderRepository.kt").writeText("class OrderRepository {\n    fun save(id: String) {\n        println(id)\n    }\n}\n")
    }

    /**
     * repo and db share the label OrderRepository but differ in kind, and idle gets no message.
     * The first test expects idle left out of the lanes and db to have no file or lines.
     */
    private val lanes = """[{"id":"ctl","label":"OrderController","kind":"entry","role":"service"},
        {"id":"svc","label":"OrderService","kind":"code","role":"service"},
        {"id":"repo","label":"OrderRepository","kind":"code","role":"service"},
        {"id":"db","label":"OrderRepository","kind":"external","role":"database"},
        {"id":"idle","label":"Nobody","kind":"code","role":"service"}]"""

    /** A message as `from to kind file line [frames]`. */
    private fun answer(vararg messages: String): String = """{"title":"Orders","summary":"s","lanes":$lanes,
        "frames":[{"id":"f1","kind":"opt","label":"id not empty"}],"messages":[${messages.joinToString(",") { m ->
        val p = m.split(' ')
        """{"from":"${p[0]}","to":"${p[1]}","kind":"${p[2]}","label":"","file":"${p[3]}","line":${p[4]},"note":"",""" +
            """"frames":[${p.drop(5).joinToString(",") { "\"$it\"" }}]}"""
    }}]}"""

    /**
     * Builds straight from the parsed answer over a FlowGraph of the folder, without going through
     * main; the third argument is null.
     */
    private fun build(vararg messages: String) =
        SequenceDiagramBuilder.buildDiagram(FlowGraph.of(FolderWorkspace(dir)), Json.mapper.readTree(answer(*messages)), null)

    @Test
    fun `the sequence job turns the answer into a diagram checked against the folder's code`() {
        val file = dir.resolve("answer.json")
        file.writeText(
            answer(
                "ctl svc call src/OrderController.kt 3",
                "svc repo call OrderService.kt 4 f1",
                "repo db call OrderRepository.kt 3 f1 undeclared",
                "svc ghost call OrderService.kt 4",
                "svc repo call OrderService.kt 99",
                "svc ctl return OrderService.kt 5",
            ),
        )
        // main prints the diagram to standard output, so System.out is swapped for a buffer and
        // restored in finally even if main throws.
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            // Arguments are the folder, the sequence command, the answer file, and the id the
            // diagram is expected to carry.
            main(arrayOf(dir.toString(), "sequence", file.toString(), "src/OrderController.kt#OrderController.create:2"))
        } finally {
            System.setOut(stdout)
        }
        val diagram = Json.mapper.readTree(out.toString())
        assertEquals("src/OrderController.kt#OrderController.create:2", diagram["id"].asString())
        // Each code lane takes the span of the function its messages point into; db is external
        // and has no code.
        assertEquals(
            listOf("ctl src/OrderController.kt 2-5", "svc src/OrderService.kt 2-6", "repo src/OrderRepository.kt 2-4", "db null null-null"),
            diagram["lanes"].map { "${it["id"].asString()} ${it["file"]} ${it["startLine"]}-${it["endLine"]}".replace("\"", "") },
        )
        // Depth grows along open calls: 0, 1, 2. The call into the external lane becomes kind
        // external, and undeclared is dropped from frames. calleeId names the called function, and
        // returnId m3 is the fourth kept message, counting from m0, which answers ctl>svc.
        assertEquals(
            listOf(
                "ctl>svc call 0 src/OrderController.kt:3 [] src/OrderService.kt#OrderService.place:2 m3",
                "svc>repo call 1 src/OrderService.kt:4 [f1] src/OrderRepository.kt#OrderRepository.save:2 null",
                "repo>db external 2 src/OrderRepository.kt:3 [f1] null null",
                "svc>ctl return 0 src/OrderService.kt:5 [] null null",
            ),
            diagram["messages"].map {
                "${it["from"].asString()}>${it["to"].asString()} ${it["kind"].asString()} ${it["depth"]} " +
                    "${it["file"].asString()}:${it["line"]} ${it["frames"].map { f -> f.asString() }} ${it["calleeId"]} ${it["returnId"]}"
            }.map { it.replace("\"", "") },
        )
        assertEquals(2, diagram["droppedMessages"].asInt())
        // Frame f1 is placed at the first kept message that carries it.
        assertEquals("f1 src/OrderService.kt:4", diagram["frames"].single().let { "${it["id"].asString()} ${it["file"].asString()}:${it["line"]}" })
    }

    @Test
    fun `returns and depths follow the nesting of open calls`() {
        // Three calls, one repeated into repo, then a second call from ctl followed by a self
        // call.
        val diagram = build(
            "ctl svc call OrderController.kt 3",
            "svc repo call OrderService.kt 4",
            // From svc again: the open call into repo is answered, the new call nests under ctl>svc.
            "svc repo call OrderService.kt 4",
            // From ctl, which no open call reaches: every open call is answered first.
            "ctl svc call OrderController.kt 3",
            "svc svc call OrderService.kt 3",
        )!!
        // Generated returns appear before the step that needs them: repo>svc at indexes 2 and 4,
        // svc>ctl at 5, and a final svc>ctl at 8 closing the call still open at the end. The self
        // call sits at depth 1.
        assertEquals(
            listOf(
                "ctl>svc call 0", "svc>repo call 1", "repo>svc return 1", "svc>repo call 1", "repo>svc return 1",
                "svc>ctl return 0", "ctl>svc call 0", "svc>svc self 1", "svc>ctl return 0",
            ),
            diagram.messages.map { "${it.from}>${it.to} ${it.kind} ${it.depth}" },
        )
        // returnIds are the indexes of the answering returns: m5 for the first call, m2 and m4 for
        // the two calls into repo, and m8 for the second call from ctl; the self call has none.
        assertEquals(listOf("m5", "m2", "m4", "m8"), diagram.messages.mapNotNull { it.returnId })
    }

    @Test
    fun `steps that do not match the code are dropped and counted`() {
        // Of these six steps, only the first call and the last return are expected to survive.
        val diagram = build(
            "ctl svc call OrderController.kt 3",
            "svc nowhere call OrderService.kt 4", // unknown lane
            "svc repo call OrderService.kt 1", // the class line, no function covers it
            "svc repo call Missing.kt 4", // no such file
            "repo svc return OrderRepository.kt 1", // no open call it answers, uncovered line
            "svc ctl return OrderService.kt 99", // answers the open call: kept at the call's line
        )!!
        assertEquals(
            listOf("ctl>svc call src/OrderController.kt:3", "svc>ctl return src/OrderController.kt:3"),
            diagram.messages.map { "${it.from}>${it.to} ${it.kind} ${it.file}:${it.line}" },
        )
        // Four steps are dropped; the line-99 return is not among them.
        assertEquals(4, diagram.droppedMessages)
        // Exactly one warning is expected; its text is not checked.
        assertEquals(1, diagram.warnings.size)
        // When no step survives, build returns null rather than an empty diagram.
        assertNull(build("svc nowhere call OrderService.kt 4", "svc repo call OrderService.kt 99"))
    }
}
