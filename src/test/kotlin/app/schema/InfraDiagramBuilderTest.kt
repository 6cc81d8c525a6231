/*
 * Tests InfraDiagramBuilder on Terraform blocks parsed one directory at a time. It covers how
 * references are traced through locals, module arguments and outputs into edges, how a block
 * wiring two services becomes a `via` edge, and how repeated resources and self-calling modules
 * are shown. Each helper source is a directory and the text of its main.tf, and the diagram is
 * always built for root "".
 */
package app.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InfraDiagramBuilderTest {
    /** The diagram of root "" over one source per directory. */
    private fun diagram(vararg sources: Pair<String, String>) =
        InfraDiagramBuilder(
            sources.associate { (dir, text) -> dir to TerraformParser.parseBlocks("$dir/main.tf".trimStart('/'), text) },
        ).buildDiagram("")!!

    /**
     * Renders edges as "from -> to kind" in a set, so the checks ignore edge order. The path
     * trimStart turns root "" into plain `main.tf`.
     */
    private fun edges(vararg sources: Pair<String, String>) =
        diagram(*sources).edges.map { "${it.from} -> ${it.to} ${it.kind}" }.toSet()

    @Test
    fun `references follow module arguments by object key, module outputs and locals, and stop at cycles`() {
        // local.a and local.b point at each other, so root's handler gives no edge. f reads
        // var.cfg.second, which follows the `second` key to local.queue and then to queue two; the
        // unused `first` key gives no edge to queue one. root's role reaches topic t through
        // output `out`, and its depends_on gives a separate depends_on edge to the module.
        val edges = edges(
            "" to """
                locals {
                  a     = local.b
                  b     = local.a
                  queue = aws_sqs_queue.two.arn
                }
                resource "aws_sqs_queue" "one" {}
                resource "aws_sqs_queue" "two" {}
                module "m" {
                  source = "./m"
                  cfg = {
                    first  = aws_sqs_queue.one.arn
                    second = local.queue
                  }
                }
                resource "aws_lambda_function" "root" {
                  role       = module.m.out
                  handler    = local.a
                  depends_on = [module.m]
                }
            """.trimIndent(),
            "m" to """
                variable "cfg" {}
                resource "aws_lambda_function" "f" {
                  role = var.cfg.second
                }
                resource "aws_sns_topic" "t" {}
                output "out" {
                  value = aws_sns_topic.t.arn
                }
            """.trimIndent(),
        )
        assertEquals(
            setOf(
                "module.m.aws_lambda_function.f -> aws_sqs_queue.two reference",
                "aws_lambda_function.root -> module.m.aws_sns_topic.t reference",
                "aws_lambda_function.root -> module.m depends_on",
            ),
            edges,
        )
    }

    @Test
    fun `a minor block wiring two services joins them with a via edge`() {
        val diagram = diagram(
            "" to """
                resource "aws_lambda_function" "f" {}
                resource "aws_sqs_queue" "q" {}
                resource "aws_lambda_event_source_mapping" "m" {
                  function_name    = aws_lambda_function.f.arn
                  event_source_arn = aws_sqs_queue.q.arn
                }
            """.trimIndent(),
        )
        // The mapping block references both the function and the queue, so exactly one via edge
        // joins them.
        val via = diagram.edges.single { it.kind == "via" }
        assertEquals("aws_lambda_function.f" to "aws_sqs_queue.q", via.from to via.to)
        // The label names the block that does the wiring.
        assertEquals("via aws_lambda_event_source_mapping.m", via.label)
        // All three resources give the single provider aws.
        assertEquals(listOf("aws"), diagram.providers)
    }

    @Test
    fun `repeated blocks are marked and a module that calls itself stops at the depth cap`() {
        val diagram = diagram(
            "" to """
                resource "aws_instance" "web" {
                  count    = 2
                  for_each = var.names
                }
                module "loop" {
                  source = "./loop"
                }
            """.trimIndent(),
            "loop" to """
                module "again" {
                  source = "./"
                }
            """.trimIndent(),
        )
        // With both count and for_each set, repeat shows the for_each line.
        assertEquals("for_each = var.names", diagram.nodes.single { it.id == "aws_instance.web" }.repeat)
        // loop, then seven expansions of again; the call at depth 8 stays one opaque node.
        assertEquals(8, diagram.groups.count { it.role == "module" })
        // The call that passes the depth cap still appears, as a node of kind module.
        assertTrue(diagram.nodes.any { it.kind == "module" && it.id.endsWith(".module.again") })
        // The repeated resource also adds a note to the diagram.
        assertTrue(diagram.notes.any { it.contains("use count or for_each") })
    }
}
